/*
 * Checks LoginManager against the test backend: a valid login returns a token, profile values and
 * flags, the credentials are kept out of the request URL, and a refused or unreachable login
 * reaches the delegate only as an error. Each test sends its request through the shared Recorder
 * and waits until it has an answer.
 */
package com.garrovik.mppsenforcementplus.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrovik.stubs.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginManagerTest extends BackendTest {

    private LoginManager loginManager;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        loginManager = new LoginManager(app());
        loginManager.setDelegate(recorder);
    }

    @Test
    public void loginGivesTheTokenProfileAndFlags() {
        loginManager.request(loginParams("officer1", "pass1"));
        await(recorder::answered);

        assertEquals("[]", recorder.errors.toString());
        HashMap<String, Object> result = recorder.results.get(0);
        assertTrue(((String) result.get("token")).length() > 0);
        assertEquals("Anna", result.get(LoginManager.FIRSTNAME_TAG));
        assertEquals("Reyes", result.get(LoginManager.LASTNAME_TAG));
        // The organization id comes back as the string "1", while the flags below are Booleans.
        assertEquals("1", result.get(LoginManager.ORGANIZATION_ID_TAG));
        assertEquals("+1-217-555-0101", result.get(LoginManager.PHONE_NUMBER_TAG));
        assertEquals(true, result.get(LoginManager.ENABLE_SEND_BACK_TROUBLESHOOTING_LOGS_TAG));
        assertEquals(false, result.get(LoginManager.ENABLE_SEND_BACK_TROUBLESHOOTING_SCREEN_SHOTS_TAG));
        assertEquals(true, result.get(LoginManager.ENABLE_TICKETING_TAG));
    }

    @Test
    public void thePasswordStaysOutOfTheUrl() throws Exception {
        // The replacement server takes the same port, so the app's configured URL now reaches
        // FixedAnswerServer.
        int port = backend.getPort();
        backend.stop();
        FixedAnswerServer server = new FixedAnswerServer(BackendServer.KEYSTORE_FILE, BackendServer.KEYSTORE_PASSWORD, port, BackendServer.API_PATH);
        try {
            loginManager.request(loginParams("officer1", "pass1"));
            // The HTML answer only has to produce some delegate answer; the test then checks which
            // URI the server received.
            await(recorder::answered);
            // Matching the bare path means no query string was added, so neither the login nor the
            // password travelled in the URL.
            assertEquals(BackendServer.API_PATH, server.lastUri);
        } finally {
            // Stopped in finally so the port is freed even when the assertion fails.
            server.stop();
        }
    }

    @Test
    public void wrongPasswordAndNoServerAreReportedWithoutResult() {
        loginManager.request(loginParams("officer1", "wrong"));
        await(recorder::answered);
        // The order matters: the live server answers the wrong password before it is stopped for
        // the second request.
        backend.stop();
        loginManager.request(loginParams("officer1", "pass1"));
        await(() -> recorder.errors.size() == 2);

        assertEquals(BackendServer.WRONG_LOGIN_ERROR, recorder.errors.get(0));
        // A stopped server shows up as RequestSender.TIMEOUT_ERROR.
        assertEquals(RequestSender.TIMEOUT_ERROR, recorder.errors.get(1));
        assertTrue(recorder.results.isEmpty());
    }
}
