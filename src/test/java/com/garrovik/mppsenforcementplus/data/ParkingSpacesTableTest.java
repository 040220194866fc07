/*
 * Stores parking spaces through ParkingSpacesTable on a fresh app database and reads them back per
 * parking zone. It checks that each zone's map is keyed by space id, and that a refresh replaces
 * the stored set unless it is given an empty list.
 */
package com.garrovik.mppsenforcementplus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrovik.mppsenforcementplus.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParkingSpacesTableTest {

    private ParkingSpacesTable table;

    /**
     * Wiping the database before and after each test keeps rows from one test out of the next.
     */
    @Before
    public void setUp() {
        AppTestSupport.freshDatabase();
        table = new ParkingSpacesTable(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppTestSupport.freshDatabase();
    }

    private static ParkingSpace space(int id, String number, int parkingZoneId, int subzoneId) {
        ParkingSpace space = new ParkingSpace();
        space.id = id;
        space.number = number;
        space.parkingZoneId = parkingZoneId;
        space.subzoneId = subzoneId;
        return space;
    }

    @Test
    public void spacesOfAZoneAreKeyedByTheirId() {
        table.refreshItems(Arrays.asList(space(10, "A1", 1, 3), space(11, "A2", 1, 4), space(20, "B1", 2, 5)));

        Map<Integer, ParkingSpace> zoneOne = table.getItemsByParkingZoneId(1);

        assertEquals(2, zoneOne.size());
        ParkingSpace a2 = zoneOne.get(11);
        assertEquals("A2", a2.number);
        assertEquals(1, a2.parkingZoneId);
        assertEquals(4, a2.subzoneId);
        // A space in zone 1 has subzone 3, so the empty result for 3 shows the lookup goes by
        // parking zone id. It also shows that an unknown zone gives an empty map rather than null.
        assertTrue(table.getItemsByParkingZoneId(3).isEmpty());
    }

    @Test
    public void refreshReplacesAllSpacesButAnEmptyListKeepsThem() {
        table.refreshItems(Collections.singletonList(space(10, "A1", 1, 3)));
        table.refreshItems(Collections.singletonList(space(20, "B1", 1, 3)));
        table.refreshItems(Collections.emptyList());

        // After the second refresh only id 20 remains, and the empty third call leaves it in
        // place.
        assertEquals(Collections.singleton(20), table.getItemsByParkingZoneId(1).keySet());
    }
}
