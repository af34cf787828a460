/*
 * Reads and updates the NotificationSettings table. Each row pairs a spacecraft with a named
 * location and holds coordinates, a visibility window, an elevation limit, and enabled and
 * previous-state flags stored as 1 or 0. Queries select rows by enabled flag, spacecraft name or
 * _id, and readItem builds NotificationSettingsItem objects from column positions that
 * readColumnIndexes caches in fields, so it runs on each cursor before the first readItem. Updates
 * address rows either by _id or by the pair of spacecraft name and location name, while
 * resetUserLocation changes every row whose location is named UserLocation. Coordinates are stored
 * as decimal text and parsed back into an android Location.
 */
package esa.sentinel.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import esa.sentinel.ui.models.NotificationSettingsItem;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsStore {
    private SQLiteDatabase database;

    /**
     * Column positions cached by readColumnIndexes and reused by readItem for every row of the
     * same cursor.
     */
    private int idIndex;
    private int spacecraftNameIndex;
    private int spacecraftNameShortIndex;
    private int locationNameIndex;
    private int latitudeIndex;
    private int longitudeIndex;
    private int visibilityStartIndex;
    private int visibilityEndIndex;
    private int elevationLimitIndex;
    private int enabledIndex;
    private int previousStateIndex;

    public NotificationSettingsStore(SQLiteDatabase db) {
        database = db;
    }


    /**
     * Selects every row; returns an empty list when the table is empty.
     */
    public List<NotificationSettingsItem> getAll() {
        List<NotificationSettingsItem> list = new ArrayList<>();
        Cursor cursor = database.query("NotificationSettings",
                new String[]{"*"}, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            readColumnIndexes(cursor);
            do {
                NotificationSettingsItem item = readItem(cursor);
                if (item != null) {
                    list.add(item);
                }
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    public List<NotificationSettingsItem> getByEnabled(boolean enabled) {
        List<NotificationSettingsItem> list = new ArrayList<>();
        Cursor cursor = database.query("NotificationSettings",
                new String[]{"*"}, "Enabled = ?",
                new String[]{ enabled ? "1":"0"}, null, null, null, null);
        if (cursor.moveToFirst()) {
            readColumnIndexes(cursor);
            do {
                NotificationSettingsItem item = readItem(cursor);
                if (item != null) {
                    list.add(item);
                }
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns one item per row for this spacecraft, one for each of its locations, or an empty
     * list if there are none.
     */
    public List<NotificationSettingsItem> getBySpacecraftName(String spacecraftName) {
        List<NotificationSettingsItem> list = new ArrayList<>();
        Cursor cursor = database.query("NotificationSettings",
                new String[]{"*"}, "SpacecraftName = ?",
                new String[]{spacecraftName}, null, null, null, null);
        if (cursor.moveToFirst()) {
            readColumnIndexes(cursor);
            do {
                NotificationSettingsItem item = readItem(cursor);
                if (item != null) {
                    list.add(item);
                }
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns null when no row has this _id.
     */
    public NotificationSettingsItem getById(long id) {
        NotificationSettingsItem item = null;
        Cursor cursor = database.query("NotificationSettings",
                new String[]{"*"}, "_id = ?",
                new String[]{Long.toString(id)}, null, null, null, null);
        if (cursor.moveToFirst()) {
            readColumnIndexes(cursor);
            item = readItem(cursor);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return item;
    }


    /**
     * Changes only rows matching both names; nothing is updated if no row has this spacecraft and
     * location pair.
     */
    public void setEnabled(String spacecraftName, String locationName, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("Enabled", enabled ? 1 : 0);
        database.update("NotificationSettings",
                values,
                "SpacecraftName = ? AND LocationName = ?",
                new String[]{spacecraftName, locationName});
    }

    public void setLocation(String spacecraftName, String locationName, Location location) {
        ContentValues values = new ContentValues();
        // A null location clears both coordinates, and readItem then leaves the item's location
        // unset.
        if (location != null) {
            values.put("LatitudeDegrees", Double.toString(location.getLatitude()));
            values.put("LongitudeDegrees", Double.toString(location.getLongitude()));
        } else {
            values.putNull("LatitudeDegrees");
            values.putNull("LongitudeDegrees");
        }
        database.update("NotificationSettings",
                values,
                "SpacecraftName = ? AND LocationName = ?",
                new String[]{spacecraftName, locationName});
    }

    public void setPreviousState(String spacecraftName, String locationName, boolean previousState) {
        ContentValues values = new ContentValues();
        values.put("PreviousState", previousState ? 1 : 0);
        database.update("NotificationSettings",
                values,
                "SpacecraftName = ? AND LocationName = ?",
                new String[]{spacecraftName, locationName});
    }

    /**
     * Returns the number of rows changed. For example, a stored start of 1,000,000 and a new start
     * of 1,045,000 differ by 45,000, so nothing is written and the end stays as it was too. A new
     * start of 1,070,000 differs by 70,000, so both columns are replaced.
     */
    public int updateVisibilityWindow(long id, long newVisibilityStart, long newVisibilityEnd) {
        ContentValues values = new ContentValues();
        values.put("VisibilityStart", newVisibilityStart);
        values.put("VisibilityEnd", newVisibilityEnd);
        // Only rows whose stored start differs from the new one by more than a minute are updated
        return database.update("NotificationSettings",
                values,
                "_id = ? AND ABS(VisibilityStart - ?) > 60000",
                new String[]{Long.toString(id), Long.toString(newVisibilityStart)});
    }

    /**
     * Writes the same coordinates to every row named "UserLocation", for all spacecraft, or clears
     * them all when location is null.
     */
    public void resetUserLocation(Location location) {
        ContentValues values = new ContentValues();
        if (location != null) {
            values.put("LatitudeDegrees", Double.toString(location.getLatitude()));
            values.put("LongitudeDegrees", Double.toString(location.getLongitude()));
        } else {
            values.putNull("LatitudeDegrees");
            values.putNull("LongitudeDegrees");
        }
        database.update("NotificationSettings",
                values,
                "LocationName = ?",
                new String[]{"UserLocation"});
    }


    private NotificationSettingsItem readItem(Cursor cursor) {
        NotificationSettingsItem item = null;

        if (cursor != null) {
            item = new NotificationSettingsItem();
            item.setId(cursor.getLong(idIndex));
            item.setSpacecraftName(cursor.getString(spacecraftNameIndex));
            item.setSpacecraftNameShort(cursor.getString(spacecraftNameShortIndex));
            item.setLocationName(cursor.getString(locationNameIndex));
            item.setVisibilityStart(cursor.getLong(visibilityStartIndex));
            item.setVisibilityEnd(cursor.getLong(visibilityEndIndex));
            item.setElevationLimit(cursor.getDouble(elevationLimitIndex));
            // Only a stored 1 counts as true for either flag; 0 or any other value gives false.
            item.setEnabled(cursor.getInt(enabledIndex) == 1);
            item.setPreviousState(cursor.getInt(previousStateIndex) == 1);
            // A Location is built only when both coordinates are present, and the location name is
            // used as its provider string.
            if (!cursor.isNull(latitudeIndex) && !cursor.isNull(longitudeIndex)) {
                Location location = new Location(item.getLocationName());
                double latitude;
                double longitude;

                // The coordinates were written with Double.toString, so parsing them gives back
                // the same double values.
                latitude = Double.parseDouble(cursor.getString(latitudeIndex));
                longitude = Double.parseDouble(cursor.getString(longitudeIndex));

                location.setLatitude(latitude);
                location.setLongitude(longitude);
                item.setLocation(location);

            }
        }
        return item;
    }

    private void readColumnIndexes(Cursor cursor) {
        idIndex = cursor.getColumnIndex("_id");
        spacecraftNameIndex = cursor.getColumnIndex("SpacecraftName");
        spacecraftNameShortIndex = cursor.getColumnIndex("SpacecraftNameShort");
        locationNameIndex = cursor.getColumnIndex("LocationName");
        latitudeIndex = cursor.getColumnIndex("LatitudeDegrees");
        longitudeIndex = cursor.getColumnIndex("LongitudeDegrees");
        visibilityStartIndex = cursor.getColumnIndex("VisibilityStart");
        visibilityEndIndex = cursor.getColumnIndex("VisibilityEnd");
        elevationLimitIndex = cursor.getColumnIndex("ElevationLimit");
        enabledIndex = cursor.getColumnIndex("Enabled");
        previousStateIndex = cursor.getColumnIndex("PreviousState");
    }

}
