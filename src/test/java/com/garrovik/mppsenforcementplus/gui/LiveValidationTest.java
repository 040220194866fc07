/*
 * Runs a T2 stub on port 443 for every test and, in the plate-read tests, an LPR camera stub, then
 * taps Ticket on a stall or plate in a zone opened with statuses. A paid stall or plate must first
 * show the session info with T2's status and times. A stall number with a letter, or an unpaid
 * plate read, must reach the ticket form. A paid plate the backend has no session for must end
 * with the server's error and no progress dialog. A company without ticketing must get a message
 * while the space popup stays open.
 */
package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.Database;
import com.garrovik.mppsenforcementplus.data.ParkingSpacesTable;
import com.garrovik.mppsenforcementplus.utils.Preferences;
import com.garrovik.stubs.backend.BackendServer;
import com.garrovik.stubs.lpr.LprCameraServer;
import com.garrovik.stubs.t2.T2Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** Ticket on a violation validates the session live at T2 before the ticket form. */
public class LiveValidationTest extends AppTestSupport {

    private T2Server t2;
    /**
     * Taken just before the stub starts, so the stub's times, in minutes from its start, can be
     * turned into expected clock times.
     */
    private long t2Start;
    /**
     * Only the plate-read tests create the camera, so tearDown stops it only when it is set.
     */
    private LprCameraServer camera;

    @Before
    public void setUp() throws Exception {
        t2 = new T2Server();
        t2Start = System.currentTimeMillis();
        t2.start(443);
    }

    @After
    public void tearDown() {
        t2.stop();
        if (camera != null)
            camera.stop();
    }

    @Test
    public void paidStallShowsTheSessionInfoWithTheT2Times() throws Exception {
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
        AppTestSupport.openZoneWithStatuses(main.get(), "101");
        AppTestSupport.tapSpace(main.get(), "2").findViewById(R.id.ticket_btn).performClick();
        // Expects a purchase time 20 minutes before the T2 stub's start and an expiry 40 minutes
        // after it.
        assertT2Session(-20, 40);
    }

    @Test
    public void paidPlateShowsTheSessionInfoWithTheT2Times() throws Exception {
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
        AppTestSupport.openZoneWithStatuses(main.get(), "102");
        AppTestSupport.tapSpace(main.get(), "LPR4411").findViewById(R.id.ticket_btn).performClick();
        // Same check for a plate, with purchase 8 minutes before the stub's start and expiry 52
        // after.
        assertT2Session(-8, 52);
    }

    @Test
    public void stallWithALetterInItsNumberGoesToTheTicketForm() {
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
        // The zone's spaces must be stored before a row can be renamed; otherwise the UPDATE below
        // would change nothing.
        AppTestSupport.waitUntil("the spaces of zone 101", () -> !new ParkingSpacesTable(app).getItemsByParkingZoneId(101).isEmpty());
        // Opens the app's own database file directly to rename space 5002 to "2A", then closes it
        // before the zone is opened.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(Database.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE " + ParkingSpacesTable.TABLE_NAME + " SET number = ? WHERE _id = ?", new Object[] {"2A", 5002});
        db.close();
        AppTestSupport.openZoneWithStatuses(main.get(), "101");
        AppTestSupport.tapSpace(main.get(), "2A").findViewById(R.id.ticket_btn).performClick();
        // The test passes once the ticket form's create button appears.
        AppTestSupport.waitForPopup("the ticket form", R.id.create_ticket_btn);
    }

    @Test
    public void unpaidPlateReadOpensTheTicketForm() throws Exception {
        ticketAPlateRead("IL", "ZZ99");
        View form = AppTestSupport.waitForPopup("the ticket form", R.id.create_ticket_btn);
        assertEquals("ZZ99", text(form, R.id.license_number_txtv));
        // No toast means no lookup error was shown on the way to the form.
        assertNull("no lookup error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidPlateReadUnknownToTheServerEndsTheProgress() throws Exception {
        // T2 knows LPR77 as paid; the backend has no session for this read.
        ticketAPlateRead("IL", "LPR77");
        // The toast must equal the stub backend's own error constant, so the server's message is
        // shown as sent.
        AppTestSupport.waitUntil("the server's answer", () -> BackendServer.SESSION_NOT_FOUND_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        // The latest alert dialog, the progress shown during the lookup, must be closed once the
        // answer arrives.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The popup is still open after the error, so it is closed before the test ends.
        shadowOf(app).getLatestPopupWindow().dismiss();
    }

    /** The camera reads the plate in zone 102, and Ticket is tapped on that read. */
    private void ticketAPlateRead(String state, String plate) throws Exception {
        // Port 0 lets the stub take any free port, which is then written into the LPR settings
        // below.
        camera = new LprCameraServer();
        camera.start(0);
        AppTestSupport.addNotificationSound();
        Preferences preferences = new Preferences(app);
        preferences.putBoolean(Preferences.LPR_LISTENER_STATUS, true);
        preferences.putString(Preferences.LPR_IP1, "127");
        preferences.putString(Preferences.LPR_IP2, "0");
        preferences.putString(Preferences.LPR_IP3, "0");
        preferences.putString(Preferences.LPR_IP4, "1");
        preferences.putString(Preferences.LPR_PORT, Integer.toString(camera.getPort()));
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
        AppTestSupport.openZoneWithStatuses(main.get(), "102");
        // The read is sent again until send returns a positive count, since the app's listener may
        // not be connected yet.
        AppTestSupport.waitUntil("the camera's read sent", () -> camera.send("C1", plate, state) > 0);

        // The read shows as a space labelled with state plus plate, e.g. "IL" and "ZZ99" give
        // "ILZZ99".
        AppTestSupport.tapSpace(main.get(), state + plate).findViewById(R.id.ticket_btn).performClick();
    }

    @Test
    public void companyWithoutTicketingIsTold() {
        // For officer2 the test expects the ticketing-disabled message instead of any form.
        main = AppTestSupport.loginToMain(backend, "officer2", "pass2");
        AppTestSupport.openZoneWithStatuses(main.get(), "101");
        AppTestSupport.tapSpace(main.get(), "2").findViewById(R.id.ticket_btn).performClick();
        AppTestSupport.idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ticketing disabled for your company", shadowOf(dialog).getMessage().toString());
        // The message leaves the space popup open, so it is dismissed by hand below.
        assertTrue(ParkingSpacePopup.isActive());
        shadowOf(app).getLatestPopupWindow().dismiss();
    }

    /** The session info shows T2's status and times (minutes from T2's start), not the backend's. */
    private void assertT2Session(int purchaseMin, int expiryMin) throws Exception {
        View info = AppTestSupport.waitForPopup("the session info", R.id.proceed_btn);
        // Status must read the app's "valid" string.
        assertEquals(app.getString(R.string.valid), text(info, R.id.status_txtv));
        assertMinute(t2Start + purchaseMin * 60000L, text(info, R.id.start_time_txtv));
        assertMinute(t2Start + expiryMin * 60000L, text(info, R.id.end_time_txtv));
    }

    private static void assertMinute(long expected, String shown) throws Exception {
        // Shown times are parsed in the US month/day/year, 12-hour form the popup uses.
        long time = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US).parse(shown).getTime();
        // Times are shown only to the minute and t2Start is read around the stub's start, so a
        // 90000 ms (1.5 minute) margin absorbs both. For example, an expected 10:00:40 against a
        // shown 10:00 is 40 seconds apart and passes.
        assertTrue(shown, Math.abs(time - expected) < 90000);
    }
}
