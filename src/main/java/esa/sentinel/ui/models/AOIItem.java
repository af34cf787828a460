/*
 * Parcelable model for a tracked area of interest. It holds a name, a product type, orbit, tile
 * and track values, a LocationProduct and a SatelliteUnitItem. writeToParcel and the Parcel
 * constructor must list the fields in the same order. PreviousState and EnableNotification are not
 * part of the parcel, so after a round trip they come back as 0.
 */
package esa.sentinel.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link Parcelable} implementation
 */
public class AOIItem implements Parcelable {

    private long id;
    private String uniqID;
    private String LocationName;
    private String ProductType;
    private int RelativeOrbitNumber;
    private String SameTile;
    private int SameTrack;
    private LocationProduct location;
    private SatelliteUnitItem satelliteUnitItem;
    private int PreviousState;
    private int EnableNotification;

    public AOIItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; location sits between
     * ProductType and RelativeOrbitNumber in both.
     */
    protected AOIItem(Parcel in) {
        id = in.readLong();
        uniqID = in.readString();
        LocationName = in.readString();
        ProductType = in.readString();
        // Pairs with writeValue, which also records the value's type; the class loader lets that
        // type be resolved when it is read back.
        location = (LocationProduct) in.readValue(LocationProduct.class.getClassLoader());
        RelativeOrbitNumber = in.readInt();
        SameTile = in.readString();
        SameTrack = in.readInt();
        // Pairs with writeParcelable; a null written there reads back as null.
        satelliteUnitItem = in.readParcelable(SatelliteUnitItem.class.getClassLoader());
    }

    /**
     * Static CREATOR field that Android's Parcelable mechanism uses to rebuild instances and
     * arrays.
     */
    public static final Creator<AOIItem> CREATOR = new Creator<AOIItem>() {
        @Override
        public AOIItem createFromParcel(Parcel in) {
            return new AOIItem(in);
        }

        @Override
        public AOIItem[] newArray(int size) {
            return new AOIItem[size];
        }
    };

    public String getLocationName() {
        return LocationName;
    }

    public int getEnableNotification() {
        return EnableNotification;
    }

    public long getId() {
        return id;
    }

    public LocationProduct getLocation() {
        return location;
    }

    public int getPreviousState() {
        return PreviousState;
    }

    public String getProductType() {
        return ProductType;
    }

    public int getRelativeOrbitNumber() {
        return RelativeOrbitNumber;
    }

    public String getSameTile() {
        return SameTile;
    }

    public int getSameTrack() {
        return SameTrack;
    }

    public SatelliteUnitItem getSatelliteUnitItem() {
        return satelliteUnitItem;
    }

    public String getUniqID() {
        return uniqID;
    }

    public void setEnableNotification(int enableNotification) {
        EnableNotification = enableNotification;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLocation(LocationProduct location) {
        this.location = location;
    }

    public void setLocationName(String locationName) {
        LocationName = locationName;
    }

    public void setPreviousState(int previousState) {
        PreviousState = previousState;
    }

    public void setProductType(String productType) {
        ProductType = productType;
    }

    public void setRelativeOrbitNumber(int relativeOrbitNumber) {
        RelativeOrbitNumber = relativeOrbitNumber;
    }

    public void setSameTile(String sameTile) {
        SameTile = sameTile;
    }

    public void setSameTrack(int sameTrack) {
        SameTrack = sameTrack;
    }

    public void setSatelliteUnitItem(SatelliteUnitItem satelliteUnitItem) {
        this.satelliteUnitItem = satelliteUnitItem;
    }

    public void setUniqID(String uniqID) {
        this.uniqID = uniqID;
    }


    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor; adding a field means adding it at the
        // same position in both.
        dest.writeLong(id);
        dest.writeString(uniqID);
        dest.writeString(LocationName);
        dest.writeString(ProductType);
        dest.writeValue(location);
        dest.writeInt(RelativeOrbitNumber);
        dest.writeString(SameTile);
        dest.writeInt(SameTrack);
        // Uses the getter, which returns the same field read back in the constructor.
        dest.writeParcelable(getSatelliteUnitItem(), flags);

    }
}
