/*
 * Checks that TroubleshootingLogsUpdater pushes the app log to the backend stub in steps. Each
 * push holds only the lines logged since the last one that was accepted; every line is new when
 * the last sent line is no longer in the log; a refused push is sent again; and nothing is sent
 * while the session's flag is off. Log.d writes unique marks that identify the lines.
 */
package com.garrovik.mppsenforcementplus.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.garrovik.stubs.backend.BackendData.PushedLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TroubleshootingLogsUpdaterTest extends BackendTest {

    private TroubleshootingLogsUpdater updater;

    @Before
    public void setUp() {
        logIn("officer1", "pass1");
        updater = new TroubleshootingLogsUpdater(app());
    }

    /**
     * A random UUID makes each mark unique, so a contains check can never match a line from
     * another test or run.
     */
    private static String logMark() {
        String mark = "mark-" + UUID.randomUUID();
        Log.d("TroubleshootingLogsUpdaterTest", mark);
        return mark;
    }

    /**
     * run starts the upload, and awaitDone blocks until the updater's request ends, so two pushes
     * never overlap.
     */
    private void push() {
        updater.run();
        awaitDone(updater);
    }

    @Test
    public void eachPushCarriesOnlyTheLinesLoggedSinceTheLastOne() {
        String first = logMark();
        push();
        String second = logMark();
        push();

        List<PushedLog> logs = backend.getPushedLogs();
        assertEquals(2, logs.size());
        // Each pushed log carries the login of the user who logged in.
        assertEquals("officer1", logs.get(0).login);
        assertTrue(logs.get(0).text.contains(first));
        assertTrue(logs.get(1).text.contains(second));
        // The first mark was already sent, so the second push must not repeat it.
        assertFalse(logs.get(1).text.contains(first));
    }

    @Test
    public void whenTheLastSentLineHasLeftTheLogEveryLineIsNew() throws IOException {
        logMark();
        push();
        // The log's buffer moves on: the line pushed last is no longer in it.
        new FileOutputStream(System.getProperty("robolectric.logging")).close();
        // The log file was emptied, so the updater cannot find its last sent line and sends every
        // line, which must include this new mark.
        String fresh = logMark();
        push();

        List<PushedLog> logs = backend.getPushedLogs();
        assertEquals(2, logs.size());
        assertTrue(logs.get(1).text.contains(fresh));
    }

    @Test
    public void refusedPushIsSentAgainAndNothingIsSentWhenDisabled() {
        Session session = Session.getInstance();
        String token = session.token;
        // The backend refuses this token, so the push fails and the refused mark stays unsent.
        session.token = "wrong";
        String refused = logMark();
        push();
        session.token = token;
        session.sendBackTroubleshootingLogs = false;
        // With sendBackTroubleshootingLogs off, run starts no request, so the sender is not busy
        // right after the call.
        updater.run();
        assertFalse(updater.requestSender.isBusy());
        session.sendBackTroubleshootingLogs = true;
        push();

        List<PushedLog> logs = backend.getPushedLogs();
        // The stub stored only one log: the refused push never reached it, and the later push sent
        // the refused mark again.
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).text.contains(refused));
    }
}
