/*
 * Exercises ParkingSpaceController on a fresh Robolectric database. Each test first calls open()
 * to set a zone and its spaces, then reads the counts, the status lists, the filtered clone list
 * and the scan rows kept in LprScannedTable. setUp stores one space in zone 1 and none in zone 2,
 * and the tests use zone 2 for spaces that come only from plate scans. setUp sets the session
 * token before building the controller, and tearDown clears it, so the token does not stay for
 * later tests.
 */
package com.garrovik.mppsenforcementplus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.data.ParkingSpace.EStatus;
import com.garrovik.mppsenforcementplus.webservice.Session;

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
public class ParkingSpaceControllerTest {

    private static final int ZONE_WITH_SPACES = 1;
    private static final int SCAN_ONLY_ZONE = 2;

    private Context context;
    private ParkingSpaceController controller;
    private LprScannedTable lprScannedTable;

    @Before
    public void setUp() {
        AppTestSupport.freshDatabase();
        context = RuntimeEnvironment.getApplication();
        ParkingSpace stored = space("1", 0, EStatus.FREE);
        stored.id = 1;
        stored.parkingZoneId = ZONE_WITH_SPACES;
        new ParkingSpacesTable(context).refreshItems(Collections.singletonList(stored));
        lprScannedTable = new LprScannedTable(context);
        // scannedPlateIsStoredOnceAndShownNewestFirst expects this token on the stored scan, and
        // plate() sets no token of its own.
        Session.getInstance().token = "tok";
        controller = new ParkingSpaceController(context);
    }

    @After
    public void tearDown() {
        AppTestSupport.freshDatabase();
        Session.getInstance().token = null;
    }

    private static ParkingSpace space(String number, int subzoneId, EStatus status) {
        ParkingSpace space = new ParkingSpace();
        space.number = number;
        space.subzoneId = subzoneId;
        space.status = status;
        return space;
    }

    /**
     * A plate-scan space in zone 2 from camera cam1, marked isScanLpr and in VIOLATION, so it
     * counts as a violation unless a test changes its status.
     */
    private static ParkingSpace plate(String state, String number) {
        ParkingSpace space = new ParkingSpace();
        space.licSate = state;
        space.licNumber = number;
        space.devName = "cam1";
        space.parkingZoneId = SCAN_ONLY_ZONE;
        space.isScanLpr = true;
        space.status = EStatus.VIOLATION;
        return space;
    }

    private static LprScanned scan(String state, String number) {
        LprScanned scan = new LprScanned();
        scan.parkingZoneId = SCAN_ONLY_ZONE;
        scan.devName = "cam1";
        scan.ls = state;
        scan.ln = number;
        return scan;
    }

    /**
     * The zone is set before the spaces, so setItems runs for this zone.
     */
    private void open(int zoneId, ParkingSpace... spaces) {
        ParkingZone zone = new ParkingZone();
        zone.id = zoneId;
        controller.setCurrentParkingZone(zone);
        controller.setItems(new ArrayList<>(Arrays.asList(spaces)));
    }

    /**
     * getNumberVar is the number shown for a space. For a scanned plate it is the state followed
     * by the plate, so CA and AAA111 give CAAAA111.
     */
    private static List<String> numbers(List<ParkingSpace> spaces) {
        List<String> result = new ArrayList<>();
        for (ParkingSpace space : spaces) {
            result.add(space.getNumberVar());
        }
        return result;
    }

    @Test
    public void statusListsAndCountsFollowTheSpacesStatuses() {
        ParkingSpace ticketed = space("3", 0, EStatus.VIOLATION);
        ticketed.isTicketed = true;
        ParkingSpace acknowledged = space("4", 0, EStatus.VIOLATION);
        acknowledged.isAcknowledged = true;
        open(ZONE_WITH_SPACES, space("10", 0, EStatus.OCCUPIED), space("5", 0, EStatus.VIOLATION), ticketed,
                acknowledged, space("2", 0, EStatus.EXPIRING), space("1", 0, EStatus.FREE));

        // Of the six spaces, 10 is occupied, 2 is expiring, and 3, 4 and 5 are in violation. Space
        // 1 is free and adds only to totalCount.
        assertEquals(6, controller.totalCount);
        assertEquals(1, controller.occupiedCount);
        assertEquals(1, controller.expiringCount);
        assertEquals(3, controller.violatedCount);
        // Numbers sort by value, so 10 comes after 5; plain text order would put it right after 1.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "10"), numbers(controller.getItems()));
        assertEquals(Arrays.asList("10"), numbers(controller.getOccupiedItems()));
        assertEquals(Arrays.asList("2"), numbers(controller.getExpiringItems()));
        assertEquals(Arrays.asList("3", "4", "5"), numbers(controller.getViolationItems()));
        // Both calls leave out the ticketed space 3. With true, the acknowledged space 4 is left
        // out as well.
        assertEquals(Arrays.asList("4", "5"), numbers(controller.getViolations(false)));
        assertEquals(Arrays.asList("5"), numbers(controller.getViolations(true)));
    }

