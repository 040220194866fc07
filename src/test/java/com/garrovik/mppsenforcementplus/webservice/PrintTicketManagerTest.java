/*
 * Checks PrintTicketManager against the test backend: issuing a ticket for an expired session,
 * fetching a parking session's details, and the errors when ticketing is disabled for the officer
 * or the server is gone. setUp logs in as officer1 and attaches a Recorder. ticketForm reads the
 * Session token when it is called, so a later logIn changes the token it sends. After a ticket is
 * issued, the backend's recorded fields and a fresh zone status poll confirm what reached the
 * server.
 */
package com.garrovik.mppsenforcementplus.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpace.EStatus;
import com.garrovik.stubs.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PrintTicketManagerTest extends BackendTest {

    private PrintTicketManager manager;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        logIn("officer1", "pass1");
        manager = new PrintTicketManager(app());
        manager.setDelegate(recorder);
    }

    /** The form PrintTicketPopup sends for the expired session 9002 on space 5002. */
    private static HashMap<String, String> ticketForm() {
        HashMap<String, String> values = new HashMap<>();
        values.put(PrintTicketManager.VIOLATION_TYPE_TAG, "1");
        values.put(PrintTicketManager.REGISTRATION_TYPE_TAG, "1");
        values.put(PrintTicketManager.VEHICLE_TYPE_TAG, "2");
        values.put(PrintTicketManager.LICENSE_STATE_TAG, "IL");
        values.put(RequestManager.TOKEN_TAG, Session.getInstance().token);
        values.put(PrintTicketManager.PARKING_SESSION_TAG, "9002");
        values.put(PrintTicketManager.ZONE_ID_TAG, "101");
        values.put(PrintTicketManager.SPACE_ID_TAG, "5002");
        values.put(PrintTicketManager.LICENSE_NUMBER_TAG, "4XYZ987");
        values.put(PrintTicketManager.VEHICLE_MAKE_TAG, "Ford");
        values.put(PrintTicketManager.COMMENTS_TAG, "Blocks the ramp & the hydrant");
        values.put(PrintTicketManager.LICENSE_EXPIRE_MONTH_TAG, "7");
        return values;
    }

    @Test
    public void ticketIsCreatedAndTheSpaceListedAsTicketed() {
        // Spaces are loaded first so the status poll at the end can lay its statuses over space
        // 5002.
        loadSpaces();
        manager.request(ticketForm(), PrintTicketManager.ACTION_TICKET);
        await(recorder::answered);

        assertEquals("[]", recorder.errors.toString());
        HashMap<String, Object> ticket = recorder.results.get(0);
        assertEquals(PrintTicketManager.ACTION_TICKET, ticket.get(RequestManager.ACTION_URL));
        // The same value comes back as both the ticket number and the barcode.
        assertEquals("700001", ticket.get(PrintTicketManager.TICKET_NUMBER_TAG));
        assertEquals("700001", ticket.get(PrintTicketManager.BARCODE_TAG));
        assertEquals("2500", ticket.get(PrintTicketManager.FINE_TAG));
        // Times are ints in seconds, and the session spans 105 minutes, which is 6300 s.
        assertEquals(105 * 60, (int) ticket.get(PrintTicketManager.ENDED_AT_TAG) - (int) ticket.get(PrintTicketManager.STARTED_AT_TAG));
        // The issue time is compared with the current time in seconds and must be within one
        // minute.
        assertTrue(Math.abs((int) ticket.get(PrintTicketManager.ISSUED_AT_TAG) - System.currentTimeMillis() / 1000) < 60);
        Map<String, String> sent = backend.getTickets().get(0).fields;
        assertEquals("Ford", sent.get(PrintTicketManager.VEHICLE_MAKE_TAG));
        // The ampersand in the comment arrives intact, so it did not split the form field.
        assertEquals("Blocks the ramp & the hydrant", sent.get(PrintTicketManager.COMMENTS_TAG));
        assertEquals("7", sent.get(PrintTicketManager.LICENSE_EXPIRE_MONTH_TAG));
        ParkingSpace space = zoneStatus(101).get("5002");
        assertTrue(space.isTicketed);
        // Issuing the ticket sets isTicketed and leaves the space in violation.
        assertEquals(EStatus.VIOLATION, space.status);
    }

    @Test
    public void sessionInfoGivesTheTimesAndPlate() {
        HashMap<String, String> params = new HashMap<>();
        // Session info takes its action both in the params and as the action argument, and the
        // answer echoes it under ACTION_URL.
        params.put(RequestManager.ACTION_URL, PrintTicketManager.ACTION_P_SESSION_INFO);
        params.put(RequestManager.TOKEN_TAG, Session.getInstance().token);
        params.put(PrintTicketManager.PARKING_SESSION_TAG, "9002");
        manager.request(params, PrintTicketManager.ACTION_P_SESSION_INFO);
        await(recorder::answered);

        assertEquals("[]", recorder.errors.toString());
        HashMap<String, Object> info = recorder.results.get(0);
        assertEquals(PrintTicketManager.ACTION_P_SESSION_INFO, info.get(RequestManager.ACTION_URL));
        assertEquals(105 * 60, (int) info.get(PrintTicketManager.ENDED_AT_TAG) - (int) info.get(PrintTicketManager.STARTED_AT_TAG));
        assertEquals("4XYZ987", info.get(PrintTicketManager.LICENSE_PLATE_TAG));
        assertEquals("IL", info.get(PrintTicketManager.LICENSE_STATE_TAG));
    }

    @Test
    public void disabledTicketingAndNoServerAreReportedWithoutTicket() {
        // officer2's token replaces officer1's, and the backend refuses tickets for that officer.
        logIn("officer2", "pass2");
        manager.request(ticketForm(), PrintTicketManager.ACTION_TICKET);
        await(() -> recorder.errors.size() == 1);
        backend.stop();
        manager.request(ticketForm(), PrintTicketManager.ACTION_TICKET);
        await(() -> recorder.errors.size() == 2);

        // Errors arrive in request order, no result is delivered and the backend records no
        // ticket.
        assertEquals(Arrays.asList(BackendServer.TICKETING_DISABLED_ERROR, RequestSender.TIMEOUT_ERROR), recorder.errors);
        assertTrue(recorder.results.isEmpty());
        assertTrue(backend.getTickets().isEmpty());
    }
}
