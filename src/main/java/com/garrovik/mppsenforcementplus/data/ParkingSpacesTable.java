/*
 * SQLite table of parking spaces, each row holding an id, a number, a subzone and the zone it
 * belongs to. getItemsByParkingZoneId reads one zone's rows into objects keyed by id, which
 * ParkingSpaceController uses to decide whether a zone has stored spaces. refreshItems replaces
 * the whole table with a new list inside one transaction, and clear empties it.
 */
package com.garrovik.mppsenforcementplus.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParkingSpacesTable extends Database {
    public static final String TABLE_NAME = "ParkingSpaces";
    public static final String PARKING_ZONE_ID_COLUMN = "parking_zone_id";
    public static final String NUMBER_COLUMN = "number";
    public static final String SUBZONE_ID_COLUMN = "sub_zone_id";
    public ParkingSpacesTable(Context context) {
        super(context);
    }

    /**
     * An empty column array selects all columns. Rows come back sorted by number, but the HashMap
     * drops that order. Returns an empty map when the zone has no rows.
     */
    public Map<Integer,ParkingSpace> getItemsByParkingZoneId(int parkingZoneId) {
        Map<Integer,ParkingSpace> items = new HashMap<>();

        SQLiteDatabase db = sQLiteHelper.getReadableDatabase();
        Cursor c = db.query(
                TABLE_NAME,
                new String[0],
                PARKING_ZONE_ID_COLUMN+" = ?",
                new String[] {Integer.toString(parkingZoneId)},
                null,
                null,
                NUMBER_COLUMN
        );

        // moveToFirst is false for an empty result, which skips the loop.
        if(c.moveToFirst()) {
            do {
                ParkingSpace item = new ParkingSpace();
                item.id = c.getInt(c.getColumnIndex("_id"));
                item.number = c.getString(c.getColumnIndex(NUMBER_COLUMN));
                item.subzoneId = c.getInt(c.getColumnIndex(SUBZONE_ID_COLUMN));
                item.parkingZoneId = c.getInt(c.getColumnIndex(PARKING_ZONE_ID_COLUMN));
                items.put(item.id, item);
            } while(c.moveToNext());
        }

        c.close();
        return items;
    }

    @Override
    public void refreshItems(List<?> itemsList) {
        if(itemsList != null && !itemsList.isEmpty()) {
            clearTable(TABLE_NAME);

            SQLiteDatabase db = sQLiteHelper.getWritableDatabase();
            try {
                db.beginTransaction();
                // One ContentValues instance is reused and cleared after each row.
                ContentValues values = new ContentValues();
                for(Object item : itemsList) {
                    ParkingSpace parkingSpace = ((ParkingSpace)item);

                    values.put("_id", parkingSpace.id);
                    values.put(NUMBER_COLUMN, parkingSpace.number);
                    values.put(SUBZONE_ID_COLUMN, parkingSpace.subzoneId);
                    values.put(PARKING_ZONE_ID_COLUMN, parkingSpace.parkingZoneId);
                    // SQLiteDatabase.insert returns -1 on a failed row, such as a repeated _id,
                    // instead of throwing, so such rows are skipped.
                    db.insert(TABLE_NAME, null, values);
                    values.clear();
                }
                db.setTransactionSuccessful();
            }
            catch (SQLiteException e) {
                e.printStackTrace();
                Log.e("MPay2ParkEnforcement", e.toString());
            }
            finally {
                db.endTransaction();
            }
        }
    }

    public void clear() {
        this.clearTable(TABLE_NAME);
    }
}
