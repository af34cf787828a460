/*
 * Parcelable model for a map pinpoint or story. It holds text fields, links, a highlight flag, and
 * two coordinate pairs, locationLat/locationLon and latitude/longitude, which are stored
 * separately. All fields are public and set directly, apart from three setters. writeToParcel and
 * the Parcel constructor share one order, with pdf last in both even though it is declared before
 * longitude.
 */
package esa.sentinel.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link Parcelable} implementation
 */
public class Pinpoint implements Parcelable {

    public String locationName;

    public String text;

    public String imagePath;

    public double locationLat;

    public double locationLon;

    public String mission;

    public String service;

    public String publicationDate;

    public String iconHighlighted;

    public boolean isHighlighted;

    public String storyId;

    public String title;

    public String urlStory;

    public String urlImg;

    public String desc;

    public String uuid;

    public String missions;

    public String pdf;

    public double longitude;

    public double latitude;

    public Pinpoint() {
    }

    /**
     * Reading must follow writeToParcel exactly; pdf comes after longitude and latitude here,
     * unlike the declaration order.
     */
    protected Pinpoint(Parcel in) {
        locationName = in.readString();
        text = in.readString();
        imagePath = in.readString();
        locationLat = in.readDouble();
        locationLon = in.readDouble();
        mission = in.readString();
        service = in.readString();
        publicationDate = in.readString();
        iconHighlighted = in.readString();
        // The flag travels as a byte, and any nonzero value reads as true.
        isHighlighted = in.readByte() != 0;
        storyId = in.readString();
        title = in.readString();
        urlStory = in.readString();
        urlImg = in.readString();
        desc = in.readString();
        uuid = in.readString();
        missions = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        pdf = in.readString();
    }

    public static final Creator<Pinpoint> CREATOR = new Creator<Pinpoint>() {
        @Override
        public Pinpoint createFromParcel(Parcel in) {
            return new Pinpoint(in);
        }

        @Override
        public Pinpoint[] newArray(int size) {
            return new Pinpoint[size];
        }
    };

    /**
     * Only the value 1 sets the flag; 0, 2 or -1 all leave it false.
     */
    public void setIsHighlighted(int isHighlighted) {
        this.isHighlighted = isHighlighted == 1;
    }

    public void setPublicationDate(String publicationDate) {
        this.publicationDate = publicationDate;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(locationName);
        dest.writeString(text);
        dest.writeString(imagePath);
        dest.writeDouble(locationLat);
        dest.writeDouble(locationLon);
        dest.writeString(mission);
        dest.writeString(service);
        dest.writeString(publicationDate);
        dest.writeString(iconHighlighted);
        // Writes 1 for true and 0 for false, read back in the constructor.
        dest.writeByte((byte) (isHighlighted ? 1 : 0));
        dest.writeString(storyId);
        dest.writeString(title);
        dest.writeString(urlStory);
        dest.writeString(urlImg);
        dest.writeString(desc);
        dest.writeString(uuid);
        dest.writeString(missions);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        // Written last to match the final read in the constructor.
        dest.writeString(pdf);
    }
}
