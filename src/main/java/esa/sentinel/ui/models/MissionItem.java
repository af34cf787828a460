/*
 * Parcelable model of a mission entry: name, summary text, image, section number, and a local and
 * a web link. Its public fields are set directly. writeToParcel and the Parcel constructor use the
 * same field order.
 */
package esa.sentinel.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link Parcelable} implementation
 */
public class MissionItem implements Parcelable {

    public String name;
    public String resume;
    public String image;

    public int section;

    public String linkLocal;
    public String linkWeb;

    public MissionItem() {}

    /**
     * Reads in declaration order, matching writeToParcel; section is the only int between the
     * strings.
     */
    protected MissionItem(Parcel in) {
        name = in.readString();
        resume = in.readString();
        image = in.readString();
        section = in.readInt();
        linkLocal = in.readString();
        linkWeb = in.readString();
    }

    public static final Creator<MissionItem> CREATOR = new Creator<MissionItem>() {
        @Override
        public MissionItem createFromParcel(Parcel in) {
            return new MissionItem(in);
        }

        @Override
        public MissionItem[] newArray(int size) {
            return new MissionItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(resume);
        dest.writeString(image);
        dest.writeInt(section);
        dest.writeString(linkLocal);
        dest.writeString(linkWeb);
    }
}
