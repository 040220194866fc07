/*
 * Robolectric tests of the popup a tapped space opens: clearing a space, the information popup
 * leading to the ticket form, and acknowledging a plate. Each test logs in as officer1, opens a
 * zone through AppTestSupport so its space statuses are loaded, and acts on the
 * ParkingSpaceController that holds them. Results are checked both in the popups and in the
 * controller's items. The clear test also lets the next status poll run to show that the server
 * kept the change. Two tests build ParkingSpacePopup and InfoPlacePopup directly to check how the
 * buttons and the plate are filled.
 */
package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.ParkingSessionInfo;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpaceController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Clear, Information, Acknowledge from a space's popup. */
public class SpaceActionsTest extends AppTestSupport {

    @Before
    public void setUp() {
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
    }

    @Test
    public void clearFreesTheSpaceOnTheServer() {
        final ParkingSpaceController spaces = AppTestSupport.openZoneWithStatuses(main.get(), "101");
        assertEquals(ParkingSpace.EStatus.OCCUPIED, space(spaces, "1").status);

        // answerYes confirms the dialog the Clear button raises; the space must turn free locally
        // right after.
        AppTestSupport.tapSpace(main.get(), "1").findViewById(R.id.clear_btn).performClick();
        answerYes();
        assertEquals(ParkingSpace.EStatus.FREE, space(spaces, "1").status);

        // The next poll would mark it occupied again had the server not cleared the session.
        final List<ParkingSpace> before = spaces.getItems();
        // Moves the clock 10 seconds forward so the status poll becomes due.
        AppTestSupport.advance(10000);
        AppTestSupport.waitUntil("the next status poll", () -> spaces.getItems() != before);
        assertEquals(ParkingSpace.EStatus.FREE, space(spaces, "1").status);
    }

    @Test
    public void informationShowsTheExpiredSessionAndProceedsToTheTicketForm() {
        AppTestSupport.openZoneWithStatuses(main.get(), "101");
        AppTestSupport.tapSpace(main.get(), "2").findViewById(R.id.information_btn).performClick();

        // Space 2 holds an expired session in the stub data, and for that status the popup offers
        // Proceed.
        View info = AppTestSupport.waitForPopup("the information popup", R.id.proceed_btn);
        assertEquals("101", text(info, R.id.parking_zone_txtv));
        assertEquals("2", text(info, R.id.space_number_txtv));
        // The plate shown is the state followed by the number, IL plus 4XYZ987.
        assertEquals("IL4XYZ987", text(info, R.id.license_plate_txtv));
        assertEquals("$3.50", text(info, R.id.parking_fee_txtv));
        assertEquals("$0.35", text(info, R.id.transaction_fee_txtv));
        // The total is the parking fee plus the transaction fee: 3.50 + 0.35 = 3.85.
        assertEquals("$3.85", text(info, R.id.total_txtv));
        assertEquals(app.getString(R.string.expired), text(info, R.id.status_txtv));
        assertEquals(View.VISIBLE, info.findViewById(R.id.proceed_btn).getVisibility());

        info.findViewById(R.id.proceed_btn).performClick();
        View form = AppTestSupport.waitForPopup("the ticket form", R.id.create_ticket_btn);
        assertEquals("2", text(form, R.id.space_number_txtv));
        AppTestSupport.waitUntil("the session times", () -> !"N/A".equals(text(form, R.id.end_time_txtv)));
        // The ticket form shows the plate number without its state.
        assertEquals("4XYZ987", text(form, R.id.license_number_txtv));
    }

    @Test
    public void popupShownAgainForAnOccupiedSpaceEnablesItsButtons() {
        ParkingSpaceController spaces = AppTestSupport.openZoneWithStatuses(main.get(), "101");
        View anchor = main.get().findViewById(R.id.ticket_all_btn);
        // One popup instance is shown first for free space 4 and then for occupied space 1; the
        // buttons disabled for the free space must be enabled again on the second show.
        ParkingSpacePopup popup = new ParkingSpacePopup(main.get());
        popup.show(space(spaces, "4"), anchor);
        popup.dismiss();
        popup.show(space(spaces, "1"), anchor);

        View shown = shadowOf(app).getLatestPopupWindow().getContentView();
        assertTrue(shown.findViewById(R.id.information_btn).isEnabled());
        assertTrue(shown.findViewById(R.id.clear_btn).isEnabled());
        popup.dismiss();
    }

    @Test
    public void sessionWithoutAPlateShowsTheSpacesPlate() {
        ParkingSpace space = new ParkingSpace();
        space.number = "3";
        space.licSate = "IL";
        space.licNumber = "7ABC123";
        ParkingSessionInfo info = new ParkingSessionInfo();
        info.zoneNumber = "101";
        info.status = "Valid";
        // The session carries no plate, so the popup must take it from the space passed as the
        // third argument: IL plus 7ABC123 gives IL7ABC123.
        info.total = info.parkingFee = info.transactionFee = 0;

        new InfoPlacePopup(main.get()).show(info, main.get().findViewById(R.id.ticket_all_btn), space);

        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("IL7ABC123", text(popup, R.id.license_plate_txtv));
    }

    @Test
    public void acknowledgeIsSentAndConfirmed() {
        final ParkingSpaceController spaces = AppTestSupport.openZoneWithStatuses(main.get(), "102");
        // LPR4411 is a plate entry of zone 102, and only such entries show the acknowledge row.
        View popup = AppTestSupport.tapSpace(main.get(), "LPR4411");
        assertEquals(View.VISIBLE, popup.findViewById(R.id.acknowledge_lyt).getVisibility());

        popup.findViewById(R.id.acknowledge_btn).performClick();
        answerYes();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirmation.isShowing());
        // After the Yes answer a second dialog confirms the server's reply, and the controller's
        // item is flagged as acknowledged.
        assertEquals("Acknowledged successfully", shadowOf(confirmation).getMessage().toString());
        assertTrue(space(spaces, "LPR4411").isAcknowledged);
    }

    /**
     * Returns the first item whose number contains the given text, so a short number could match a
     * longer one; with no match the test fails.
     */
    private static ParkingSpace space(ParkingSpaceController spaces, String number) {
        for (ParkingSpace space : spaces.getItems())
            if (space.getNumberVar().contains(number))
                return space;
        throw new AssertionError("no space " + number);
    }
}
