package com.garrovik.mppsenforcementplus.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpace.EStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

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
        assertTrue(Math.abs(spaces.get("5001").time - 90 * 60) <= 5);
        assertEquals(EStatus.VIOLATION, spaces.get("5002").status);
        assertEquals(EStatus.EXPIRING, spaces.get("5003").status);
        assertEquals(EStatus.FREE, spaces.get("5004").status);
        assertEquals(EStatus.VIOLATION, spaces.get("5005").status);
        assertEquals(EStatus.FREE, spaces.get("5006").status);
    }

    @Test
    public void zoneWithoutSpacesListsThePlates() {
        Map<String, ParkingSpace> plates = zoneStatus(102);

        assertEquals(2, plates.size());
        ParkingSpace expired = plates.get("LPR4411");
        assertEquals(EStatus.VIOLATION, expired.status);
        assertEquals("IL", expired.licSate);
        assertEquals(9005, expired.uid);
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

        Session.getInstance().token = "wrong";
        updater.refreshInThread();
        await(() -> recorder.results.size() == 2);
        assertTrue(recorder.errors.isEmpty());

        backend.stop();
        updater.refreshInThread();
        await(() -> recorder.results.size() == 3);
        assertEquals("[Unable to verify parking status]", recorder.errors.toString());
        for (int i = 1; i < 3; i++) {
            Map<String, ParkingSpace> spaces = byKey(recorder.results.get(i));
            assertEquals(EStatus.VIOLATION, spaces.get("5002").status);
            assertEquals(EStatus.OCCUPIED, spaces.get("5001").status);
        }
    }
}
