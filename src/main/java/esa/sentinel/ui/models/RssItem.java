/*
 * Carries one feed entry's title, description, publication date and link between components as a
 * Parcelable. writeToParcel writes the four strings, and CREATOR rebuilds the object through the
 * Parcel constructor, which reads them back.
 */
package esa.sentinel.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link Parcelable} implementation of one RSS item or Atom entry.
 */
public class RssItem implements Parcelable {

    public String title;
    public String description;
    public String pubDate;
    public String link;

    public RssItem() {}

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
     * would put values into the wrong fields.
     */
    protected RssItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        pubDate = in.readString();
        link = in.readString();
    }

    public static final Creator<RssItem> CREATOR = new Creator<RssItem>() {
        @Override
        public RssItem createFromParcel(Parcel in) {
            return new RssItem(in);
        }

        @Override
        public RssItem[] newArray(int size) {
            return new RssItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(pubDate);
        dest.writeString(link);
    }
}
