/*
 * Checks the download updaters against the test backend: zones with their sub-zones, spaces and
 * three dictionaries end up in the local tables, and a refused or lost download leaves what is
 * already stored. setUp logs in as officer1 and gives zonesUpdater a delegate that records each
 * answer, either the id list or the error text, in one list in arrival order. fetch runs an
 * updater and waits until its sender is idle, after which the assertions read the tables directly.
 */
package com.garrovik.mppsenforcementplus.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrovik.mppsenforcementplus.data.DictionaryTable;
import com.garrovik.mppsenforcementplus.data.DictionaryType;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpacesTable;
import com.garrovik.mppsenforcementplus.data.ParkingZone;
import com.garrovik.mppsenforcementplus.data.ParkingZonesTable;
import com.garrovik.mppsenforcementplus.data.SubZone;
import com.garrovik.mppsenforcementplus.data.SubZonesTable;
import com.garrovik.mppsenforcementplus.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** ParkingZonesUpdater, ParkingSpacesUpdater and DictionaryRequestUpdater: downloads into the local tables. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DownloadUpdatersTest extends BackendTest {

    /**
     * Holds one entry per delegate call, so its size counts zone answers and its order shows which
     * came first.
     */
    private final List<String> zonesAnswers = new ArrayList<>();
    private ParkingZonesUpdater zonesUpdater;

    @Before
    public void setUp() {
        logIn("officer1", "pass1");
        zonesUpdater = new ParkingZonesUpdater(app());
        zonesUpdater.setDelegate(new ParkingZonesUpdater.Delegate() {
            @Override
            public void updaterResult(List<ParkingZone> localParkingZoneList) {
                zonesAnswers.add(ids(localParkingZoneList));
            }

            @Override
            public void updaterError(String error) {
                zonesAnswers.add(error);
            }
        });
    }

    private static String ids(List<ParkingZone> zones) {
        List<Integer> ids = new ArrayList<>();
        for (ParkingZone zone : zones) {
            ids.add(zone.id);
        }
        return ids.toString();
    }

    /**
     * run only starts the request, and awaitDone keeps idling the main looper until the sender is
     * idle.
     */
    private static void fetch(Updater updater) {
        updater.run();
        awaitDone(updater);
    }

    private static DictionaryRequestUpdater dictionaryUpdater(String action) {
        DictionaryRequestUpdater updater = new DictionaryRequestUpdater(app());
        updater.setCurrentAction(action);
        return updater;
    }

    private static String dictionary(String tableName) {
        List<String> items = new ArrayList<>();
        for (DictionaryType type : new DictionaryTable(app()).getAllItems(tableName)) {
            items.add(type.id + " " + type.description);
        }
        return items.toString();
    }

    @Test
    public void zonesOfTheOrganisationAreStoredWithTheirSubZones() {
        fetch(zonesUpdater);
        // The delegate answer is posted separately, so the test waits for it as well as for the
        // sender.
        await(() -> !zonesAnswers.isEmpty());

        assertEquals("[[101, 102, 103]]", zonesAnswers.toString());
        List<ParkingZone> stored = new ParkingZonesTable(app()).getAllItems();
        assertEquals("[101, 102, 103]", ids(stored));
        // Index 1 is zone 102, following the id order asserted just above.
        ParkingZone station = stored.get(1);
        assertEquals("1 Station Sq", station.address);
        assertEquals(39.7817, station.latitude, 1e-9);
        assertEquals(300, station.soonExpireTime);
        assertEquals(1, station.clientId);
        // Sub-zones are read back by the id of their parent zone.
        List<SubZone> subZones = new SubZonesTable(app()).getItemsByParentId(101);
        assertEquals(3, subZones.size());
        assertEquals("South side", subZones.get(1).name);
        assertEquals(2, subZones.get(1).parkingSpacesAmount);
        assertTrue(new Preferences(app()).getLong(Preferences.LAST_PARKING_ZONES_UPDATE_PREF) > 0);
    }

    @Test
    public void spacesOfTheOrganisationAreStoredByZoneAndSubZone() {
        fetch(new ParkingSpacesUpdater(app()));

        ParkingSpacesTable table = new ParkingSpacesTable(app());
        // The map is keyed by space id, so space 5005 is looked up directly.
        Map<Integer, ParkingSpace> mainStreet = table.getItemsByParkingZoneId(101);
        assertEquals(6, mainStreet.size());
        assertEquals("5", mainStreet.get(5005).number);
        assertEquals(1012, mainStreet.get(5005).subzoneId);
        assertEquals(3, table.getItemsByParkingZoneId(103).size());
        // Zone 201 gets no spaces from this organisation's download.
        assertTrue(table.getItemsByParkingZoneId(201).isEmpty());
        assertTrue(new Preferences(app()).getLong(Preferences.LAST_PARKING_SPACE_UPDATE_PREF) > 0);
    }

    @Test
    public void eachDictionaryIsStoredInItsOwnTable() {
        fetch(dictionaryUpdater(DictionaryRequestUpdater.ACTION_REGISTRATION_TYPES));
        fetch(dictionaryUpdater(DictionaryRequestUpdater.ACTION_VEHICLE_BODY_TYPES));
        fetch(dictionaryUpdater(DictionaryRequestUpdater.ACTION_VIOLATION_TYPES));

        // Each action fills only its own table, and the items are listed in id order with their
        // descriptions.
        assertEquals("[1 Passenger, 2 Commercial, 3 Motorcycle]", dictionary(DictionaryTable.REGISTRATION_TABLE_NAME));
        assertEquals("[1 Sedan, 2 SUV, 3 Pickup, 4 Van]", dictionary(DictionaryTable.VEHICLE_TABLE_NAME));
        assertEquals("[1 Expired meter, 2 No parking zone, 3 Blocking driveway]",
                dictionary(DictionaryTable.VIOLATION_TABLE_NAME));
    }

    @Test
    public void refusedOrLostDownloadsKeepTheStoredData() {
        ParkingSpacesUpdater spacesUpdater = new ParkingSpacesUpdater(app());
        DictionaryRequestUpdater violationsUpdater = dictionaryUpdater(DictionaryRequestUpdater.ACTION_VIOLATION_TYPES);
        fetch(zonesUpdater);
        fetch(spacesUpdater);
        fetch(violationsUpdater);
        await(() -> zonesAnswers.size() == 1);
        Preferences preferences = new Preferences(app());
        long spacesUpdated = preferences.getLong(Preferences.LAST_PARKING_SPACE_UPDATE_PREF);

        // With a wrong token the three downloads are refused; after that, the stopped server makes
        // the zones download time out.
        Session.getInstance().token = "wrong";
        fetch(zonesUpdater);
        fetch(spacesUpdater);
        fetch(violationsUpdater);
        backend.stop();
        fetch(zonesUpdater);
        await(() -> zonesAnswers.size() == 2);

        // For index 1 to be the timeout, the refused zones download must have added no answer at
        // all.
        assertEquals(RequestSender.TIMEOUT_ERROR, zonesAnswers.get(1));
        assertEquals(3, new ParkingZonesTable(app()).getAllItems().size());
        assertEquals(3, new SubZonesTable(app()).getItemsByParentId(101).size());
        assertEquals(6, new ParkingSpacesTable(app()).getItemsByParkingZoneId(101).size());
        // The unchanged timestamp shows that the failed spaces downloads did not count as updates.
        assertEquals(spacesUpdated, preferences.getLong(Preferences.LAST_PARKING_SPACE_UPDATE_PREF));
        assertEquals(3, new DictionaryTable(app()).getAllItems(DictionaryTable.VIOLATION_TABLE_NAME).size());
    }
}
