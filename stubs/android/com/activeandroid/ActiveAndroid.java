// Stand-in for ActiveAndroid's com.activeandroid.ActiveAndroid (ActiveAndroid is not served by any
// registry): initialize opens (creating it if needed) the SQLite database named by the
// configuration through SQLiteOpenHelper; dispose closes it.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ActiveAndroid {

	private static final int DATABASE_VERSION = 1;

	public static synchronized void initialize(Configuration configuration) {
		if (Cache.isInitialized()) {
			return;
		}
		Cache.open(new SQLiteOpenHelper(configuration.context, configuration.databaseName, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		});
	}

	public static synchronized void dispose() {
		Cache.close();
	}
}
