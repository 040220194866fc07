/*
 * Stores plate-recognition reads in the LprScanned table, one row per zone, state, plate number
 * and device name. insert first looks up a row with the same four values and reuses its _id, so
 * the replacing insert overwrites that row. fillByItem and fillByCursor convert between LprScanned
 * objects and rows. Lookups return null rather than an empty list when nothing matches, and
 * deleteByPeriod prunes rows by timestamp.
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

public class LprScannedTable extends Database {

    public static final String TABLE_NAME = "LprScanned";
    public static final String ISACK_COLUMN = "is_acknowleged";
    public static final String PARK_ZONE_ID_COLUMN = "parking_zone_id";
    public static final String DEV_NAME_COLUMN = "dev_name";
    public static final String LSTATE_COLUMN = "ls";
    public static final String LNUMBER_COLUMN = "ln";
    public static final String TIMESTAMP_COLUMN = "timestamp";
    public static final String TOKEN_COLUMN = "token";

    public LprScannedTable(Context context) {
        super(context);
    }

    /**
     * A null item returns -1 and changes nothing. Otherwise the result is the id from
     * insertWithOnConflict, which reports a failed write as -1.
     */
    public long insert(LprScanned item) {

        long id = -1;

        if (item != null) {

            List<LprScanned> items = get(item.parkingZoneId, item.ls, item.ln, item.devName);
            checkMoreOne(items);
            // A matching row lends its _id to the item, and the insert replaces that row; with
            // several matches only the lowest _id is used.
            if (items != null && items.size() > 0) {
                id = items.get(0).id;
                item.id = id;
            }

            SQLiteDatabase db = sQLiteHelper.getWritableDatabase();

            try {

                db.beginTransaction();

                ContentValues cv = fillByItem(item);

                // CONFLICT_REPLACE deletes any row that holds the same _id and inserts the new
                // one. A reused id therefore keeps the plate on a single row, with a fresh
                // timestamp, token and acknowledged flag.
                id = db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

                db.setTransactionSuccessful();
                cv.clear();

            } catch (SQLiteException ex) {
                ex.printStackTrace();
                Log.e("MPay2ParkEnforcement", ex.toString());
            } finally {
                db.endTransaction();
            }
        }

        return id;
    }

    /**
     * Returns null for a null item. The boolean goes in through ContentValues, which SQLite stores
     * as 1 or 0.
     */
    private ContentValues fillByItem(LprScanned item) {

        ContentValues cv = null;
        if (item != null) {

            cv = new ContentValues();

            // An id below zero, such as the default -1, leaves _id out so SQLite assigns a new
            // one; any other value targets that row.
            if (item.id >= 0) {
                cv.put(ID_COLUMN, item.id);
            }
            cv.put(PARK_ZONE_ID_COLUMN, item.parkingZoneId);
            cv.put(DEV_NAME_COLUMN, item.devName);
            cv.put(LSTATE_COLUMN, item.ls);
            cv.put(LNUMBER_COLUMN, item.ln);
            cv.put(TIMESTAMP_COLUMN, item.timestamp);
            cv.put(TOKEN_COLUMN, item.token);
            cv.put(ISACK_COLUMN, item.isAcknowledged);
        }

        return cv;
    }

    /**
     * Reads the row the cursor is on. An empty cursor gives null even when an item was passed in;
     * otherwise the passed item is filled in place.
     */
    private LprScanned fillByCursor(Cursor cursor, LprScanned item) {

        if (cursor != null && cursor.getCount() > 0) {

            if (item == null ) {
                item = new LprScanned();
            }

            item.id = cursor.getLong(cursor.getColumnIndex(ID_COLUMN));

            item.parkingZoneId =  cursor.getLong(cursor.getColumnIndex(PARK_ZONE_ID_COLUMN));
            item.devName =  cursor.getString(cursor.getColumnIndex(DEV_NAME_COLUMN));
            item.ls = cursor.getString(cursor.getColumnIndex(LSTATE_COLUMN));
            item.ln = cursor.getString(cursor.getColumnIndex(LNUMBER_COLUMN));
            item.timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP_COLUMN));
            item.token = cursor.getString(cursor.getColumnIndex(TOKEN_COLUMN));
            // Any non-zero stored value counts as acknowledged.
            item.isAcknowledged = cursor.getInt(cursor.getColumnIndex(ISACK_COLUMN)) != 0;
        }
        else {item = null;}

        return item;
    }

    /**
     * Only logs a warning; the duplicate rows stay in the table.
     */
    private void checkMoreOne(List<LprScanned> items) {
        if (items != null && items.size() > 1) {
            Log.w("MPay2ParkEnforcement", getClass().getName() + "->checkMoreOne() items.size() > 1 ");
        }
    }

    @Override
    protected void refreshItems(List<?> items) {
    }

    /**
     * Returns true whenever no SQLiteException occurs, including when no row had that id.
     */
    public boolean delete(long id) {

        boolean result = false;

        SQLiteDatabase db = sQLiteHelper.getWritableDatabase();
        try {

            db.beginTransaction();

            String whereClause = ID_COLUMN + " = ?";
            String[] args = {Long.toString(id)};

            db.delete(TABLE_NAME, whereClause, args);

            db.setTransactionSuccessful();

            result = true;

        } catch (SQLiteException ex) {
            ex.printStackTrace();
            Log.e("MPay2ParkEnforcement", ex.toString());
        } finally {
            db.endTransaction();
        }

        return result;
    }


    /**
     * Removes rows whose timestamp is strictly below period: with period 1000, a row at 999 goes
     * and a row at 1000 stays.
     */
    public boolean deleteByPeriod(long period) {

        boolean result = false;

        SQLiteDatabase db = sQLiteHelper.getWritableDatabase();
        try {

            db.beginTransaction();

            String whereClause = TIMESTAMP_COLUMN + " < ?";
            String[] args = {Long.toString(period)};

            db.delete(TABLE_NAME, whereClause, args);

            db.setTransactionSuccessful();

            result = true;

        } catch (SQLiteException ex) {
            ex.printStackTrace();
            Log.e("MPay2ParkEnforcement", ex.toString());
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * All four values must match exactly. Rows come back ordered by _id, so index 0 holds the
     * lowest id, and no match gives null rather than an empty list.
     */
    public List<LprScanned> get(long parkingLotId, String ls, String ln, String devName) {

        List<LprScanned> items = null;

        SQLiteDatabase db = sQLiteHelper.getReadableDatabase();

        String orderBy = ID_COLUMN;
        String where = PARK_ZONE_ID_COLUMN + " = ?" + " " + "AND" + " " + LSTATE_COLUMN + " = ?" + " " + "AND" + " " + LNUMBER_COLUMN + " = ?" + " " + "AND" + " " + DEV_NAME_COLUMN + " = ?";
        String[] args = {Long.toString(parkingLotId), ls, ln, devName};

        Cursor cursor = db.query(TABLE_NAME, new String[]{}, where, args, null, null, orderBy);

        if (cursor.moveToFirst()) {

            items = new ArrayList<>();

            LprScanned item ;

            do {
                item  = fillByCursor(cursor, null);
                items.add(item);
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    /**
     * Returns null when no row has that id.
     */
    public LprScanned getById(long id) {

        LprScanned item = null;

        SQLiteDatabase db = sQLiteHelper.getReadableDatabase();

        String orderBy = ID_COLUMN;
        String where = ID_COLUMN + " = ?";
        String[] args = {Long.toString(id)};

        Cursor cursor = db.query(TABLE_NAME, new String[]{}, where, args, null, null, orderBy);

        if (cursor.moveToFirst()) {

            item = fillByCursor(cursor, null);

        }

        cursor.close();

        return item;
    }

    /**
     * Rewrites every column of the row whose _id equals item.id. The item must not be null,
     * because item.id is read for the where clause.
     */
    public void update(LprScanned item){
        SQLiteDatabase db = sQLiteHelper.getReadableDatabase();
        db.update(TABLE_NAME, fillByItem(item), ID_COLUMN + " = ?" ,new String[]{ Long.toString(item.id)});
    }

    /**
     * Returns every row of one zone, ordered by _id, or null when the zone has none.
     */
    public List<LprScanned> get(int parkingLotId) {

        List<LprScanned> items = null;

        SQLiteDatabase db = sQLiteHelper.getReadableDatabase();

        String orderBy = ID_COLUMN;
        String where = PARK_ZONE_ID_COLUMN + " = ?";
        String[] args = {Long.toString(parkingLotId)};

        Cursor cursor = db.query(TABLE_NAME, new String[]{}, where, args, null, null, orderBy);

        if (cursor.moveToFirst()) {

            items = new ArrayList<>();

            LprScanned item ;

            do {
                item  = fillByCursor(cursor, null);
                items.add(item);
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }
}
