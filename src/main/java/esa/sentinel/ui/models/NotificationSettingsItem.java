/*
 * Parcelable settings for one notification entry. It holds the spacecraft's full and short names,
 * a location name and android.location.Location, a visibility start and end as longs, an elevation
 * limit, and enabled and previousState flags. The getters and setters store values as given, with
 * no checks. writeToParcel and the Parcel constructor handle every field in the same order, and
 * booleans travel as single bytes.
 */
package esa.sentinel.ui.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link Parcelable} implementation
 */
public class NotificationSettingsItem implements Parcelable {


    private long id;
    private String spacecraftName;
    private String spacecraftNameShort;
    private String locationName;
    /**
     * Location is itself Parcelable, so writeValue and readValue can carry it, including null.
     */
    private Location location;

    private long visibilityStart;
    private long visibilityEnd;
    private double elevationLimit;
    private boolean enabled;

    private boolean previousState;


    public NotificationSettingsItem() {
    }

    /**
     * Field order must stay identical to writeToParcel, or later values are read from the wrong
     * positions.
     */
    protected NotificationSettingsItem(Parcel in) {
        id = in.readLong();
        spacecraftName = in.readString();
        spacecraftNameShort = in.readString();
        locationName = in.readString();
        // The class loader lets readValue rebuild the Location type recorded by writeValue.
        location = (Location) in.readValue(Location.class.getClassLoader());
        visibilityStart = in.readLong();
        visibilityEnd = in.readLong();
        elevationLimit = in.readDouble();
        // A byte of 1 written for true reads back as true; any nonzero byte reads as true.
        enabled = in.readByte() != 0;
        // Read last because it is written last.
        previousState = in.readByte() != 0;
    }

    public static final Creator<NotificationSettingsItem> CREATOR = new Creator<NotificationSettingsItem>() {
        @Override
        public NotificationSettingsItem createFromParcel(Parcel in) {
            return new NotificationSettingsItem(in);
        }

        @Override
        public NotificationSettingsItem[] newArray(int size) {
            return new NotificationSettingsItem[size];
        }
    };

    public double getElevationLimit() {
        return elevationLimit;
    }

    public long getId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getSpacecraftName() {
        return spacecraftName;
    }

    public String getSpacecraftNameShort() {
        return spacecraftNameShort;
    }

    public long getVisibilityEnd() {
        return visibilityEnd;
    }

    public long getVisibilityStart() {
        return visibilityStart;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPreviousState() {
        return previousState;
    }

    public void setElevationLimit(double elevationLimit) {
        this.elevationLimit = elevationLimit;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setPreviousState(boolean previousState) {
        this.previousState = previousState;
    }

    public void setSpacecraftName(String spacecraftName) {
        this.spacecraftName = spacecraftName;
    }

    public void setSpacecraftNameShort(String spacecraftNameShort) {
        this.spacecraftNameShort = spacecraftNameShort;
    }

    public void setVisibilityEnd(long visibilityEnd) {
        this.visibilityEnd = visibilityEnd;
    }

    public void setVisibilityStart(long visibilityStart) {
        this.visibilityStart = visibilityStart;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(spacecraftName);
        dest.writeString(spacecraftNameShort);
        dest.writeString(locationName);
        dest.writeValue(location);
        dest.writeLong(visibilityStart);
        dest.writeLong(visibilityEnd);
        dest.writeDouble(elevationLimit);
        // Parcel here is written with bytes for booleans: 1 for true and 0 for false.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (previousState ? 1 : 0));
    }
}
