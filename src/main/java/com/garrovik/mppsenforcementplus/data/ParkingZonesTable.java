/*
 * Stores and reads parking zone records in the ParkingZones table through the sQLiteHelper
 * inherited from Database. The list-returning reads walk their cursor from moveToFirst and hand
 * each row to fillItemByCursor, which copies the twelve columns into a ParkingZone. The
 * client-scoped variants filter on client_id and sort by zone number, while the others sort by
 * _id. refreshItems replaces the whole table with a new list inside one transaction. SQLiteHelper
 * builds the table from the column name constants declared here.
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

public class ParkingZonesTable extends Database {

    /**
     * Column names shared with the CREATE TABLE statement in SQLiteHelper; renaming one changes
     * the schema only for newly created databases, since an existing table keeps its old column
     * until onUpgrade recreates it.
     */
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN =  "longitude";
    public static final String ADDRESS_COLUMN = "address";
    public static final String CITY_COLUMN = "city";
    public static final String STATE_COLUMN =  "state";
    public static final String ZIPCODE_COLUMN = "zipcode";
    public static final String COUNTRY_COLUMN = "country";
    public static final String NAME_COLUMN = "name";
    public static final String NUMBER_COLUMN = "number";
    public static final String TABLE_NAME = "ParkingZones";
    public static final String CLIENT_ID_COLUMN = "client_id";
    public static final String SOON_EXPIRE_COLUMN= "soon_expire_time";

    public ParkingZonesTable(Context context) {
        super(context);
    }

    /**
     * Returns an open cursor over every zone in _id order; the empty column array makes the query
     * return all columns, and the caller must close the cursor.
     */
    public Cursor getAllItemsCursor() {
        return sQLiteHelper.getReadableDatabase().query(TABLE_NAME, new String[]{}, null, null, null,
                null, BaseColumns._ID);
    }

    /**
     * Same as above but limited to one client, with the id bound as text to the ? placeholder and
     * rows ordered by the number column; that column is TEXT, so "10" sorts before "9".
     */
    public Cursor getAllItemsCursor(int clientId) {
        return sQLiteHelper.getReadableDatabase().query(TABLE_NAME, new String[]{}, CLIENT_ID_COLUMN + " = ?",
                new String[]{Integer.toString(clientId)}, null,
                null, NUMBER_COLUMN);
    }

    public List<ParkingZone> getAllItems() {
        List<ParkingZone> result = new ArrayList<ParkingZone>();
        Cursor cursor = sQLiteHelper.getReadableDatabase().query(TABLE_NAME, new String[]{}, null, null, null,
                null, BaseColumns._ID);

        // moveToFirst is false on an empty result, so the do-while never reads a row and an empty
        // list is returned.
        if (cursor.moveToFirst()) {
            do {
                ParkingZone item = new ParkingZone();
                item = fillItemByCursor(cursor, item);
                result.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    public List<ParkingZone> getAllItems(int clientId) {
        List<ParkingZone> result = new ArrayList<ParkingZone>();
        Cursor cursor = sQLiteHelper.getReadableDatabase().query(TABLE_NAME, new String[]{}, CLIENT_ID_COLUMN + " = ?",
                new String[]{Integer.toString(clientId)}, null,
                null, NUMBER_COLUMN);

        if (cursor.moveToFirst()) {
            do {
                ParkingZone item = new ParkingZone();
                item = fillItemByCursor(cursor, item);
                result.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    /**
     * Looks up one zone by primary key and returns null when no row has that _id; the key is
     * unique, so at most one row is read.
     */
    public ParkingZone getById(long parkingZoneId) {
        ParkingZone result = null;

        Cursor cursor = sQLiteHelper.getReadableDatabase().query(TABLE_NAME, new String[]{}, BaseColumns._ID + " = ?",
                new String[]{Long.toString(parkingZoneId)}, null, null, NAME_COLUMN);

        if (cursor.moveToFirst()) {
            result = new ParkingZone();
            result = fillItemByCursor(cursor, result);
        }

        cursor.close();

        return result;
    }

    /**
     * Finds zones whose number, name, address, city or zipcode contains param; with param "12" the
     * pattern is "%12%", matching a number such as "A120". SQLite LIKE ignores ASCII case, a % or
     * _ inside param acts as a wildcard, and a null param becomes the text "null".
     */
    public List<ParkingZone> search(String param) {
        List<ParkingZone> result = new ArrayList<ParkingZone>();
        // The search text is bound as an argument, not concatenated into the SQL
        String pattern = "%" + param + "%";
        Cursor cursor = sQLiteHelper.getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME +
                " WHERE " + NUMBER_COLUMN + " LIKE ?" +
                " OR " + NAME_COLUMN + " LIKE ?" +
                " OR " + ADDRESS_COLUMN + " LIKE ?" +
                " OR " + CITY_COLUMN + " LIKE ?" +
                " OR " + ZIPCODE_COLUMN + " LIKE ?" +
                " order by " + NUMBER_COLUMN,
                new String[]{pattern, pattern, pattern, pattern, pattern});

        if (cursor.moveToFirst()) {
            do {
                ParkingZone item = new ParkingZone();
                item = fillItemByCursor(cursor, item);
                result.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    /**
     * clientId is written into the SQL text, and the same pattern is bound to each of the five ?
     * marks in order. The parentheses keep the OR group inside the client filter: without them AND
     * binds tighter, so rows of any client matching name, address, city or zipcode would be
     * returned.
     */
    public List<ParkingZone> search(String param, int clientId) {
        List<ParkingZone> result = new ArrayList<ParkingZone>();
        // The search text is bound as an argument, not concatenated into the SQL
        String pattern = "%" + param + "%";
        Cursor cursor = sQLiteHelper.getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME +
                " WHERE " + CLIENT_ID_COLUMN + " = " + Integer.toString(clientId) +
                " AND ( " + NUMBER_COLUMN + " LIKE ?" +
                " OR " + NAME_COLUMN + " LIKE ?" +
                " OR " + ADDRESS_COLUMN + " LIKE ?" +
                " OR " + CITY_COLUMN + " LIKE ?" +
                " OR " + ZIPCODE_COLUMN + " LIKE ?)" +
                " order by " + NUMBER_COLUMN,
                new String[]{pattern, pattern, pattern, pattern, pattern});

        if (cursor.moveToFirst()) {
            do {
                ParkingZone item = new ParkingZone();
                item = fillItemByCursor(cursor, item);
                result.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    /**
     * Copies one cursor row into parkingZone, creating one when it is null; columns are found by
     * name, so any query returning all table columns works, and ids and client ids are read as
     * 32-bit ints.
     */
    private ParkingZone fillItemByCursor(Cursor cursor, ParkingZone parkingZone) {
        if (parkingZone == null) {
            parkingZone = new ParkingZone();
        }

        parkingZone.id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        parkingZone.number = cursor.getString(cursor.getColumnIndex(NUMBER_COLUMN));
        parkingZone.clientId = cursor.getInt(cursor.getColumnIndex(CLIENT_ID_COLUMN));
        parkingZone.latitude = cursor.getDouble(cursor.getColumnIndex(LATITUDE_COLUMN));
        parkingZone.longitude = cursor.getDouble(cursor.getColumnIndex(LONGITUDE_COLUMN));
        parkingZone.address = cursor.getString(cursor.getColumnIndex(ADDRESS_COLUMN));
        parkingZone.city = cursor.getString(cursor.getColumnIndex(CITY_COLUMN));
        parkingZone.state = cursor.getString(cursor.getColumnIndex(STATE_COLUMN));
        parkingZone.zipcode = cursor.getString(cursor.getColumnIndex(ZIPCODE_COLUMN));
        parkingZone.country = cursor.getString(cursor.getColumnIndex(COUNTRY_COLUMN));
        parkingZone.name = cursor.getString(cursor.getColumnIndex(NAME_COLUMN));
        parkingZone.soonExpireTime = cursor.getInt(cursor.getColumnIndex(SOON_EXPIRE_COLUMN));

        return parkingZone;
    }

    /**
     * Replaces the table contents with list, whose elements must be ParkingZone objects; a null or
     * empty list returns before anything is cleared, so the old rows stay.
     */
    @Override
    public void refreshItems(List<?> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        // Old rows go first so that the inserts below, which reuse each item's id as _id, do not
        // collide with previous rows.
        clearTable(TABLE_NAME);

        SQLiteDatabase db = sQLiteHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            // One ContentValues is reused, filled with every column for each item and emptied
            // after that item's insert.
            ContentValues insertValues = new ContentValues();

            for (ParkingZone item : (List<ParkingZone>)list) {
                insertValues.put(BaseColumns._ID, item.id);
                insertValues.put(NUMBER_COLUMN, item.number);
                insertValues.put(CLIENT_ID_COLUMN, item.clientId);
                insertValues.put(LATITUDE_COLUMN, item.latitude);
                insertValues.put(LONGITUDE_COLUMN, item.longitude);
                insertValues.put(ADDRESS_COLUMN, item.address);
                insertValues.put(CITY_COLUMN, item.city);
                insertValues.put(STATE_COLUMN, item.state);
                insertValues.put(ZIPCODE_COLUMN, item.zipcode);
                insertValues.put(COUNTRY_COLUMN, item.country);
                insertValues.put(NAME_COLUMN, item.name);
                insertValues.put(SOON_EXPIRE_COLUMN, item.soonExpireTime);

                // insert reports a failed row, such as a duplicate _id within list, by returning
                // -1 rather than throwing, so the loop goes on.
                db.insert(TABLE_NAME, null, insertValues);

                insertValues.clear();
            }
            // Reached only when the loop finishes; endTransaction in finally then commits, while a
            // thrown exception skips this line and the inserts are rolled back.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // The exception is logged and not rethrown, so the caller cannot tell a failed refresh
            // from a successful one.
            e.printStackTrace();
            Log.e("MPay2ParkEnforcement", e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties the table without inserting anything, unlike refreshItems, which ignores an empty
     * list.
     */
    public void clear() {
        clearTable(TABLE_NAME);
    }
}
