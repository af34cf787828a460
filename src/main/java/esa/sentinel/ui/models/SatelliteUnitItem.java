/*
 * Holds a satellite's numeric id, unique-id string and spacecraft short name, and lets Android
 * pass it between components as a Parcelable. writeToParcel flattens the three fields, and CREATOR
 * rebuilds an instance through the Parcel constructor.
 */
package esa.sentinel.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SatelliteUnitItem implements Parcelable {

    private long id;
    private String uniqID;
    private String spacecraftShortName;

    public long getId() {
        return id;
    }

    public String getSpacecraftShortName() {
        return spacecraftShortName;
    }

    public String getUniqID() {
        return uniqID;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSpacecraftShortName(String spacecraftShortName) {
        this.spacecraftShortName = spacecraftShortName;
    }

    public void setUniqID(String uniqID) {
        this.uniqID = uniqID;
    }

    /**
     * Must read in exactly the order writeToParcel writes: the long id, then uniqID, then
     * spacecraftShortName. Reordering either side shifts every later field.
     */
    protected SatelliteUnitItem(Parcel in) {
        id = in.readLong();
        uniqID = in.readString();
        spacecraftShortName = in.readString();
    }

    /**
     * Android finds this static field by name to unparcel instances, and newArray supplies typed
     * arrays for parcelled arrays.
     */
    public static final Creator<SatelliteUnitItem> CREATOR = new Creator<SatelliteUnitItem>() {
        @Override
        public SatelliteUnitItem createFromParcel(Parcel in) {
            return new SatelliteUnitItem(in);
        }

        @Override
        public SatelliteUnitItem[] newArray(int size) {
            return new SatelliteUnitItem[size];
        }
    };

    public SatelliteUnitItem()
    {

    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(uniqID);
        dest.writeString(spacecraftShortName);

    }
}
