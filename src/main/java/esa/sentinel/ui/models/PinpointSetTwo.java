package esa.sentinel.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link Parcelable} implementation
 */
public class PinpointSetTwo implements Parcelable {

    public String storyId;

    public String title;

    public String urlStory;

    public String urlImg;

    public String desc;

    public String uuid;

    public String missions;

    public String publicationDate;

    public double longitude;

    public double latitude;

    public String iconHighlighted;

    public boolean isHighlighted;

    /**
     * This is the only constructor, so instances come only from unparcelling, a subclass or code
     * in this package. Parcel order is storyId, title, urlStory, urlImg, desc, uuid, missions,
     * publicationDate, longitude, latitude, iconHighlighted, isHighlighted, and writeToParcel must
     * match it.
     */
    protected PinpointSetTwo(Parcel in) {
        storyId = in.readString();
        title = in.readString();
        urlStory = in.readString();
        urlImg = in.readString();
        desc = in.readString();
        uuid = in.readString();
        missions = in.readString();
        publicationDate = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        iconHighlighted = in.readString();
        // Written as 1 or 0. Any nonzero byte reads as true.
        isHighlighted = in.readByte() != 0;
    }

    public static final Creator<PinpointSetTwo> CREATOR = new Creator<PinpointSetTwo>() {
        @Override
        public PinpointSetTwo createFromParcel(Parcel in) {
            return new PinpointSetTwo(in);
        }

        @Override
        public PinpointSetTwo[] newArray(int size) {
            return new PinpointSetTwo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storyId);
        dest.writeString(title);
        dest.writeString(urlStory);
        dest.writeString(urlImg);
        dest.writeString(desc);
        dest.writeString(uuid);
        dest.writeString(missions);
        dest.writeString(publicationDate);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeString(iconHighlighted);
        dest.writeByte((byte) (isHighlighted ? 1 : 0));
    }
}
