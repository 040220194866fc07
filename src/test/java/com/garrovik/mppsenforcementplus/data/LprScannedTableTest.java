/*
 * Checks LprScannedTable, the store of plate scans, on a fresh Robolectric database for each test.
 * One test takes a scan through insert, getById and update, and confirms that the millisecond
 * timestamp and the other fields survive. The other test shows that inserting a scan with the same
 * zone, state, plate and camera as a stored one reuses the stored row's id. It also covers lookup
 * by zone, lookup by zone plus plate and camera, and deletion by id.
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

@RunWith(RobolectricTestRunner.class)
public class LprScannedTableTest {

    private LprScannedTable table;

    @Before
    public void setUp() {
        AppTestSupport.freshDatabase();
        table = new LprScannedTable(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppTestSupport.freshDatabase();
    }

    /**
     * The fixed camera cam1 and token tok let the tests look scans up by camera and check that the
     * token is stored.
     */
    private static LprScanned scan(long parkingZoneId, String ls, String ln, long timestamp) {
        LprScanned scan = new LprScanned();
        scan.parkingZoneId = parkingZoneId;
        scan.devName = "cam1";
        scan.ls = ls;
        scan.ln = ln;
        scan.timestamp = timestamp;
        scan.token = "tok";
        return scan;
    }

    @Test
    public void acknowledgingAScanKeepsItsMillisecondTimestamp() {
        // 1700000000123 has a non-zero millisecond part, so storing the time in whole seconds
        // would read back as 1700000000000 and fail.
        long id = table.insert(scan(5, "CA", "7ABC123", 1700000000123L));

        LprScanned read = table.getById(id);
        assertEquals(1700000000123L, read.timestamp);

        read.isAcknowledged = true;
        // The update writes the whole row, so the checks that follow confirm that the fields other
        // than isAcknowledged kept their values.
        table.update(read);

        LprScanned acknowledged = table.getById(id);
        assertTrue(acknowledged.isAcknowledged);
        assertEquals(1700000000123L, acknowledged.timestamp);
        assertEquals("7ABC123", acknowledged.ln);
        assertEquals("tok", acknowledged.token);
    }

    @Test
    public void aScanAgainReplacesItsRowAndScansAreFoundByZoneOrPlateAndRemovedById() {
        long first = table.insert(scan(5, "CA", "AAA111", 1L));
        long second = table.insert(scan(5, "NV", "BBB222", 2L));
        // The same plate in zone 6 is not a repeat of zone 5's scan, which is why zone 5 still
        // ends with two rows.
        table.insert(scan(6, "CA", "AAA111", 3L));
        // Rescanning returns the first id and, as checked below, overwrites that row's timestamp
        // from 1 to 4.
        assertEquals(first, table.insert(scan(5, "CA", "AAA111", 4L)));

        assertEquals(2, table.get(5).size());
        assertEquals(first, table.get(5).get(0).id);
        assertEquals(4L, table.getById(first).timestamp);
        assertEquals(1, table.get(5, "CA", "AAA111", "cam1").size());
        // A camera with no matching scan gives null, not an empty list.
        assertNull(table.get(5, "CA", "AAA111", "cam2"));

        table.delete(second);
        assertNull(table.getById(second));
        assertEquals(1, table.get(5).size());
    }
}
