/*
 * Keeps the AOI_Satellites link table, where each row ties an area-of-interest Unique_ID to one
 * spacecraft short name, so one area can have several rows. findByUniqId reads all rows for an ID
 * into SatelliteUnitItem objects, using column positions that readColumnIndexes caches before
 * readItem runs. insertItem adds one row, and deleteByUniqId removes every row for an ID.
 */
package esa.sentinel.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import esa.sentinel.ui.models.SatelliteUnitItem;

import java.util.ArrayList;
import java.util.List;

public class AoiSatelliteStore {
    private SQLiteDatabase database;

    private int idIndex;
    private int uniqIdIndex;
    private int spacecraftIndex;

    public AoiSatelliteStore(SQLiteDatabase db) {
        database = db;
    }

    public void deleteByUniqId(String uniqId) {
        database.delete("AOI_Satellites", "Unique_ID = ?", new String[]{uniqId});
    }

    /**
     * Returns an empty list, not null, when no row matches.
     */
    public List<SatelliteUnitItem> findByUniqId(String uniqId) {
        List<SatelliteUnitItem> list = new ArrayList<>();
        Cursor cursor = database.query("AOI_Satellites", new String[]{"*"},
                "Unique_ID = ?", new String[]{uniqId},
                null, null, null, null);
        if (cursor.moveToFirst()) {
            readColumnIndexes(cursor);
            do {
                SatelliteUnitItem item = readItem(cursor);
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
    public long insertItem(SatelliteUnitItem item) {
        long result = -1;
        if (item != null) {
            ContentValues values = new ContentValues();
            values.put("Unique_ID", item.getUniqID());
            values.put("SpacecrafShortName", item.getSpacecraftShortName());

            try {
                result = database.insertOrThrow("AOI_Satellites", null, values);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private SatelliteUnitItem readItem(Cursor cursor) {
        SatelliteUnitItem item = null;
        if (cursor != null) {
            item = new SatelliteUnitItem();
            // The _id column is the row's own key, separate from the Unique_ID that several rows
            // can share.
            item.setId(cursor.getLong(idIndex));
            item.setUniqID(cursor.getString(uniqIdIndex));
            item.setSpacecraftShortName(cursor.getString(spacecraftIndex));
        }
        return item;
    }

    private void readColumnIndexes(Cursor cursor) {
        idIndex = cursor.getColumnIndex("_id");
        uniqIdIndex = cursor.getColumnIndex("Unique_ID");
        spacecraftIndex = cursor.getColumnIndex("SpacecrafShortName");
    }
}
