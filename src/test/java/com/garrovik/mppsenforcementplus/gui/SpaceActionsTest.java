package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpaceController;
import com.garrovik.stubs.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** J13 Clear, J14 Information, J15 Acknowledge from a space's popup. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = AppTestSupport.TABLET)
public class SpaceActionsTest {

    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
    }

    @After
    public void tearDown() {
        AppTestSupport.close(main);
        AppTestSupport.stopBackend(backend);
    }

    @Test
    public void clearFreesTheSpaceOnTheServer() {
        final ParkingSpaceController spaces = AppTestSupport.openZoneWithStatuses(main.get(), "101");
        assertEquals(ParkingSpace.EStatus.OCCUPIED, space(spaces, "1").status);

        AppTestSupport.tapSpace(main.get(), "1").findViewById(R.id.clear_btn).performClick();
        AppTestSupport.idle();
        answerYes();
        AppTestSupport.waitUntil("the popup closed", () -> !ParkingSpacePopup.isActive());
        assertEquals(ParkingSpace.EStatus.FREE, space(spaces, "1").status);

        // The next poll would mark it occupied again had the server not cleared the session.
        final List<ParkingSpace> before = spaces.getItems();
        AppTestSupport.advance(10000);
        AppTestSupport.waitUntil("the next status poll", () -> spaces.getItems() != before);
        assertEquals(ParkingSpace.EStatus.FREE, space(spaces, "1").status);
    }

    @Test
    public void informationShowsTheExpiredSessionAndProceedsToTheTicketForm() {
        AppTestSupport.openZoneWithStatuses(main.get(), "101");
        AppTestSupport.tapSpace(main.get(), "2").findViewById(R.id.information_btn).performClick();

        View info = AppTestSupport.waitForPopup("the information popup", R.id.proceed_btn);
        assertEquals("101", text(info, R.id.parking_zone_txtv));
        assertEquals("2", text(info, R.id.space_number_txtv));
        assertEquals("IL4XYZ987", text(info, R.id.license_plate_txtv));
        assertEquals("$3.50", text(info, R.id.parking_fee_txtv));
        assertEquals("$0.35", text(info, R.id.transaction_fee_txtv));
        assertEquals("$3.85", text(info, R.id.total_txtv));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.expired), text(info, R.id.status_txtv));
        assertEquals(View.VISIBLE, info.findViewById(R.id.proceed_btn).getVisibility());

        info.findViewById(R.id.proceed_btn).performClick();
        View form = AppTestSupport.waitForPopup("the ticket form", R.id.create_ticket_btn);
        assertEquals("2", text(form, R.id.space_number_txtv));
        AppTestSupport.waitUntil("the session times", () -> !"N/A".equals(text(form, R.id.end_time_txtv)));
        assertEquals("4XYZ987", text(form, R.id.license_number_txtv));
    }

    @Test
    public void acknowledgeIsSentAndConfirmed() {
        final ParkingSpaceController spaces = AppTestSupport.openZoneWithStatuses(main.get(), "102");
        View popup = AppTestSupport.tapSpace(main.get(), "LPR4411");
        assertEquals(View.VISIBLE, popup.findViewById(R.id.acknowledge_lyt).getVisibility());

        popup.findViewById(R.id.acknowledge_btn).performClick();
        AppTestSupport.idle();
        answerYes();
        AppTestSupport.waitUntil("the confirmation", () -> !ParkingSpacePopup.isActive());
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirmation.isShowing());
        assertEquals("Acknowledged successfully", shadowOf(confirmation).getMessage().toString());
        assertTrue(space(spaces, "LPR4411").isAcknowledged);
    }

    private static void answerYes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a dialog asks", dialog != null && dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    private static ParkingSpace space(ParkingSpaceController spaces, String number) {
        for (ParkingSpace space : spaces.getItems())
            if (space.getNumberVar().contains(number))
                return space;
        throw new AssertionError("no space " + number);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
