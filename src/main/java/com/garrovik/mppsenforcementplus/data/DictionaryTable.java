/*
 * Reads and rewrites three lookup tables (violation, registration and vehicle body types) that
 * share an _id and a description column, turning rows into DictionaryType objects. A refresh
 * empties the named table and then inserts the new list inside one transaction.
 */
package com.garrovik.mppsenforcementplus.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DictionaryTable extends Database {

    public DictionaryTable(Context context) {
        super(context);
    }

    public static final String VIOLATION_TABLE_NAME = "ViolationTypes";
    public static final String REGISTRATION_TABLE_NAME = "RegistrationTypes";
    public static final String VEHICLE_TABLE_NAME = "VehicleBodyTypes";
    public static final String DESCRIPTION_COLUMN = "description";

    /**
     * The empty column array selects every column. Rows come back ordered by _id, and a table with
     * no rows gives an empty list, not null.
     */
    public List<DictionaryType> getAllItems(String tableName) {

        List<DictionaryType> items = new ArrayList<>();

        String orderBySQL = "_id";
        SQLiteDatabase db = sQLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, new String[]{}, null, null, null, null, orderBySQL);

        DictionaryType type;

        if (cursor.moveToFirst()) {
            do {

                type = new DictionaryType();

                type.id = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
                type.description = cursor.getString(cursor.getColumnIndex(DESCRIPTION_COLUMN));

                items.add(type);
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    /**
     * The open cursor is handed to the caller, who must close it.
     */
    public Cursor getAllItemsCursor(String tableName) {

        String orderBySQL = "_id";
        SQLiteDatabase db = sQLiteHelper.getReadableDatabase();
        return db.query(tableName, new String[]{}, null, null, null, null, orderBySQL);
    }

    /**
     * The clear runs in its own transaction before the inserts. A null or empty list therefore
     * leaves the table empty, and an SQLiteException during the inserts rolls them back over a
     * table that is already empty.
     */
    public void refreshItems(List<DictionaryType> items, String tableName) {

        super.clearTable(tableName);

        if (items != null && !items.isEmpty()) {

            SQLiteDatabase db = sQLiteHelper.getWritableDatabase();

            try {

                db.beginTransaction();

                // One ContentValues is reused and cleared after each row, so no value carries over
                // to the next row.
                ContentValues cv = new ContentValues();

                for (DictionaryType t : items) {

                    cv.put(ID_COLUMN, t.id);
                    cv.put(DESCRIPTION_COLUMN, t.description);

                    db.insert(tableName, null, cv);
                    cv.clear();
                }

                db.setTransactionSuccessful();

            } catch (SQLiteException ex) {
                ex.printStackTrace();
                Log.e("MPay2ParkEnforcement", ex.toString());
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Each table is cleared in a separate transaction.
     */
    public void clearDictionary() {
        super.clearTable(VEHICLE_TABLE_NAME);
        super.clearTable(VIOLATION_TABLE_NAME);
        super.clearTable(REGISTRATION_TABLE_NAME);
    }

    @Override
    protected void refreshItems(List<?> items) {
    }
}
