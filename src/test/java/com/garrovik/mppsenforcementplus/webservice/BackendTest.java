/*
 * Shared base for the webservice tests: each test gets its own BackendServer on the port the app
 * is configured for, and the helpers drive managers and updaters against it. Requests run on
 * background threads and post their answers to the main looper, so every helper ends in await,
 * which keeps idling that looper until a condition holds. logIn must run before helpers that need
 * a token, because it fills the Session that requests read.
 */
package com.garrovik.mppsenforcementplus.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.stubs.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the webservice tests: a fresh backend stand-in per test, the app pointed at it through
 * its own server settings, a login filling the Session as LoginActivity does, and a bounded wait
 * that runs the main looper, where the managers and updaters post their answers.
 */
abstract class BackendTest {
    /**
     * Wall-clock limit for await, in ms; the backend answers on real threads, so the looper's own
     * clock does not bound the wait.
     */
    private static final long TIMEOUT_MS = 15000;

    protected BackendServer backend;

    @Before
    public void startBackend() throws IOException {
        backend = AppTestSupport.startBackend();
        AppTestSupport.pointAppAt(backend);
    }

    @After
    public void stopBackend() {
        // The server is stopped first, then the Session and database are cleared, so the next test
        // starts with no token and empty tables.
        backend.stop();
        Session.getInstance().destroy();
        AppTestSupport.freshDatabase();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void await(BooleanSupplier done) {
        // Each round idles the looper so that answers posted since the last round run; a condition
        // that is already true returns after one idle, and the sleep gives the background threads
        // real time.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("no answer within " + TIMEOUT_MS + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed, so a stuck wait
                // cannot pass silently.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the updater's request has been answered and handled. */
    static void awaitDone(Updater updater) {
        await(() -> !updater.requestSender.isBusy());
    }

    static HashMap<String, String> loginParams(String login, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put(LoginManager.LOGIN_TAG, login);
        params.put(LoginManager.PASSWORD_TAG, password);
        return params;
    }

    static void logIn(String login, String password) {
        Recorder recorder = new Recorder();
        LoginManager loginManager = new LoginManager(app());
        loginManager.setDelegate(recorder);
        loginManager.request(loginParams(login, password));
        await(recorder::answered);
        // Any login error fails the test here, before the result map is read, and only the first
        // result is used.
        assertEquals("[]", recorder.errors.toString());
        HashMap<String, Object> result = recorder.results.get(0);
        Session session = Session.getInstance();
        session.token = (String) result.get("token");
        session.login = login;
        // The organization id arrives as a string and the two flags as Booleans, which is why
        // there is a parse and casts.
        session.organizationId = Integer.parseInt((String) result.get(LoginManager.ORGANIZATION_ID_TAG));
        session.isEnableTicketing = (Boolean) result.get(LoginManager.ENABLE_TICKETING_TAG);
        session.sendBackTroubleshootingLogs = (Boolean) result.get(LoginManager.ENABLE_SEND_BACK_TROUBLESHOOTING_LOGS_TAG);
    }

    /** Fills the local spaces table, over which the zone status lays its statuses. */
    static void loadSpaces() {
        ParkingSpacesUpdater updater = new ParkingSpacesUpdater(app());
        updater.run();
        awaitDone(updater);
    }

    /** One parking_zone_status poll, keyed by space id, or by plate for spaces without one. */
    static Map<String, ParkingSpace> zoneStatus(int zoneId) {
        ParkingZoneStatusUpdater updater = new ParkingZoneStatusUpdater(app());
        StatusRecorder recorder = new StatusRecorder();
        updater.setDelegate(recorder);
        updater.setParkingZoneNumber(zoneId);
        // refreshInThread must report that a poll was started, and the first list delivered is
        // taken as its answer.
        assertTrue(updater.refreshInThread());
        await(() -> !recorder.results.isEmpty());
        return byKey(recorder.results.get(0));
    }

    static Map<String, ParkingSpace> byKey(List<ParkingSpace> spaces) {
        Map<String, ParkingSpace> map = new HashMap<>();
        for (ParkingSpace space : spaces) {
            // Entries without a space carry a negative id and are keyed by plate instead; when two
            // entries share a key, the later one is kept.
            map.put(space.id >= 0 ? Integer.toString(space.id) : space.licNumber, space);
        }
        return map;
    }

    static class Recorder implements RequestManager.Delegate {
        final List<HashMap<String, Object>> results = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        @Override
        public void managerResult(HashMap<String, Object> resultValues) {
            // A copy is stored so later changes to the manager's map cannot alter the recorded
            // answer, and a null result is recorded as null.
            results.add(resultValues == null ? null : new HashMap<>(resultValues));
        }

        @Override
        public void managerError(String error) {
            errors.add(error);
        }

        /**
         * True after the first answer of either kind, which is all await needs in tests that send
         * a single request.
         */
        boolean answered() {
            return !results.isEmpty() || !errors.isEmpty();
        }
    }

    static class StatusRecorder implements ParkingZoneStatusUpdater.Delegate {
        final List<List<ParkingSpace>> results = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        @Override
        public void statusUpdaterResult(List<ParkingSpace> statusList) {
            // Lists are stored as delivered, one entry per poll, so results.size() counts finished
            // polls.
            results.add(statusList);
        }

        @Override
        public void statusUpdaterError(String error) {
            errors.add(error);
        }
    }
}
