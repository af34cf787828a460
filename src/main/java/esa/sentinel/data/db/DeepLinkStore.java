/*
 * Saves and restores named app states in the DeepLinking table, whose rows are selected and
 * deleted by the Name column. insertState writes an AppState's fields and leaves the optional
 * camera, product type and point-of-interest columns NULL when they are empty. readState reads a
 * row back, turns those NULLs into empty strings, and hands everything to
 * AppState.setStateFromWWW. isNameFree lets a caller check a name before inserting. Column
 * positions are cached in fields by readColumnIndexes, which each query calls on its cursor before
 * the first readState.
 */
package esa.sentinel.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import esa.sentinel.ui.models.AppState;

import java.util.ArrayList;
import java.util.List;

public class DeepLinkStore {
    private SQLiteDatabase database;

    /**
     * Cursor column positions set by readColumnIndexes and read by readState.
     */
    private int nameIndex;
    private int sectionNameIndex;
    private int satelliteIndex;
    private int timestampIndex;
    private int timeWindowIndex;
    private int cameraLatitudeIndex;
    private int cameraLongitudeIndex;
    private int cameraTiltIndex;
    private int cameraHeadingIndex;
    private int cameraRangeIndex;
    private int productTypeIndex;
    private int poiLatitudeIndex;
    private int poiLongitudeIndex;
    private int showAsConstellationIndex;
    private int userActionIndex;
    private int colorPaletteIndex;

    public DeepLinkStore(SQLiteDatabase db) {
        database = db;
    }

    public void deleteByName(String name) {
        database.delete("DeepLinking", "Name = ?", new String[]{name});
    }

