/*
 * Defines the local SQLite schema for SQLiteOpenHelper: onCreate issues one CREATE TABLE IF NOT
 * EXISTS statement for each of seven tables, and onUpgrade drops those same seven and calls
 * onCreate to rebuild them empty. The zone and sub zone tables take their table and column names
 * from the ParkingZonesTable and SubZonesTable constants, while the other five spell theirs out
 * inline. SQLiteOpenHelper picks which callback runs by comparing the stored schema version with
 * the version passed to the constructor.
 */
package com.garrovik.mppsenforcementplus.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Overrides SQLiteOpenHelper methods for tables creation and changes
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * name is the database file and version the schema version; raising version makes
     * SQLiteOpenHelper call onUpgrade on the next open, which removes all stored rows.
     */
    public SQLiteHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs when the database has no schema yet, and again from onUpgrade after the drops; IF NOT
     * EXISTS makes each statement do nothing for a table that is already present.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d("DEBUG", "SQLiteHelper->onCreate: called");


        /**
         * Parking zones table (ParkingZones)
         */
        // Creates ParkingZones table
        String CREATE_PARKING_ZONES_STRING = "CREATE TABLE IF NOT EXISTS " +
                ParkingZonesTable.TABLE_NAME + " (" + BaseColumns._ID +
                " INTEGER primary key NOT NULL, " +
                ParkingZonesTable.NUMBER_COLUMN + " TEXT, " +
                ParkingZonesTable.CLIENT_ID_COLUMN + " INTEGER, " +
                ParkingZonesTable.LATITUDE_COLUMN + " DOUBLE, " +
                ParkingZonesTable.LONGITUDE_COLUMN + " DOUBLE, " +
                ParkingZonesTable.ADDRESS_COLUMN + " TEXT, " +
                ParkingZonesTable.CITY_COLUMN + " TEXT, " +
                ParkingZonesTable.STATE_COLUMN + " TEXT, " +
                ParkingZonesTable.NAME_COLUMN + " TEXT, " +
                ParkingZonesTable.SOON_EXPIRE_COLUMN + " INTEGER, " +
                ParkingZonesTable.ZIPCODE_COLUMN + " TEXT, " +
                ParkingZonesTable.COUNTRY_COLUMN + " TEXT);";

        // Declaring _id as INTEGER primary key makes it the rowid, so the ids that
        // ParkingZonesTable.refreshItems inserts become the row keys; the DOUBLE coordinates get
        // SQLite REAL affinity.
        sqLiteDatabase.execSQL(CREATE_PARKING_ZONES_STRING);
        /**
         * SubZones table (SubZones)
         */
        // Creates SubZones table
        String CREATE_SUBZONES_STRING = "CREATE TABLE IF NOT EXISTS " +
                SubZonesTable.TABLE_NAME + " (" + BaseColumns._ID +
                " INTEGER primary key NOT NULL, " +
                SubZonesTable.NAME_COLUMN + " TEXT, " +
                SubZonesTable.SPACES_AMOUNT_COLUMN + " INTEGER, " +
                SubZonesTable.PARKING_ZONE_ID_COLUMN +
                " BIGINT NOT NULL);";

        // BIGINT takes SQLite INTEGER affinity, and the NOT NULL on parking_zone_id makes any
        // insert lacking that value fail.
        sqLiteDatabase.execSQL(CREATE_SUBZONES_STRING);


        /**
         * Parking Spaces table (ParkingSpaces)
         */
        // Creates ParkingSpaces table
        String CREATE_PARKING_SPACES_STRING = "CREATE TABLE IF NOT EXISTS " +
                "ParkingSpaces" + " (" + BaseColumns._ID +
                " INTEGER primary key NOT NULL, " +
                "number" + " TEXT, " +
                "parking_zone_id" +
                " BIGINT NOT NULL, " +
                "sub_zone_id" +
                " BIGINT NOT NULL);";

        // Links each space to both a zone and a sub zone through two NOT NULL ids; the table and
        // column names are literals, so they must be kept in step with the matching drop in
        // onUpgrade.
        sqLiteDatabase.execSQL(CREATE_PARKING_SPACES_STRING);

        /**
         * Vehicle body types table (VehicleBodyTypes)
         */
        // Creates VehicleBodyTypes table
        String CREATE_VEHICLE_BODY_TYPES_STRING = "CREATE TABLE IF NOT EXISTS " +
                "VehicleBodyTypes" + " (" + BaseColumns._ID +
                " INTEGER primary key NOT NULL, " +
                "description" + " TEXT);";

        // The three lookup tables share the same shape: an integer id and a description text.
        sqLiteDatabase.execSQL(CREATE_VEHICLE_BODY_TYPES_STRING);

        /**
         * Violation types table (ViolationTypes)
         */
        // Creates ViolationTypes table
        String CREATE_VIOLATION_TYPES_STRING = "CREATE TABLE IF NOT EXISTS " +
                "ViolationTypes" + " (" + BaseColumns._ID +
                " INTEGER primary key NOT NULL, " +
                "description" + " TEXT);";

        sqLiteDatabase.execSQL(CREATE_VIOLATION_TYPES_STRING);

        /**
         * Registration types table (RegistrationTypes)
         */
        // Creates RegistrationTypes table
        String CREATE_REGISTRATION_TYPES_STRING = "CREATE TABLE IF NOT EXISTS " +
                "RegistrationTypes" + " (" + BaseColumns._ID +
                " INTEGER primary key NOT NULL, " +
                "description" + " TEXT);";

        sqLiteDatabase.execSQL(CREATE_REGISTRATION_TYPES_STRING);

        /**
         * Lpr scanned (LprScanned) table (LprScanned)
         */
        // Creates LprScanned table
        String CREATE_LPR_SCANNED_STRING = "CREATE TABLE IF NOT EXISTS " +
                "LprScanned" + " (" + BaseColumns._ID +
                " INTEGER primary key AUTOINCREMENT, " +
                "parking_zone_id" + " BIGINT NOT NULL, " +
                "dev_name" + " TEXT, " +
                "ls" + " TEXT, " +
                "ln" + " TEXT, " +
                "timestamp" + " BIGINT, " +
                "token" + " TEXT, " +
                "is_acknowleged" + " INTEGER);";

        // Unlike the other tables, LprScanned uses AUTOINCREMENT, so SQLite assigns ids when none
        // is given and never reuses the id of a deleted row; is_acknowleged keeps that spelling in
        // the SQL.
        sqLiteDatabase.execSQL(CREATE_LPR_SCANNED_STRING);


    }

    /**
     * Every table is dropped and rebuilt, so all rows are lost rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
                          int newVersion) {

        if (newVersion > oldVersion) {
            Log.d("DEBUG", "SQLiteHelper->onUpgrade: called");

            // Each drop uses IF EXISTS, so an upgrade still succeeds when a table was never
            // created.
            String DROP_TABLE = "drop table if exists ";

            // Drops ParkingZones table
            sqLiteDatabase.execSQL(DROP_TABLE + ParkingZonesTable.TABLE_NAME);

            // Drops SubZones table
            sqLiteDatabase.execSQL(DROP_TABLE + SubZonesTable.TABLE_NAME);

            // Drops ParkingSpaces table
            sqLiteDatabase.execSQL(DROP_TABLE + "ParkingSpaces");

            // Drops VehicleBodyTypes table
            sqLiteDatabase.execSQL(DROP_TABLE + "VehicleBodyTypes");

            // Drops ViolationTypes table
            sqLiteDatabase.execSQL(DROP_TABLE + "ViolationTypes");

            // Drops RegistrationTypes table
            sqLiteDatabase.execSQL(DROP_TABLE + "RegistrationTypes");

            // Drops LprScanned table
            sqLiteDatabase.execSQL(DROP_TABLE + "LprScanned");


            // Rebuilding through onCreate keeps a single schema definition; a table added to
            // onCreate also needs a drop above, or IF NOT EXISTS would let it survive upgrades
            // with its old columns.
            onCreate(sqLiteDatabase);

        }

    }

}
