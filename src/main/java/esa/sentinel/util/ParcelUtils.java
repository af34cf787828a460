/*
 * Serialises a Parcelable to a byte array through a pooled Parcel, and rebuilds it with the
 * matching Creator. Each method obtains and recycles its own Parcel, so nothing is shared between
 * calls.
 */
package esa.sentinel.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a {@link Parcelable} into bytes for an intent extra and back.
 */
public class ParcelUtils {

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * Returns null for null bytes.
     */
    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // After unmarshall the read position sits at the end of the data, so it is rewound before
        // the Creator reads.
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}