    /**
     * Returns an empty list when the table has no rows.
     */
    public List<AppState> getAll() {
        List<AppState> list = new ArrayList<>();
        Cursor cursor = database.query("DeepLinking", new String[]{"*"},
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            readColumnIndexes(cursor);
            do {
                AppState item = readState(cursor);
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
     * Returns true when no row has this name; only the first matching row is read, and any match
     * gives false.
     */
    public Boolean isNameFree(String name) {
        boolean result = true;
        Cursor cursor = database.query("DeepLinking", new String[]{"*"},
                "Name = ?", new String[]{name},
                null, null, null, null);
        AppState item = null;
        if (cursor.moveToFirst()) {
            readColumnIndexes(cursor);
            item = readState(cursor);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        if (item != null) {
            result = false;
        }
        return result;
    }

    /**
     * Returns the new row ID, or -1 if state is null or the insert throws, in which case the
     * exception is only printed.
     */
    public long insertState(AppState state) {
        long result = -1;
        if (state != null) {
            ContentValues values = new ContentValues();
            values.put("Name", state.getName());
            values.put("SectionName", state.getSectionName());
            values.put("Satellite", state.getSatellite());
            values.put("ShowAsConstellation", state.getShowAsConstellation());
            values.put("UserAction", state.getUserAction());
            values.put("ColorPalette", state.getColorPalette());
            values.put("Timestamp", state.getTimestampString());
            values.put("TimeWindow", state.getTimeWindow());

            // Each optional value is put only when it is non-empty, so null and "" are both stored
            // as NULL, and both come back as "" from readState. For example, a camera tilt of ""
            // is not written and reads back as "".
            if (state.getCameraLatitude() != null && !state.getCameraLatitude().isEmpty()) {
                values.put("CameraLatitude", state.getCameraLatitude());
            }
            if (state.getCameraLongitude() != null && !state.getCameraLongitude().isEmpty()) {
                values.put("CameraLongitude", state.getCameraLongitude());
            }
            if (state.getCameraTilt() != null && !state.getCameraTilt().isEmpty()) {
                values.put("CameraTilt", state.getCameraTilt());
            }
            if (state.getCameraHeading() != null && !state.getCameraHeading().isEmpty()) {
                values.put("CameraHeading", state.getCameraHeading());
            }
            if (state.getCameraRange() != null && !state.getCameraRange().isEmpty()) {
                values.put("CameraRange", state.getCameraRange());
            }
            if (state.getProductType() != null && !state.getProductType().isEmpty()) {
                values.put("ProductType", state.getProductType());
            }
            if (state.getPOIlatitude() != null && !state.getPOIlatitude().isEmpty()) {
                values.put("POILatitude", state.getPOIlatitude());
            }
            if (state.getPOIlongitude() != null && !state.getPOIlongitude().isEmpty()) {
                values.put("POILongitude", state.getPOIlongitude());
            }
            try {
                result = database.insertOrThrow("DeepLinking", null, values);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private AppState readState(Cursor cursor) {
        AppState item = null;
        String name, sectionName, timeWindow, satellite, cameraLatitude, cameraLongitude, cameraTilt,
                cameraHeading, cameraRange, poiLatitude, poiLongitude, userAction, colorPalette, timestamp, productType;
        Boolean showAsConstellation;
        if (cursor != null) {
            // These columns, like the timestamp below, are read as stored with no NULL
            // substitution, unlike the optional columns that follow.
            name = cursor.getString(nameIndex);
            sectionName = cursor.getString(sectionNameIndex);
            timeWindow = cursor.getString(timeWindowIndex);
            satellite = cursor.getString(satelliteIndex);
            // Each optional column defaults to "" and is replaced only when the stored value is
            // not NULL, mirroring the empty checks in insertState.
            cameraLatitude = "";
            if (!cursor.isNull(cameraLatitudeIndex))
                cameraLatitude = cursor.getString(cameraLatitudeIndex);
            cameraLongitude = "";
            if (!cursor.isNull(cameraLongitudeIndex))
                cameraLongitude = cursor.getString(cameraLongitudeIndex);
            cameraTilt = "";
            if (!cursor.isNull(cameraTiltIndex))
                cameraTilt = cursor.getString(cameraTiltIndex);
            cameraHeading = "";
            if (!cursor.isNull(cameraHeadingIndex))
                cameraHeading = cursor.getString(cameraHeadingIndex);
            cameraRange = "";
            if (!cursor.isNull(cameraRangeIndex))
                cameraRange = cursor.getString(cameraRangeIndex);
            productType = "";
            if (!cursor.isNull(productTypeIndex))
                productType = cursor.getString(productTypeIndex);
            poiLatitude = "";
            if (!cursor.isNull(poiLatitudeIndex))
                poiLatitude = cursor.getString(poiLatitudeIndex);
            poiLongitude = "";
            if (!cursor.isNull(poiLongitudeIndex))
                poiLongitude = cursor.getString(poiLongitudeIndex);
            // A NULL flag reads as false; otherwise only a stored 1 counts as true, so 0 or 2 both
            // give false.
            showAsConstellation = false;
            if (!cursor.isNull(showAsConstellationIndex))
                showAsConstellation = cursor.getInt(showAsConstellationIndex) == 1;
            userAction = "";
            if (!cursor.isNull(userActionIndex))
                userAction = cursor.getString(userActionIndex);
            colorPalette = "";
            if (!cursor.isNull(colorPaletteIndex))
                colorPalette = cursor.getString(colorPaletteIndex);
            timestamp = cursor.getString(timestampIndex);

            item = new AppState();
            // The 0L argument is a fixed value that no stored column feeds.
            item.setStateFromWWW(name, sectionName, satellite, showAsConstellation, 0L, timestamp, timeWindow,
                    cameraLatitude, cameraLongitude, cameraTilt, cameraHeading, cameraRange, userAction, productType,
                    poiLatitude, poiLongitude, colorPalette);
        }
        return item;
    }

    /**
     * These names must match the keys insertState writes, or a value stored under one name is read
     * from a different position.
     */
    private void readColumnIndexes(Cursor cursor) {
        nameIndex = cursor.getColumnIndex("Name");
        sectionNameIndex = cursor.getColumnIndex("SectionName");
        satelliteIndex = cursor.getColumnIndex("Satellite");
        timestampIndex = cursor.getColumnIndex("Timestamp");
        timeWindowIndex = cursor.getColumnIndex("TimeWindow");
        cameraLatitudeIndex = cursor.getColumnIndex("CameraLatitude");
        cameraLongitudeIndex = cursor.getColumnIndex("CameraLongitude");
        cameraTiltIndex = cursor.getColumnIndex("CameraTilt");
        cameraHeadingIndex = cursor.getColumnIndex("CameraHeading");
        cameraRangeIndex = cursor.getColumnIndex("CameraRange");
        productTypeIndex = cursor.getColumnIndex("ProductType");
        poiLatitudeIndex = cursor.getColumnIndex("POILatitude");
        poiLongitudeIndex = cursor.getColumnIndex("POILongitude");
        showAsConstellationIndex = cursor.getColumnIndex("ShowAsConstellation");
        userActionIndex = cursor.getColumnIndex("UserAction");
        colorPaletteIndex = cursor.getColumnIndex("ColorPalette");
    }

}
