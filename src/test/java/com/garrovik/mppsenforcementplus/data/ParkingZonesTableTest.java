/*
 * Round-trips parking zones through ParkingZonesTable on a fresh database. Every column written by
 * refreshItems must read back through getById. Client-scoped listing and search must keep to one
 * client while matching a zipcode fragment or a city in any case. A refresh must replace the whole
 * set except when the list is empty.
 */
package com.garrovik.mppsenforcementplus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garrovik.mppsenforcementplus.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParkingZonesTableTest {

    private ParkingZonesTable table;

    @Before
    public void setUp() {
        AppTestSupport.freshDatabase();
        table = new ParkingZonesTable(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppTestSupport.freshDatabase();
    }

    /**
     * Fills every column with a checkable value, with the name derived from the number, e.g. "12"
     * gives "Zone 12". Only id, number, client, city and zipcode vary between zones, which is all
     * the listing and search tests need.
     */
    private static ParkingZone zone(int id, String number, int clientId, String city, String zipcode) {
        ParkingZone zone = new ParkingZone();
        zone.id = id;
        zone.number = number;
        zone.clientId = clientId;
        zone.name = "Zone " + number;
        zone.address = "1 Main St";
        zone.city = city;
        zone.state = "CA";
        zone.zipcode = zipcode;
        zone.country = "US";
        zone.latitude = 37.5;
        zone.longitude = -122.25;
        zone.soonExpireTime = 15;
        return zone;
    }

    private static List<String> numbers(List<ParkingZone> zones) {
        List<String> result = new ArrayList<>();
        for (ParkingZone zone : zones) {
            result.add(zone.number);
        }
        return result;
    }

    @Test
    public void storedZoneReadsBackWithEveryColumnIncludingZipcode() {
        table.refreshItems(Collections.singletonList(zone(7, "12", 3, "Oakland", "94607")));

        ParkingZone read = table.getById(7);

        assertEquals("12", read.number);
        assertEquals(3, read.clientId);
        assertEquals("Zone 12", read.name);
        assertEquals("1 Main St", read.address);
        assertEquals("Oakland", read.city);
        assertEquals("CA", read.state);
        assertEquals("94607", read.zipcode);
        assertEquals("US", read.country);
        // A delta of 0 demands the exact double back, so the stored column must keep values such
        // as 37.5 and -122.25 without loss.
        assertEquals(37.5, read.latitude, 0);
        assertEquals(-122.25, read.longitude, 0);
        assertEquals(15, read.soonExpireTime);
        // An id never stored gives null rather than an exception.
        assertNull(table.getById(8));
    }

    @Test
    public void clientListAndSearchKeepToTheClientAndMatchZipcodeOrCity() {
        table.refreshItems(Arrays.asList(zone(1, "9", 3, "Oakland", "94607"),
                zone(2, "10", 3, "Berkeley", "94704"), zone(3, "8", 4, "Oakland", "94607")));

        // Zone 3 belongs to client 4, so the client-3 list holds only the zones numbered 9 and 10.
        assertEquals(Arrays.asList("10", "9"), numbers(table.getAllItems(3)));
        // "4607" is only part of "94607", so zipcode search matches a fragment. Zone 3 shares that
        // zipcode but is left out by its client.
        assertEquals(Arrays.asList("9"), numbers(table.search("4607", 3)));
        // The lower-case "oakland" still finds the zone in "Oakland", so the city match ignores
        // case.
        assertEquals(Arrays.asList("9"), numbers(table.search("oakland", 3)));
        // Without a client id, search spans clients and finds both Oakland zones.
        assertEquals(Arrays.asList("8", "9"), numbers(table.search("oakland")));
    }

    @Test
    public void refreshReplacesAllZonesButAnEmptyListKeepsThem() {
        table.refreshItems(Arrays.asList(zone(1, "1", 3, "A", "1"), zone(2, "2", 3, "B", "2")));
        table.refreshItems(Collections.singletonList(zone(5, "5", 3, "C", "5")));
        table.refreshItems(new ArrayList<ParkingZone>());

        // The unscoped getAllItems counts zones of every client, yet only the zone from the second
        // refresh survives.
        assertEquals(Arrays.asList("5"), numbers(table.getAllItems()));
    }
}
