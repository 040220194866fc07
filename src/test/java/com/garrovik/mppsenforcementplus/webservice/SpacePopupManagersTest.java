/*
 * Integration tests of the popup's managers against a local backend stub, each run after logging
 * in as officer1. Each manager reports to its own Recorder. A test sends a request, waits with
 * await until that recorder has answered, then reads the result map under the manager's ACTION key
 * or checks the error list. The last tests replace the backend with a server that returns one
 * fixed body, so wrong tokens, a stopped server and bodies the managers cannot use all appear as
 * errors.
 */
package com.garrovik.mppsenforcementplus.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.ClearResponseItem;
import com.garrovik.mppsenforcementplus.data.CredentialsGson;
import com.garrovik.mppsenforcementplus.data.ParkingSessionInfo;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpace.EStatus;
import com.garrovik.stubs.backend.BackendServer;
import com.garrovik.stubs.t2.T2Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The managers of ParkingSpacePopup: session information, clear, acknowledge, T2 credentials. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SpacePopupManagersTest extends BackendTest {

    /**
     * One recorder per manager keeps results and errors apart when several managers run at the
     * same time.
     */
    private final Recorder infoAnswers = new Recorder();
    private final Recorder clearAnswers = new Recorder();
    private final Recorder acknowledgeAnswers = new Recorder();
    private final Recorder credentialsAnswers = new Recorder();
    private ParkingSessionInfoManager infoManager;
    private ParkingSpaceClearManager clearManager;
    private AcknowledgeManager acknowledgeManager;
    private IntelCredentialsManager credentialsManager;

    @Before
    public void setUp() {
        // Logging in first puts a token into Session for the managers to send. Each test gets new
        // managers, each linked to its recorder.
        logIn("officer1", "pass1");
        infoManager = new ParkingSessionInfoManager(app());
        infoManager.setDelegate(infoAnswers);
        clearManager = new ParkingSpaceClearManager(app());
        clearManager.setDelegate(clearAnswers);
        acknowledgeManager = new AcknowledgeManager(app());
        acknowledgeManager.setDelegate(acknowledgeAnswers);
        credentialsManager = new IntelCredentialsManager(app());
        credentialsManager.setDelegate(credentialsAnswers);
    }

    /**
     * Parameter map that names one parking session by its uid.
     */
    private static HashMap<String, String> session(String uid) {
        HashMap<String, String> params = new HashMap<>();
        params.put(ParkingSessionInfoManager.PARKING_SESSION_TAG, uid);
        return params;
    }

    /**
     * An acknowledge request names the zone, the license state and the plate number.
     */
    private void acknowledge(String zoneId, String state, String plate) {
        HashMap<String, String> params = new HashMap<>();
        params.put(AcknowledgeManager.ZONE_ID_TAG, zoneId);
        params.put(AcknowledgeManager.LIC_STATE_TAG, state);
        params.put(AcknowledgeManager.LIC_NUMBER_TAG, plate);
        acknowledgeManager.request(params);
    }

    @Test
    public void expiredSessionComesWithPlaceTimesAndFees() {
        infoManager.request(session("9002"));
        await(infoAnswers::answered);

        assertEquals("[]", infoAnswers.errors.toString());
        ParkingSessionInfo info = (ParkingSessionInfo) infoAnswers.results.get(0).get(ParkingSessionInfoManager.ACTION);
        assertEquals("Expired", info.status);
        assertEquals("2", info.spaceNumber);
        assertEquals("101", info.zoneNumber);
        assertEquals("4XYZ987", info.licensePlate);
        assertEquals("IL", info.licenseState);
        // The stub session lasts 105 minutes, and the timestamps differ by 6300, so startedAt and
        // endedAt are in seconds.
        assertEquals(105 * 60, info.endedAt - info.startedAt);
        assertEquals(Integer.valueOf(350), info.parkingFee);
        assertEquals(Integer.valueOf(35), info.transactionFee);
        // The total is the sum of the two fees: 350 + 35 = 385.
        assertEquals(Integer.valueOf(385), info.total);
    }

    @Test
    public void clearedSessionLeavesItsSpaceFree() {
        loadSpaces();
        clearManager.request(session("9001"));
        await(clearAnswers::answered);

        assertEquals("[]", clearAnswers.errors.toString());
        @SuppressWarnings("unchecked")
        List<ClearResponseItem> cleared = (List<ClearResponseItem>) clearAnswers.results.get(0).get(ParkingSpaceClearManager.ACTION);
        assertEquals(1, cleared.size());
        assertEquals(5001, cleared.get(0).spaceId);
        assertEquals(9001, cleared.get(0).parkingSession);
        // Reading the zone status again shows that the clear changed the backend, not only the
        // answer.
        assertEquals(EStatus.FREE, zoneStatus(101).get("5001").status);
    }

    @Test
    public void acknowledgedViolationIsListedAsAcknowledged() {
        acknowledge("102", "IL", "LPR4411");
        await(acknowledgeAnswers::answered);

        assertEquals("[]", acknowledgeAnswers.errors.toString());
        // The acknowledge result is Boolean true, compared here after autoboxing.
        assertEquals(true, acknowledgeAnswers.results.get(0).get(AcknowledgeManager.ACTION));
        // In the zone status the acknowledged entry is keyed by plate number; it stays a violation
        // and is only flagged as acknowledged.
        ParkingSpace plate = zoneStatus(102).get("LPR4411");
        assertTrue(plate.isAcknowledged);
        assertEquals(EStatus.VIOLATION, plate.status);
    }

    @Test
    public void organisationsT2CredentialsAreReturned() {
        credentialsManager.request();
        await(credentialsAnswers::answered);

        assertEquals("[]", credentialsAnswers.errors.toString());
        CredentialsGson credentials = (CredentialsGson) credentialsAnswers.results.get(0).get(IntelCredentialsManager.ACTION);
        assertEquals("t2-springfield", credentials.login);
        assertEquals("t2-pass-1", credentials.password);
        assertEquals("STALL-TOKEN-ORG1", credentials.stallInfoToken);
        assertEquals("PLATE-TOKEN-ORG1", credentials.plateInfoToken);
        assertEquals("t2_iris", credentials.apiType);
    }

    /**
     * Sends one request from each of the four managers without waiting, so they run at the same
     * time.
     */
    private void requestAll() {
        infoManager.request(session("9002"));
        clearManager.request(session("9001"));
        acknowledge("102", "IL", "LPR4411");
        credentialsManager.request();
    }

    @Test
    public void wrongTokenAndNoServerAreReported() {
        List<Recorder> all = Arrays.asList(infoAnswers, clearAnswers, acknowledgeAnswers, credentialsAnswers);
        // The backend rejects this token, so each manager reports the stub's invalid-token error.
        Session.getInstance().token = "wrong";
        requestAll();
        await(() -> all.stream().allMatch(r -> r.errors.size() == 1));
        // With the backend stopped, the second round gets RequestSender's timeout error, so each
        // recorder ends with exactly these two errors in this order.
        backend.stop();
        requestAll();
        await(() -> all.stream().allMatch(r -> r.errors.size() == 2));

        for (Recorder answers : all) {
            assertEquals(Arrays.asList(BackendServer.INVALID_TOKEN_ERROR, RequestSender.TIMEOUT_ERROR), answers.errors);
        }
        assertTrue(infoAnswers.results.isEmpty());
        assertTrue(clearAnswers.results.isEmpty());
        assertTrue(credentialsAnswers.results.isEmpty());
        // Unlike the other three managers, the acknowledge manager also records a false result for
        // the rejected token.
        assertEquals(1, acknowledgeAnswers.results.size());
        assertEquals(false, acknowledgeAnswers.results.get(0).get(AcknowledgeManager.ACTION));
    }

    @Test
    public void answersThatAreNotJsonOrRefusedWithoutATextAreErrors() throws IOException {
        Recorder loginAnswers = new Recorder();
        LoginManager loginManager = new LoginManager(app());
        loginManager.setDelegate(loginAnswers);
        Recorder ticketAnswers = new Recorder();
        PrintTicketManager ticketManager = new PrintTicketManager(app());
        ticketManager.setDelegate(ticketAnswers);
        HashMap<String, String> sessionInfo = session("9002");
        // The ticket manager's parameters carry the action and the token directly.
        sessionInfo.put("action", PrintTicketManager.ACTION_P_SESSION_INFO);
        sessionInfo.put("token", Session.getInstance().token);
        int port = backend.getPort();
        backend.stop();
        // The fixed-answer server takes over the backend's port, keystore and API path, so the
        // managers reach it without any change. It returns the same body for every request.
        FixedAnswerServer server = new FixedAnswerServer(BackendServer.KEYSTORE_FILE, BackendServer.KEYSTORE_PASSWORD, port, BackendServer.API_PATH);
        try {
            List<Recorder> all = Arrays.asList(infoAnswers, clearAnswers, acknowledgeAnswers, credentialsAnswers, loginAnswers, ticketAnswers);
            requestAll();
            loginManager.request(loginParams("officer1", "pass1"));
            ticketManager.request(sessionInfo, PrintTicketManager.ACTION_P_SESSION_INFO);
            // With the server's first body, all six managers report the unknown_error text and no
            // result.
            await(() -> all.stream().allMatch(Recorder::answered));
            // This body is JSON with only a result field of "0". The credentials manager still
            // reports it as unknown_error, which gives its second error.
            server.answer = "{\"result\":\"0\"}";
            credentialsManager.request();
            await(() -> credentialsAnswers.errors.size() == 2);

            String unknown = app().getString(R.string.unknown_error);
            for (Recorder answers : all) {
                assertEquals(unknown, answers.errors.get(0));
                assertTrue(answers.results.isEmpty());
            }
            assertEquals(Arrays.asList(unknown, unknown), credentialsAnswers.errors);
        } finally {
            server.stop();
        }
    }

    @Test
    public void t2AnswerThatIsNotSoapIsAnError() throws IOException {
        // A fixed-answer server stands in for the second service on port 443, with that stub's
        // keystore and services path.
        FixedAnswerServer t2 = new FixedAnswerServer(T2Server.KEYSTORE_FILE, T2Server.KEYSTORE_PASSWORD, 443, T2Server.SERVICES_PATH);
        try {
            Recorder answers = new Recorder();
            IntellapayManager manager = new IntellapayManager(app());
            manager.setDelegate(answers);
            // The arguments match the credentials returned by the credentials test, so only the
            // answer format can cause an error.
            manager.getStallInfo("t2-springfield", "t2-pass-1", "STALL-TOKEN-ORG1", "t2_iris", 2, 2, "Valid");
            await(answers::answered);

            // The body is not SOAP, so the manager reports incorrect_answer_server and records no
            // result.
            assertEquals(Arrays.asList(app().getString(R.string.incorrect_answer_server)), answers.errors);
            assertTrue(answers.results.isEmpty());
        } finally {
            t2.stop();
        }
    }
}
