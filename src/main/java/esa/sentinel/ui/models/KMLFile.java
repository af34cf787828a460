/*
 * Parcelable holder for a KML file's name, content and url, with a start and end time in
 * milliseconds. inInterval tests a date range against that window. fileName is not part of the
 * parcel, so an unparcelled copy has it as null.
 */
package esa.sentinel.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * {@link Parcelable} implementation
 */
public class KMLFile implements Parcelable {

    public String fileName;
    public String content;
    public String url;

    public long dateStartKml;
    public long dateEndKml;

    public KMLFile() {
    }

    public KMLFile(String fileName, long start, long end) {
        this.fileName = fileName;
        this.dateStartKml = start;
        this.dateEndKml = end;
    }

    /**
     * Order matches writeToParcel: content, url, start, end.
     */
    protected KMLFile(Parcel in) {
        content = in.readString();
        url = in.readString();
        dateStartKml = in.readLong();
        dateEndKml = in.readLong();
    }

    public static final Creator<KMLFile> CREATOR = new Creator<KMLFile>() {
        @Override
        public KMLFile createFromParcel(Parcel in) {
            return new KMLFile(in);
        }

        @Override
        public KMLFile[] newArray(int size) {
            return new KMLFile[size];
        }
    };

    /**
     * True when either endpoint lies strictly inside (dateStartKml, dateEndKml). With a window of
     * 100 to 200, start 150 gives true; start 50 and stop 250 give false, since neither endpoint
     * is inside; an endpoint equal to 100 or 200 also counts as outside.
     */
    public boolean inInterval(Date start, Date stop) {
        long s = start.getTime();
        long e = stop.getTime();

        return (s > dateStartKml && s < dateEndKml) || (e > dateStartKml && e < dateEndKml);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(url);
        dest.writeLong(dateStartKml);
        dest.writeLong(dateEndKml);
    }
}
