/*
 * Stores sub-zones through SubZonesTable on a fresh database and reads them back by parent zone
 * and by id. It checks that every field survives, that a zone's list comes in id order whatever
 * the insert order, and that refreshItems replaces the stored set unless it is given an empty
 * list.
 */
package com.garrovik.mppsenforcementplus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubZonesTableTest {

    private SubZonesTable table;

    /**
     * Each test starts and ends on an emptied database, so ids reused across tests cannot collide.
     */
    @Before
    public void setUp() {
        AppTestSupport.freshDatabase();
        table = new SubZonesTable(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppTestSupport.freshDatabase();
    }

    private static SubZone subZone(int id, int parkingZoneId, String name, int spaces) {
        SubZone subZone = new SubZone();
        subZone.id = id;
        subZone.parkingZoneId = parkingZoneId;
        subZone.name = name;
        subZone.parkingSpacesAmount = spaces;
        return subZone;
    }

    @Test
    public void subZonesAreReadByTheirZoneInIdOrder() {
        // Sub-zone 12 is stored before 4, so the list below coming back as 4 then 12 shows
        // ordering by id, not by insertion.
        table.refreshItems(Arrays.asList(subZone(12, 1, "North", 20), subZone(4, 1, "South", 8),
                subZone(6, 2, "East", 5)));

        List<SubZone> zoneOne = table.getItemsByParentId(1);

        assertEquals(2, zoneOne.size());
        assertEquals(4, zoneOne.get(0).id);
        assertEquals("South", zoneOne.get(0).name);
        assertEquals(8, zoneOne.get(0).parkingSpacesAmount);
        assertEquals(1, zoneOne.get(0).parkingZoneId);
        assertEquals(12, zoneOne.get(1).id);
        // A zone with no sub-zones gives an empty list, not null.
        assertTrue(table.getItemsByParentId(3).isEmpty());

        SubZone east = table.getById(6);
        assertEquals("East", east.name);
        assertEquals(5, east.parkingSpacesAmount);
        assertEquals(2, east.parkingZoneId);
    }

    @Test
    public void refreshReplacesAllSubZonesButAnEmptyListKeepsThem() {
        table.refreshItems(Collections.singletonList(subZone(1, 1, "Old", 1)));
        table.refreshItems(Collections.singletonList(subZone(2, 1, "New", 1)));
        table.refreshItems(Collections.emptyList());

        // Id 1 is gone after the second refresh, and the empty third refresh keeps id 2.
        assertNull(table.getById(1));
        assertEquals("New", table.getById(2).name);
    }
}
