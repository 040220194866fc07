/*
 * Reads and replaces sub zone rows in the SubZones table through the sQLiteHelper inherited from
 * Database. Lookups by parent zone return either a raw cursor or a list of SubZone objects, each
 * ordered by _id, and getById returns one SubZone or null. The list and single-item paths copy the
 * four columns by name. refreshItems wipes the table and inserts a new list in one transaction.
 * SQLiteHelper builds the table from the column constants declared here.
 */
package com.garrovik.mppsenforcementplus.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for getting any data from SubZones table
 */
public class SubZonesTable extends Database {
    public static final String NAME_COLUMN = "name";
    public static final String SPACES_AMOUNT_COLUMN = "parking_spaces_amount";
    public static final String PARKING_ZONE_ID_COLUMN = "parking_zone_id";
    public static final String TABLE_NAME = "SubZones";

    public SubZonesTable(Context context) {
        super(context);
    }

    /**
     * Returns an open cursor over all columns of one parking zone's sub zones, ordered by _id, and
     * the caller must close it; it takes an int where getItemsByParentId takes a long, but both
     * bind the id as its decimal text.
     */
    public Cursor getItemsCursorByParentId(int parkingZoneId) {
        return sQLiteHelper.getReadableDatabase().query(TABLE_NAME, new String[]{},
                PARKING_ZONE_ID_COLUMN + " = ?",
                new String[]{Integer.toString(parkingZoneId)},
                null, null, BaseColumns._ID);
    }

    public List<SubZone> getItemsByParentId(long parkingZoneId) {
        List<SubZone> result = new ArrayList<SubZone>();
        Cursor cursor = sQLiteHelper.getReadableDatabase().query(TABLE_NAME, new String[]{},
                PARKING_ZONE_ID_COLUMN + " = ?",
                new String[]{Long.toString(parkingZoneId)},
                null, null, BaseColumns._ID);

        // An empty result leaves the list empty; the loop body repeats the mapping in
        // fillItemByCursor, so a new column has to be added in both places.
        if (cursor.moveToFirst()) {
            do {
                SubZone item = new SubZone();
                item.id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                item.name = cursor.getString(cursor.getColumnIndex(NAME_COLUMN));
                item.parkingSpacesAmount = cursor.getInt(cursor.getColumnIndex(SPACES_AMOUNT_COLUMN));
                item.parkingZoneId = cursor.getInt(cursor.getColumnIndex(PARKING_ZONE_ID_COLUMN));
                result.add(item);
            }
            while(cursor.moveToNext());
        }


        cursor.close();
        return result;
    }

    /**
     * A null or empty list changes nothing; otherwise the table is cleared and each SubZone is
     * inserted with its own id as _id, the cast requiring every element to be a SubZone.
     */
    @Override
    public void refreshItems(List<?> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        clearTable(TABLE_NAME);

        SQLiteDatabase db = sQLiteHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            ContentValues insertValues = new ContentValues();

            for(SubZone item : (List<SubZone>)list) {
                insertValues.put(BaseColumns._ID, item.id);
                insertValues.put(NAME_COLUMN, item.name);
                insertValues.put(SPACES_AMOUNT_COLUMN, item.parkingSpacesAmount);
                insertValues.put(PARKING_ZONE_ID_COLUMN, item.parkingZoneId);

                db.insert(TABLE_NAME, null, insertValues);

                insertValues.clear();
            }
            // The commit happens only if every insert ran; a SQLiteException is logged and
            // swallowed, and endTransaction then rolls the inserts back.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e("MPay2ParkEnforcement", e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the sub zone with that _id, or null when there is none; the ordering by name has no
     * effect on a result of at most one row.
     */
    public SubZone getById(long itemId) {
        SubZone result = null;

        Cursor cursor = sQLiteHelper.getReadableDatabase().query(TABLE_NAME, new String[]{},
                BaseColumns._ID + " = ?",
                new String[]{Long.toString(itemId)},
                null, null, NAME_COLUMN);

        if (cursor.moveToFirst()) {
            result = new SubZone();
            result = fillItemByCursor(cursor, result);
        }

        cursor.close();

        return result;
    }

    private SubZone fillItemByCursor(Cursor cursor, SubZone item) {
        if (item == null) {
            item = new SubZone();
        }

        item.id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        item.name = cursor.getString(cursor.getColumnIndex(NAME_COLUMN));
        item.parkingSpacesAmount = cursor.getInt(cursor.getColumnIndex(SPACES_AMOUNT_COLUMN));
        item.parkingZoneId = cursor.getInt(cursor.getColumnIndex(PARKING_ZONE_ID_COLUMN));

        return item;
    }

    /**
     * Empties the table, which refreshItems never does for an empty list.
     */
    public void clear() {
        clearTable(TABLE_NAME);
    }
}
