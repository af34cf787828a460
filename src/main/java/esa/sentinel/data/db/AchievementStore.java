/*
 * Keeps a table of achievement records keyed by UUID, each with a publication date and a
 * highlighted flag stored as 1 or 0. New records are inserted already highlighted, and
 * clearHighlight later sets the flag to 0 for one UUID. Each read runs a query and calls
 * readColumnIndexes on the cursor to cache column positions in fields. readItem then turns each
 * row into a Pinpoint using those positions, so readColumnIndexes must run on a cursor before
 * readItem reads from it.
 */
package esa.sentinel.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import esa.sentinel.ui.models.Pinpoint;

import java.util.ArrayList;
import java.util.List;

public class AchievementStore {
    private SQLiteDatabase database;
    /**
     * Column positions cached by readColumnIndexes; every read shares them, and each new query
     * overwrites them.
     */
    private int uuidIndex;
    private int publicationDateIndex;
    private int isHighlightedIndex;

    public AchievementStore(SQLiteDatabase db) {
        database = db;
    }

    public void clearHighlight(String uuid) {
        ContentValues values = new ContentValues();
        values.put("IsHighlighted", 0);
        database.update("Achievements", values,
                "UUID = ?", new String[]{uuid});
    }

    /**
     * Returns the new row ID, or -1 in three cases: uuid is null, a row with that UUID already
     * exists (checked first through findByUuid), or the insert throws and the exception is only
     * printed.
     */
    public long insertIfAbsent(String uuid, String publicationDate) {
        if (uuid == null) {
            return -1;
        }
        long result = -1;
        Pinpoint existing = findByUuid(uuid);
        if (existing == null) {
            ContentValues values = new ContentValues();
            values.put("UUID", uuid);
            values.put("PublicationDate", publicationDate);
            values.put("IsHighlighted", 1);
            try {
                result = database.insertOrThrow("Achievements", null, values);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public List<Pinpoint> getAll() {
        List<Pinpoint> list = new ArrayList<>();
        Cursor cursor = database.query("Achievements", new String[]{"*"},
                null, null, null, null, null);
        // On an empty table moveToFirst is false, so the column indexes stay as they were and an
        // empty list is returned.
        if (cursor.moveToFirst()) {
            readColumnIndexes(cursor);
            do {
                Pinpoint item = readItem(cursor);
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

    public Pinpoint findByUuid(String uuid) {
        Pinpoint item = null;
        Cursor cursor = database.query("Achievements", new String[]{"*"},
                "UUID = ?", new String[]{uuid},
                null, null, null, null);
        // Returns null when no row has this UUID.
        if (cursor.moveToFirst()) {
            readColumnIndexes(cursor);
            item = readItem(cursor);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return item;
    }

    private Pinpoint readItem(Cursor cursor) {
        Pinpoint item = null;
        if (cursor != null) {
            item = new Pinpoint();
            item.setUuid(cursor.getString(uuidIndex));
            item.setPublicationDate(cursor.getString(publicationDateIndex));
            item.setIsHighlighted(cursor.getInt(isHighlightedIndex));
        }
        return item;
    }

    private void readColumnIndexes(Cursor cursor) {
        uuidIndex = cursor.getColumnIndex("UUID");
        publicationDateIndex = cursor.getColumnIndex("PublicationDate");
        isHighlightedIndex = cursor.getColumnIndex("IsHighlighted");
    }

}
