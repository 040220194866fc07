/*
 * Robolectric tests log into MainActivity against the test backend. They check four things: zone
 * bookmarks in nearest-first order with zones, spaces, sub-zones and dictionaries stored, the
 * connection indicator's color changes, and logout. Private fields of MainActivity and Scheduler
 * are read by reflection to reach the connection checks and the scheduled Updaters. The indicator
 * test pauses the activity and calls the checks by hand, so the number of checks is fixed.
 */
package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.DictionaryTable;
import com.garrovik.mppsenforcementplus.data.ParkingSpacesTable;
import com.garrovik.mppsenforcementplus.data.ParkingZonesTable;
import com.garrovik.mppsenforcementplus.data.SubZone;
import com.garrovik.mppsenforcementplus.data.SubZonesTable;
import com.garrovik.mppsenforcementplus.webservice.InetConnectionIndicator;
import com.garrovik.mppsenforcementplus.webservice.Scheduler;
import com.garrovik.mppsenforcementplus.webservice.Session;
import com.garrovik.mppsenforcementplus.webservice.Updater;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Zones, spaces and dictionaries, connection indicator, logout. */
public class MainScreenTest extends AppTestSupport {

    @Test
    public void zonesOfTheOrganizationShowNearestFirstAndEverythingIsStored() throws Exception {
        // Near Park Avenue.
        AppTestSupport.setLocation(39.8118, -89.6305);

        // The location is set before login, so the bookmarks are ordered by distance from it.
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
        ViewGroup bookmarks = main.get().findViewById(R.id.bookmarks_list);
        AppTestSupport.waitUntil("the bookmarks", () -> bookmarks.getChildCount() > 0);

        // Nearest first for the location set above: 103, then 101, then 102.
        assertEquals(Arrays.asList("103", "101", "102"), bookmarkTexts(bookmarks));
        assertEquals(3, new ParkingZonesTable(app).getAllItems().size());
        // Bookmarks can appear before the spaces and dictionaries are stored, so those counts are
        // waited for rather than asserted at once.
        AppTestSupport.waitUntil("spaces and dictionaries stored",
                () -> new ParkingSpacesTable(app).getItemsByParkingZoneId(101).size() == 6
                        && new DictionaryTable(app).getAllItems(DictionaryTable.VIOLATION_TABLE_NAME).size() == 3
                        && new DictionaryTable(app).getAllItems(DictionaryTable.REGISTRATION_TABLE_NAME).size() == 3
                        && new DictionaryTable(app).getAllItems(DictionaryTable.VEHICLE_TABLE_NAME).size() == 4);
        List<SubZone> subZones = new SubZonesTable(app).getItemsByParentId(101);
        assertEquals(3, subZones.size());
        // The third sub-zone of 101 is stored with zero spaces.
        assertEquals(0, subZones.get(2).parkingSpacesAmount);
        // Zone 201 has no stored spaces.
        assertTrue(new ParkingSpacesTable(app).getItemsByParkingZoneId(201).isEmpty());

        List<Updater> updaters = scheduledUpdaters(main.get());
        // Seven updaters are expected. Each has a positive period and a future that is not done,
        // which means it is still scheduled to run again.
        assertEquals(7, updaters.size());
        for (Updater updater : updaters) {
            assertTrue(updater.getClass().getSimpleName(), updater.periodSchedule > 0);
            assertTrue(updater.getClass().getSimpleName() + " runs again", !updater.scheduleFuture.isDone());
        }
    }

    @Test
    public void connectionIndicatorTurnsYellowGreenAndRed() throws Exception {
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
        View indicator = main.get().findViewById(R.id.connection_indicator_view);
        // Before any check has run, the indicator is red.
        assertEquals(color(R.color.main_connection_red), ((ColorDrawable) indicator.getBackground()).getColor());
        // The checks are run here, one after another, instead of every few seconds.
        main.pause();
        // The checks object is a private field, read by reflection so the test can call run
        // itself.
        Field field = MainActivity.class.getDeclaredField("inetConnectionIndicator");
        field.setAccessible(true);
        InetConnectionIndicator checks = (InetConnectionIndicator) field.get(main.get());

        // One successful check gives yellow and five give green. After the backend stops, five
        // failing checks give red.
        checks.run();
        waitForIndicator(indicator, R.color.main_connection_yellow);
        for (int i = 0; i < 4; i++)
            checks.run();
        waitForIndicator(indicator, R.color.main_connection_green);
        backend.stop();
        for (int i = 0; i < 5; i++)
            checks.run();
        waitForIndicator(indicator, R.color.main_connection_red);
    }

    @Test
    public void menuLogoutReturnsToLoginClearsTheSessionAndStopsTheUpdaters() throws Exception {
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
        List<Updater> updaters = scheduledUpdaters(main.get());

        main.get().findViewById(R.id.menu_btn).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.logout_btn).performClick();
        AppTestSupport.idle();

        // Logout starts LoginActivity next and finishes the main screen.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        // The session token is cleared.
        assertNull(Session.getInstance().token);
        // The updater list was captured before logout, and every updater's future must be done
        // afterwards.
        for (Updater updater : updaters)
            assertTrue(updater.getClass().getSimpleName() + " stopped", updater.scheduleFuture.isDone());
    }

    private void waitForIndicator(final View indicator, final int colorId) {
        AppTestSupport.waitUntil(app.getResources().getResourceEntryName(colorId),
                () -> ((ColorDrawable) indicator.getBackground()).getColor() == color(colorId));
    }

    /**
     * Resolves a color resource to its int, so it can be compared with ColorDrawable.getColor.
     */
    private int color(int colorId) {
        return app.getColor(colorId);
    }

    static List<String> bookmarkTexts(ViewGroup bookmarks) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < bookmarks.getChildCount(); i++)
            texts.add(((TextView) bookmarks.getChildAt(i).findViewById(R.id.bookmark_item_txtv)).getText().toString());
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static List<Updater> scheduledUpdaters(MainActivity main) throws Exception {
        Field schedulerField = MainActivity.class.getDeclaredField("scheduler");
        schedulerField.setAccessible(true);
        Field updatersField = Scheduler.class.getDeclaredField("updaters");
        updatersField.setAccessible(true);
        // The scheduler and its private updater list are reached by reflection. A copy is taken,
        // so the test keeps the same Updater objects even if the scheduler's list changes later.
        return new ArrayList<>((List<Updater>) updatersField.get(schedulerField.get(main)));
    }
}
