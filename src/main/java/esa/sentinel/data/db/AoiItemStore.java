/*
 * Stores areas of interest in the AOIItem table, keyed by a Unique_ID string. Each row holds a
 * location name, product type, coordinates, orbit and tile/track data, and two flags for
 * notifications and previous state stored as 1 or 0. insertItem writes one row from an AOIItem,
 * and each set method updates a few columns of the row matching a Unique_ID. getAll joins each
 * item with its AOI_Satellites rows to also read a spacecraft short name, while findByUniqId reads
 * the AOIItem table alone. readColumnIndexes caches column positions in fields that readItem then
 * uses, so it runs on each new cursor before the first readItem.
 */
package esa.sentinel.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import esa.sentinel.ui.models.AOIItem;
import esa.sentinel.ui.models.LocationProduct;
import esa.sentinel.ui.models.SatelliteUnitItem;

import java.util.ArrayList;
import java.util.List;

public class AoiItemStore {
    private SQLiteDatabase database;

    /**
     * Cursor column positions filled by readColumnIndexes and shared by every readItem call that
     * follows it.
     */
    private int uniqIdIndex;
    private int locationNameIndex;
    private int productTypeIndex;
    private int relativeOrbitIndex;
    private int sameTrackIndex;
    private int sameTileIndex;
    private int latitudeIndex;
    private int longitudeIndex;
    private int spacecraftIndex;
    private int enableNotificationIndex;
    private int previousStateIndex;

    public AoiItemStore(SQLiteDatabase db) {
        database = db;
    }

    /**
     * Deletes only the AOIItem row and does not touch AOI_Satellites rows with the same Unique_ID.
     */
    public void deleteByUniqId(String uniqID) {
        database.delete("AOIItem", "Unique_ID = ?", new String[]{uniqID});
    }

