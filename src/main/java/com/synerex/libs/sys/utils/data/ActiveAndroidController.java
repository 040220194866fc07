package com.synerex.libs.sys.utils.data;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;

/**
 * Controller for ActiveAndroid.
 */
public class ActiveAndroidController {


    /**
     * set database name, reinitializing ActiveAndroid
     *
     * @param name
     * @param context
     * @return false if context is null
     */
    public static boolean setDatabaseName(String name, Context context) {

        if (Cache.isInitialized()) {
            ActiveAndroid.dispose();
        }

        boolean result = false;
        if (context != null) {

            Configuration.Builder builder = new Configuration.Builder(context);
            builder.setDatabaseName(name);
            Configuration configuration = builder.create();
            ActiveAndroid.initialize(configuration);

            result = true;
        }

        return result;
    }

    /**
     * Close database and clear cache
     */
    public static void dispose() {
        if (Cache.isInitialized()) {
            ActiveAndroid.dispose();
        }
    }


}