    @Test
    public void filtersNarrowTheShownSpacesByStatusNumberAndSubZone() {
        open(ZONE_WITH_SPACES, space("A1", 1, EStatus.OCCUPIED), space("A2", 1, EStatus.VIOLATION),
                space("B1", 2, EStatus.VIOLATION), space("B12", 2, EStatus.FREE));

        controller.setFilterByStatus(EStatus.VIOLATION);
        // The status filter alone keeps A2 and B1; adding subzone 2 narrows that to B1, so the
        // filters combine.
        assertEquals(Arrays.asList("A2", "B1"), numbers(controller.getCloneItems()));
        controller.setFilterBySubzone(2);
        assertEquals(Arrays.asList("B1"), numbers(controller.getCloneItems()));

        controller.resetFilters();
        // Number matching ignores case and accepts part of a number, so b1 matches both B1 and
        // B12.
        controller.setFilterByNumber("b1");
        assertEquals(Arrays.asList("B1", "B12"), numbers(controller.getCloneItems()));
        // refreshStatus rebuilds the violation list from the filtered items, giving only B1.
        // violatedCount still counts A2 and B1 across the whole zone.
        controller.refreshStatus();
        assertEquals(Arrays.asList("B1"), numbers(controller.getViolationItems()));
        assertEquals(2, controller.violatedCount);

        controller.resetFilters();
        // resetFilters also cleared the number filter, so subzone 1 alone shows A1 and A2.
        controller.setFilterBySubzone(1);
        assertEquals(Arrays.asList("A1", "A2"), numbers(controller.getCloneItems()));
    }

    @Test
    public void savedScansJoinTheSpacesAndAScanAlreadyAmongThemIsDeleted() {
        // Both scans are saved before the controller sees any spaces. The NV scan matches the
        // reported space and should be deleted, while the CA scan should join the items.
        long keptId = lprScannedTable.insert(scan("CA", "AAA111"));
        long duplicateId = lprScannedTable.insert(scan("NV", "BBB222"));

        ParkingSpace reported = plate("NV", "BBB222");
        // Making the reported plate OCCUPIED gives one occupied space, while the merged CA scan is
        // the single violation.
        reported.status = EStatus.OCCUPIED;
        open(SCAN_ONLY_ZONE, reported);

        assertNull(lprScannedTable.getById(duplicateId));
        assertNotNull(lprScannedTable.getById(keptId));
        assertEquals(Arrays.asList("CAAAA111", "NVBBB222"), numbers(controller.getCloneItems()));
        assertEquals(1, controller.getScanLpritems().size());
        // Only the merged scan is a scan item, and it is linked to its stored row by lprScannedId.
        assertEquals(keptId, controller.getScanLpritems().get(0).lprScannedId);
        assertEquals(1, controller.violatedCount);
        assertEquals(1, controller.occupiedCount);
    }

    @Test
    public void scannedPlateIsStoredOnceAndShownNewestFirst() {
        // addScanLpr plays the violation alert, and Robolectric's media player has to know the
        // sound before it can play it.
        AppTestSupport.addNotificationSound();
        open(SCAN_ONLY_ZONE);

        ParkingSpace first = plate("CA", "AAA111");
        controller.addScanLpr(first);
        controller.addScanLpr(plate("NV", "BBB222"));
        // A rescan of CA AAA111 adds no stored row and no shown item, but getScanLpritems still
        // gets a third entry.
        controller.addScanLpr(plate("CA", "AAA111"));

        List<LprScanned> stored = lprScannedTable.get(SCAN_ONLY_ZONE);
        assertEquals(2, stored.size());
        assertEquals("AAA111", stored.get(0).ln);
        assertEquals("tok", stored.get(0).token);
        // addScanLpr writes the stored row's id back into the space it was given.
        assertEquals(stored.get(0).id, first.lprScannedId);
        // NV is listed before CA even though CA was scanned again last, so a repeat does not move
        // a plate to the top.
        assertEquals(Arrays.asList("NVBBB222", "CAAAA111"), numbers(controller.getCloneItems()));
        assertEquals(2, controller.violatedCount);
        assertEquals(3, controller.getScanLpritems().size());
    }

    @Test
    public void acknowledgingAScanAndTakingItBackIsStored() {
        AppTestSupport.addNotificationSound();
        open(SCAN_ONLY_ZONE);
        ParkingSpace scan = plate("CA", "AAA111");
        controller.addScanLpr(scan);

        // Acknowledgement uses the stored scan id that addScanLpr set on the space, and each call
        // is written through to LprScannedTable.
        controller.triggerAcknowlegedLPR(scan.lprScannedId, true);
        assertTrue(lprScannedTable.getById(scan.lprScannedId).isAcknowledged);
        controller.triggerAcknowlegedLPR(scan.lprScannedId, false);
        assertFalse(lprScannedTable.getById(scan.lprScannedId).isAcknowledged);
    }
}
