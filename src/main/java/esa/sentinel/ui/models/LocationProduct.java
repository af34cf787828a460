/*
 * Holds a point as three strings and carries it between components as a Parcel, as the AOI code
 * does with intents and stored rows; a default-constructed instance has all three fields null.
 */
package esa.sentinel.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link Parcelable} implementation. The field names are the JSON keys the globe page reads.
 */
public class LocationProduct implements Parcelable {

    private String latitude;
    private String longitude;
    private String altitude;

    public LocationProduct() {}

    /**
     * Must read the fields in the order writeToParcel writes them: latitude, longitude, altitude.
     * Any other order swaps the values without an error.
     */
    protected LocationProduct(Parcel in) {
        latitude = in.readString();
        longitude = in.readString();
        altitude = in.readString();
    }

    /**
     * Parcel looks up this static CREATOR field to rebuild instances, for example in
     * getParcelableExtra.
     */
    public static final Creator<LocationProduct> CREATOR = new Creator<LocationProduct>() {
        @Override
        public LocationProduct createFromParcel(Parcel in) {
            return new LocationProduct(in);
        }

        @Override
        public LocationProduct[] newArray(int size) {
            return new LocationProduct[size];
        }
    };

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(altitude);
    }
}
