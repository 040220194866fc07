// Stand-in for ActiveAndroid's com.activeandroid.Configuration (ActiveAndroid is not served by any
// registry): the context and database name that ActiveAndroid.initialize opens.
package com.activeandroid;

import android.content.Context;

public class Configuration {

	final Context context;
	final String databaseName;

	private Configuration(Context context, String databaseName) {
		this.context = context;
		this.databaseName = databaseName;
	}

	public static class Builder {

		private final Context context;
		private String databaseName;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setDatabaseName(String databaseName) {
			this.databaseName = databaseName;
			return this;
		}

		public Configuration create() {
			return new Configuration(context, databaseName);
		}
	}
}
