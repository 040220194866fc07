/*
 * Robolectric tests of the ticket form, run with native graphics so the expiry wheels actually
 * draw. The first test opens the form for a single violated space, with a stub T2 server, a fixed
 * location and a camera app in place. It fills every field and checks each value the backend
 * received. The second test opens batch mode over the zone's two open violations, pages between
 * them, and tickets them one after another. It also checks which form values carry over. Shared
 * helpers pick the expiry by dragging the month and year wheels, and wait until the session info
 * has arrived.
 */
package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget.WheelView;
import com.garrovik.stubs.backend.BackendData;
import com.garrovik.stubs.t2.T2Server;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Map;

/** The ticket form, for one violation and in batch mode over all open violations. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketFormTest extends AppTestSupport {

    /**
     * Only the first test starts a T2 server; tearDown stops it when it was started, so its port
     * is free for the next test.
     */
    private T2Server t2;

    @After
    public void tearDown() {
        if (t2 != null)
            t2.stop();
    }

    @Test
    public void violationTicketSendsEveryFieldOfTheForm() throws Exception {
        t2 = new T2Server();
        t2.start(443);
        AppTestSupport.setLocation(39.799, -89.644);
        AppTestSupport.addCameraApp();

        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
        AppTestSupport.openZoneWithStatuses(main.get(), "101");
        // Space 5 is violated and its stall is unpaid at T2, so the validation leads to the form.
        AppTestSupport.tapSpace(main.get(), "5").findViewById(R.id.ticket_btn).performClick();
        View form = AppTestSupport.waitForPopup("the ticket form", R.id.create_ticket_btn);
        // The create button turns clickable and the start time leaves N/A only after the session
        // answer has arrived.
        AppTestSupport.waitUntil("the session info", () -> form.findViewById(R.id.create_ticket_btn).isClickable()
                && !"N/A".equals(text(form, R.id.start_time_txtv)));
        assertEquals("9DEF321", text(form, R.id.license_number_txtv));
        assertEquals("WI", ((Spinner) form.findViewById(R.id.license_state_spin)).getSelectedItem());

        ((Spinner) form.findViewById(R.id.violation_type_spin)).setSelection(1);
        ((Spinner) form.findViewById(R.id.registration_type_spin)).setSelection(2);
        ((Spinner) form.findViewById(R.id.body_type_spin)).setSelection(3);
        // Two items forward on the month wheel gives index 2, March, and three items on the year
        // wheel gives three years ahead.
        pickExpiry(form, 2, 3);
        int year = Calendar.getInstance().get(Calendar.YEAR) + 3;
        assertEquals("March " + year, text(form, R.id.expiry_date_txtv));
        type(form, R.id.make_spin, "Ford");
        type(form, R.id.model_spin, "Focus");
        type(form, R.id.color_spin, "Blue");
        type(form, R.id.license_color_spin, "White");
        type(form, R.id.meter_txtv, "M-17");
        type(form, R.id.comments_txtv, "Front wheel on the line");
        AppTestSupport.takePhoto(main.get(), form.findViewById(R.id.add_photo_btn1), 64);
        AppTestSupport.takePhoto(main.get(), form.findViewById(R.id.add_photo_btn2), 64);
        form.findViewById(R.id.use_current_coordinates_chk).performClick();

        form.findViewById(R.id.create_ticket_btn).performClick();
        View confirmation = AppTestSupport.waitForPopup("the confirmation", R.id.print_ticket_btn);
        assertEquals("700001", text(confirmation, R.id.ticket_number_txtv));
        Map<String, String> sent = backend.getTickets().get(0).fields;
        assertEquals("9004", sent.get("parking_session"));
        assertEquals("5005", sent.get("space_id"));
        assertEquals("101", sent.get("zone_id"));
        assertEquals("WI", sent.get("license_state"));
        assertEquals("9DEF321", sent.get("license_number"));
        // The spinner selections 1, 2 and 3 are expected as the values 2, 3 and 4, one above the
        // selected index.
        assertEquals("2", sent.get("violation_type"));
        assertEquals("3", sent.get("registration_type"));
        assertEquals("4", sent.get("vehicle_body_type"));
        assertEquals(Integer.toString(year), sent.get("license_expire_year"));
        // The month is sent as its number, 3, and the year as the full year computed above.
        assertEquals("3", sent.get("license_expire_month"));
        assertEquals("Ford", sent.get("vehicle_make"));
        assertEquals("Focus", sent.get("vehicle_model"));
        assertEquals("Blue", sent.get("vehicle_color"));
        assertEquals("White", sent.get("license_color"));
        assertEquals("M-17", sent.get("meter_identifier"));
        assertEquals("Front wheel on the line", sent.get("comments"));
        assertFalse(sent.get("photo1").isEmpty());
        assertFalse(sent.get("photo2").isEmpty());
        // Coordinates come from the location set before login, because the current-coordinates box
        // was ticked.
        assertEquals("39.799", sent.get("latitude"));
        assertEquals("-89.644", sent.get("longitude"));
    }

    @Test
    public void batchPagesThroughTheOpenViolationsAndTicketsTheShownOne() {
        AppTestSupport.addCameraApp();
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
        AppTestSupport.openZoneWithStatuses(main.get(), "101");
        main.get().findViewById(R.id.ticket_all_btn).performClick();
        View form = AppTestSupport.waitForPopup("the ticket form", R.id.create_ticket_btn);
        // Zone 101 has two open violations, spaces 2 and 5; the order they are shown in is not
        // fixed, so the second one is derived from the first.
        assertEquals("2", text(form, R.id.count_ticket_txtv));
        assertEquals("1", text(form, R.id.current_ticket_txtv));
        String first = text(form, R.id.space_number_txtv);
        String second = first.equals("2") ? "5" : "2";
        assertTrue(first, first.equals("2") || first.equals("5"));

        waitForSessionInfo(form);
        // Turning back one item gives Math.floorMod(-1, 12) = 11, December.
        pickExpiry(form, -1, 1);
        assertTrue("January turned back is December", text(form, R.id.expiry_date_txtv).startsWith("December"));
        form.findViewById(R.id.next_ticket_btn).performClick();
        assertEquals("2", text(form, R.id.current_ticket_txtv));
        assertEquals(second, text(form, R.id.space_number_txtv));
        waitForSessionInfo(form);
        form.findViewById(R.id.previous_ticket_btn).performClick();
        assertEquals("1", text(form, R.id.current_ticket_txtv));
        assertEquals(first, text(form, R.id.space_number_txtv));
        // Paging away and back clears the expiry that was picked on the first page.
        assertEquals("", text(form, R.id.expiry_date_txtv));
        waitForSessionInfo(form);
        type(form, R.id.make_spin, "Ford");
        AppTestSupport.takePhoto(main.get(), form.findViewById(R.id.add_photo_btn1), 64);

        form.findViewById(R.id.create_ticket_btn).performClick();
        AppTestSupport.waitForPopup("the confirmation", R.id.print_ticket_btn);
        assertEquals(1, backend.getTickets().size());
        BackendData.Ticket ticket = backend.getTickets().get(0);
        // Stub session 9002 belongs to space 2 and 9004 to space 5.
        assertEquals(first.equals("2") ? 9002 : 9004, ticket.sessionId);
        assertNull("the cleared expiry is not sent", ticket.fields.get("license_expire_year"));
        // The ticketed violation leaves the batch, so one remains and it is shown as page 1 of 1.
        assertEquals("1", text(form, R.id.count_ticket_txtv));
        assertEquals("1", text(form, R.id.current_ticket_txtv));
        assertEquals(second, text(form, R.id.space_number_txtv));
        assertEquals("the last space starts from an empty form", "", text(form, R.id.make_spin));

        waitForSessionInfo(form);
        form.findViewById(R.id.create_ticket_btn).performClick();
        AppTestSupport.waitUntil("the second ticket", () -> backend.getTickets().size() == 2);
        // The second ticket carries neither the first car's photo nor its make, so each space
        // starts from an empty form.
        assertNull("the first car's photo is not sent again", backend.getTickets().get(1).fields.get("photo1"));
        assertEquals("", backend.getTickets().get(1).fields.get("vehicle_make"));
    }

    /** The form asks the server for the shown space's session; the controls wait for the answer. */
    private static void waitForSessionInfo(View form) {
        AppTestSupport.waitUntil("the session info", () -> form.findViewById(R.id.create_ticket_btn).isClickable());
    }

    /** Opens the expiry wheels, turns them by the given items and taps Done. */
    private static void pickExpiry(View form, int months, int years) {
        // Clicking the date field opens the wheels dialog, and idling lets it show before it is
        // looked up.
        form.findViewById(R.id.expiry_date_txtv).performClick();
        AppTestSupport.idle();
        AlertDialog wheels = ShadowAlertDialog.getLatestAlertDialog();
        WheelView monthWheel = wheels.findViewById(R.id.month_wheel);
        // More than 50 dark pixels shows that the wheel really draws its item text in this
        // graphics mode.
        assertTrue("the month wheel draws its items", darkPixels(monthWheel) > 50);
        // The expected month index wraps with floorMod, so negative turns land at the end of the
        // year.
        turn(monthWheel, months, Math.floorMod(months, 12));
        turn((WheelView) wheels.findViewById(R.id.year_wheel), years, years);
        wheels.findViewById(R.id.done_btn).performClick();
        AppTestSupport.idle();
    }

    /** Counts the dark pixels of the wheel drawn on white: item text, not the light grey of the wheel's lines. */
    private static int darkPixels(View wheel) {
        Bitmap bitmap = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        wheel.draw(canvas);
        int dark = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.red(bitmap.getPixel(x, y)) < 150)
                    dark++;
        return dark;
    }

    /** Drags the wheel up by the given number of items, as a finger does. */
    private static void turn(WheelView wheel, int items, int expected) {
        int from = wheel.getHeight() / 2;
        int to = from - items * (wheel.getHeight() - wheel.getPaddingTop() - wheel.getPaddingBottom()) / 5;
        long time = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, from, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 10, to, 0));
        assertEquals(expected, wheel.getCurrentItem());
    }

    /**
     * Some fields with _spin ids are edit texts here, so this cast works for them as well.
     */
    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }
}
