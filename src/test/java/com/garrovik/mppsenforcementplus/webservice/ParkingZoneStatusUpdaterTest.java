/*
 * Checks ParkingZoneStatusUpdater: each poll lays the server's statuses over the spaces stored by
 * loadSpaces, or lists plates for a zone without spaces, and earlier statuses are kept when a poll
 * is refused or lost. setUp must log in and load the spaces before any poll. Further tests check
 * that an acknowledge flag from one poll does not carry into the next, and that updaters destroyed
 * while their answer is still queued on the main looper let it run without failing.
 */
package com.garrovik.mppsenforcementplus.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpace.EStatus;
import com.garrovik.mppsenforcementplus.data.ParkingZone;
import com.garrovik.stubs.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ParkingZoneStatusUpdaterTest extends BackendTest {


    @Before
    public void setUp() {
        logIn("officer1", "pass1");
        loadSpaces();
    }

    @Test
    public void spacesTakeTheirStatusAndTimeFromTheServer() {
        Map<String, ParkingSpace> spaces = zoneStatus(101);

        assertEquals(6, spaces.size());
        assertEquals(EStatus.OCCUPIED, spaces.get("5001").status);
        assertEquals(9001, spaces.get("5001").uid);
        // Time is in seconds, about 90 minutes here; the 5 s margin covers the time between the
        // server computing it and this check.
        assertTrue(Math.abs(spaces.get("5001").time - 90 * 60) <= 5);
        assertEquals(EStatus.VIOLATION, spaces.get("5002").status);
        assertEquals(EStatus.EXPIRING, spaces.get("5003").status);
        assertEquals(EStatus.FREE, spaces.get("5004").status);
        assertEquals(EStatus.VIOLATION, spaces.get("5005").status);
        assertEquals(EStatus.FREE, spaces.get("5006").status);
    }

    @Test
    public void zoneWithoutSpacesListsThePlates() {
        // Zone 102 has no stored spaces, so byKey keys its entries by plate.
        Map<String, ParkingSpace> plates = zoneStatus(102);

        assertEquals(2, plates.size());
        ParkingSpace expired = plates.get("LPR4411");
        assertEquals(EStatus.VIOLATION, expired.status);
        assertEquals("IL", expired.licSate);
        assertEquals(9005, expired.uid);
        // Plate entries still carry the zone they were polled for.
        assertEquals(102, expired.parkingZoneId);
        assertEquals(EStatus.OCCUPIED, plates.get("LPR2200").status);
    }

    @Test
    public void refusedOrLostPollsKeepTheLastStatuses() {
        ParkingZoneStatusUpdater updater = new ParkingZoneStatusUpdater(app());
        StatusRecorder recorder = new StatusRecorder();
        updater.setDelegate(recorder);
        updater.setParkingZoneNumber(101);
        updater.refreshInThread();
        await(() -> recorder.results.size() == 1);

        // A refused poll still delivers a result and no error, which is why the wait counts
        // results.
        Session.getInstance().token = "wrong";
        updater.refreshInThread();
        await(() -> recorder.results.size() == 2);
        assertTrue(recorder.errors.isEmpty());

        // A lost server delivers an error and also a result, hence the third result.
        backend.stop();
        updater.refreshInThread();
        await(() -> recorder.results.size() == 3);
        assertEquals("[Unable to verify parking status]", recorder.errors.toString());
        // Results 1 and 2, from the refused poll and the lost poll, must repeat the statuses of
        // the first good poll.
        for (int i = 1; i < 3; i++) {
            Map<String, ParkingSpace> spaces = byKey(recorder.results.get(i));
            assertEquals(EStatus.VIOLATION, spaces.get("5002").status);
            assertEquals(EStatus.OCCUPIED, spaces.get("5001").status);
        }
    }

    @Test
    public void flagsOfAnEarlierPollDoNotStayOnTheSpace() throws IOException {
        ParkingZoneStatusUpdater updater = new ParkingZoneStatusUpdater(app());
        StatusRecorder recorder = new StatusRecorder();
        updater.setDelegate(recorder);
        updater.setParkingZoneNumber(101);
        Recorder acknowledged = new Recorder();
        AcknowledgeManager acknowledgeManager = new AcknowledgeManager(app());
        acknowledgeManager.setDelegate(acknowledged);
        HashMap<String, String> plate = new HashMap<>();
        plate.put(AcknowledgeManager.ZONE_ID_TAG, "101");
        plate.put(AcknowledgeManager.LIC_STATE_TAG, "IL");
        plate.put(AcknowledgeManager.LIC_NUMBER_TAG, "4XYZ987");
        // Acknowledging the plate parked in space 5002 makes the next poll flag that space.
        acknowledgeManager.request(plate);
        await(acknowledged::answered);
        updater.refreshInThread();
        await(() -> recorder.results.size() == 1);
        assertTrue(byKey(recorder.results.get(0)).get("5002").isAcknowledged);

        // The car in space 2 pays again: the next poll lists the space as occupied only.
        Path paid = Files.createTempFile("backend-data", ".json");
        // The data file is copied with one session's end offset moved from 15 minutes ago to 60
        // minutes ahead, so that session counts as paid again.
        Files.write(paid, new String(Files.readAllBytes(Paths.get(BackendServer.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8)
                .replace("\"start_offset_min\": -120, \"end_offset_min\": -15", "\"start_offset_min\": -120, \"end_offset_min\": 60")
                .getBytes(StandardCharsets.UTF_8));
        int port = backend.getPort();
        backend.stop();
        // The server restarts on the same port so the configured server URL still applies.
        backend = new BackendServer(paid.toString());
        backend.start(port);
        // Logs in against the restarted server, replacing the Session token before the next poll.
        logIn("officer1", "pass1");
        updater.refreshInThread();
        await(() -> recorder.results.size() == 2);

        ParkingSpace space = byKey(recorder.results.get(1)).get("5002");
        assertEquals(EStatus.OCCUPIED, space.status);
        // The flag must come from this poll only, not from the acknowledgement seen in the
        // previous one.
        assertFalse(space.isAcknowledged);
    }

    @Test
    public void updatersDestroyedBeforeTheirPostedAnswerRunsStayQuiet() throws InterruptedException {
        ParkingZoneStatusUpdater statusUpdater = new ParkingZoneStatusUpdater(app());
        statusUpdater.setDelegate(new StatusRecorder());
        statusUpdater.setParkingZoneNumber(101);
        ParkingZonesUpdater zonesUpdater = new ParkingZonesUpdater(app());
        zonesUpdater.setDelegate(new ParkingZonesUpdater.Delegate() {
            public void updaterResult(List<ParkingZone> zones) { }
            public void updaterError(String error) { }
        });
        statusUpdater.run();
        zonesUpdater.run();
        // Waits on real threads without idling the looper, so both answers stay queued on the main
        // looper.
        while (statusUpdater.requestSender.isBusy() || zonesUpdater.requestSender.isBusy()) {
            Thread.sleep(20);
        }

        // Both updaters are destroyed while their answers are still queued; idling then runs those
        // answers, and the test fails only if that throws.
        statusUpdater.destroy();
        zonesUpdater.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