    /**
     * Returns null when no row has this Unique_ID.
     */
    public AOIItem findByUniqId(String uniqId) {
        AOIItem item = null;
        Cursor cursor = database.query("AOIItem", new String[]{"*"},
                "Unique_ID = ?", new String[]{uniqId},
                null, null, null, null);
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
     * Because of the inner join, an item with no AOI_Satellites row is left out, and an item with
     * several satellite rows gives one AOIItem per row. For example, item A with rows for two
     * spacecraft yields a list of size 2, both with Unique_ID A.
     */
    public List<AOIItem> getAll() {
        List<AOIItem> list = new ArrayList<>();
        String queryString = "SELECT AOIItem.Unique_ID,AOIItem.LocationName,AOIItem.ProductType,AOIItem.Latitude," +
                "AOIItem.Longitude,AOIItem.RelativeOrbitNumber,AOIItem.SameTile,AOIItem.SameTrack," +
                "AOIItem.EnableNotification,AOIItem.PreviousState,AOI_Satellites.SpacecrafShortName" +
                " FROM AOIItem" +
                " INNER JOIN AOI_Satellites" +
                " ON AOI_Satellites.Unique_ID = AOIItem.Unique_ID";

        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor.moveToFirst()) {
            readColumnIndexes(cursor);
            do {
                AOIItem item = readItem(cursor);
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
     * Returns the new row ID, or -1 if item is null or the insert throws, in which case the
     * exception is only printed.
     */
    public long insertItem(AOIItem item) {
        long result = -1;
        if (item != null) {

            ContentValues values = new ContentValues();
            values.put("Unique_ID", item.getUniqID());
            values.put("LocationName", item.getLocationName());
            values.put("ProductType", item.getProductType());
            // Coordinates are stored as text through String.valueOf, and readItem reads them back
            // as strings.
            values.put("Longitude", String.valueOf(item.getLocation().getLongitude()));
            values.put("Latitude", String.valueOf(item.getLocation().getLatitude()));
            values.put("RelativeOrbitNumber", item.getRelativeOrbitNumber());
            values.put("SameTrack", item.getSameTrack());
            values.put("SameTile", item.getSameTile());
            values.put("EnableNotification", item.getEnableNotification());
            values.put("PreviousState", item.getPreviousState());


            try {
                result = database.insertOrThrow("AOIItem", null, values);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void setEnableNotification(String uniqID, boolean status) {
        ContentValues values = new ContentValues();
        // The flag is stored as 1 for true and 0 for false, and readItem passes the raw int back
        // to the model.
        values.put("EnableNotification", (status ? 1 : 0));
        database.update("AOIItem", values, "Unique_ID" +
                " = ?", new String[]{uniqID});
    }

    public void setPreviousState(String uniqID, boolean status) {
        ContentValues values = new ContentValues();
        values.put("PreviousState", (status ? 1 : 0));
        database.update("AOIItem", values, "Unique_ID" +
                " = ?", new String[]{uniqID});
    }

    public void setLocationName(String uniqID, String locationName) {
        ContentValues values = new ContentValues();
        values.put("LocationName", locationName);
        database.update("AOIItem", values, "Unique_ID" +
                " = ?", new String[]{uniqID});
    }

    /**
     * Updates the tile and the track flag together in one statement, with the track stored as 1 or
     * 0.
     */
    public void setSameTileAndTrack(String uniqID, String sameTile, boolean sameTrack) {
        ContentValues values = new ContentValues();
        values.put("SameTile", sameTile);
        values.put("SameTrack", (sameTrack ? 1 : 0));
        database.update("AOIItem", values, "Unique_ID" +
                " = ?", new String[]{uniqID});
    }


    private AOIItem readItem(Cursor cursor) {
        AOIItem item = null;

        if (cursor != null) {
            item = new AOIItem();
            item.setUniqID(cursor.getString(uniqIdIndex));
            item.setLocationName(cursor.getString(locationNameIndex));
            item.setProductType(cursor.getString(productTypeIndex));
            item.setRelativeOrbitNumber(cursor.getInt(relativeOrbitIndex));
            item.setSameTile(cursor.getString(sameTileIndex));
            item.setSameTrack(cursor.getInt(sameTrackIndex));
            item.setEnableNotification(cursor.getInt(enableNotificationIndex));
            item.setPreviousState(cursor.getInt(previousStateIndex));

            // A location is attached only when both coordinates are non-null; otherwise
            // setLocation is not called.
            if (!cursor.isNull(latitudeIndex) && !cursor.isNull(longitudeIndex)) {
                LocationProduct location = new LocationProduct();
                location.setLatitude(cursor.getString(latitudeIndex));
                location.setLongitude(cursor.getString(longitudeIndex));
                item.setLocation(location);
            }

            // A satellite unit is attached only when the spacecraft column holds a non-null value,
            // as the joined result of getAll can provide.
            if (!cursor.isNull(spacecraftIndex)) {
                SatelliteUnitItem unit = new SatelliteUnitItem();
                unit.setSpacecraftShortName(cursor.getString(spacecraftIndex));
                item.setSatelliteUnitItem(unit);
            }
        }

        return item;
    }

    private void readColumnIndexes(Cursor cursor) {
        uniqIdIndex = cursor.getColumnIndex("Unique_ID");
        locationNameIndex = cursor.getColumnIndex("LocationName");
        productTypeIndex = cursor.getColumnIndex("ProductType");
        relativeOrbitIndex = cursor.getColumnIndex("RelativeOrbitNumber");
        sameTrackIndex = cursor.getColumnIndex("SameTrack");
        sameTileIndex = cursor.getColumnIndex("SameTile");
        enableNotificationIndex = cursor.getColumnIndex("EnableNotification");
        previousStateIndex = cursor.getColumnIndex("PreviousState");
        latitudeIndex = cursor.getColumnIndex("Latitude");
        longitudeIndex = cursor.getColumnIndex("Longitude");
        // The name is spelled SpacecrafShortName, exactly as in the AOI_Satellites column, and
        // must match it.
        spacecraftIndex = cursor.getColumnIndex("SpacecrafShortName");
    }

}
