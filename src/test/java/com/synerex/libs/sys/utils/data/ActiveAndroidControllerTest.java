/*
 * Checks that ActiveAndroidController.setDatabaseName opens a database file with the given name
 * even while another is open, and that dispose closes it, as seen through ActiveAndroid's Cache.
 */
package com.synerex.libs.sys.utils.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.activeandroid.Cache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActiveAndroidControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Closes any database a test left open, so the next test starts with an uninitialised
        // Cache.
        ActiveAndroidController.dispose();
    }

    @Test
    public void namedDatabaseIsOpenedInPlaceOfTheOpenOne() {
        assertTrue(ActiveAndroidController.setDatabaseName("first.db", context));
        // The file exists on disk only once the database has been opened.
        assertTrue(context.getDatabasePath("first.db").exists());

        assertTrue(ActiveAndroidController.setDatabaseName("second.db", context));
        assertTrue(context.getDatabasePath("second.db").exists());
        assertTrue(Cache.isInitialized());
    }

    @Test
    public void disposeClosesTheDatabase() {
        ActiveAndroidController.setDatabaseName("first.db", context);

        ActiveAndroidController.dispose();

        assertFalse(Cache.isInitialized());
    }
}
