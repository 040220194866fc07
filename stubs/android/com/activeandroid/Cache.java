// Stand-in for ActiveAndroid's com.activeandroid.Cache (ActiveAndroid is not served by any
// registry): holds the database that ActiveAndroid.initialize opened until dispose closes it.
package com.activeandroid;

import android.database.sqlite.SQLiteOpenHelper;

public class Cache {

	private static SQLiteOpenHelper helper;

	static synchronized void open(SQLiteOpenHelper openHelper) {
		helper = openHelper;
		helper.getWritableDatabase();
	}

	static synchronized void close() {
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}

	public static synchronized boolean isInitialized() {
		return helper != null;
	}
}
