/*
 * Keeps the in-memory parking spaces of the current zone, builds filtered and per-status views of
 * them, and merges license-plate scans into the same list. setCurrentParkingZone sets haveSpaces,
 * which is true when ParkingSpacesTable stores spaces for the zone. That flag decides whether
 * items are sorted or shown newest first, and whether scans are saved to LprScannedTable. setItems
 * replaces the list and merges saved scans, and addScanLpr adds one scan at a time; both finish by
 * calling refreshStatus, which rebuilds the counts and status lists. Call setCurrentParkingZone
 * before setItems, because setItems reads the flag and the zone.
 */
package com.garrovik.mppsenforcementplus.data;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.google.common.collect.Lists;
import com.garrovik.mppsenforcementplus.webservice.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParkingSpaceController {
    /**
     * Master list; sorted by refreshStatus when haveSpaces, otherwise kept in arrival order and
     * exposed reversed so the newest entries come first.
     */
    private List<ParkingSpace> items;
    /**
     * Violations that are not ticketed, rebuilt by refreshStatus.
     */
    private List<ParkingSpace> itemsViolation;
    /**
     * Violations that are neither ticketed nor acknowledged, rebuilt by refreshStatus.
     */
    private List<ParkingSpace> itemsViolationWithoutAcknowl;

    /*** filtered copy of the items handed out to views ***/
    private List<ParkingSpace> cloneItems;

    /*** spaces currently occupied ***/
    private List<ParkingSpace> occupiedItems;

    /*** spaces currently violated ***/
    private List<ParkingSpace> violationItems;

    /*** spaces currently expiring ***/
    private List<ParkingSpace> expiringItems;

    /**
     * Every scan received, repeats included; created as a CopyOnWriteArrayList by addScanLpr or as
     * an ArrayList by setItems, whichever runs first.
     */
    private List<ParkingSpace> scanLprItems;

    /*** current active filters ***/
    private ParkingSpace.EStatus statusFilter;
    private String numberFilter;
    /**
     * Any negative value disables the subzone filter; -1 is the default.
     */
    private int subzoneIdFilter;

    /**
     * Set by refreshStatus from all items, ignoring filters.
     */
    public int occupiedCount;
    public int violatedCount;
    public int expiringCount;
    public int totalCount;

    private ParkingZone currentParkingZone;

    private LprScannedTable lprScannedTable;
    private Session session;
    private ParkingSpacesTable parkingSpacesTable;
    /**
     * Maps getNumberVar() to its space; a later space with the same number replaces the earlier
     * one.
     */
    private HashMap<String, ParkingSpace> itemsHashNumb;

    /**
     * Time in ms of the last sound that played; 0 means none has played yet.
     */
    private long lastLprSoundPlayRequested = 0;
    private Context context;

    public ParkingSpaceController(Context context) {
        this.context = context;
        subzoneIdFilter = -1;

        // The fields are still null here, so both tables are always created.
        if(parkingSpacesTable == null) {
            parkingSpacesTable = new ParkingSpacesTable(context);
        }

        if(lprScannedTable == null) {
            lprScannedTable = new LprScannedTable(context);
        }

        session = Session.getInstance();
        itemsHashNumb = new HashMap<String, ParkingSpace>();
        lastLprSoundPlayRequested = 0;
    }


    /**
     * Returns the same list instance on every call, cleared and refilled, so a list handed out
     * earlier changes under its holder. An item must pass all three filters. Example: subzone
     * filter 3, no status filter, number filter "AB": an item in subzone 3 numbered "xab12"
     * passes, because its upper-cased number "XAB12" contains "AB".
     */
    public synchronized List<ParkingSpace> getCloneItems() {
        if(cloneItems == null) {
            cloneItems = new ArrayList<ParkingSpace>();
        }
        else {
            cloneItems.clear();
        }
        if(items != null && !items.isEmpty()) {
            for(ParkingSpace item : items) {
                boolean statusMatches;
                boolean zoneIdMatches;
                boolean numberMatches;

                zoneIdMatches = !(subzoneIdFilter >= 0 && item.subzoneId != subzoneIdFilter); // if zone is filtered, check match, else allways match

                statusMatches = !(statusFilter != null && item.status.compareTo(statusFilter) != 0); // if status is filtered, check match, else allways match


                // setFilterByNumber upper-cases the filter, so the match ignores case; an empty
                // filter matches every item, since every string contains "".
                numberMatches = !(numberFilter != null && !item.getNumberVar().toUpperCase().contains(numberFilter)); // if number is filtered, check match, else allways match

                if (statusMatches && zoneIdMatches && numberMatches) {
                    cloneItems.add(item);
                }
            }
        }

        // Without stored spaces, items are in arrival order, so reversing puts the newest scans
        // first, the same order getItems returns.
        if(!haveSpaces) {
            Collections.reverse(cloneItems);
        }

        return cloneItems;
    }

    public LprScannedTable getLprScannedTable(){
        return lprScannedTable;
    }

    /**
     * Sets the flag on each scan entry with this id and writes it to the stored row. Lists built
     * by refreshStatus keep the old flag until it runs again.
     */
    public void triggerAcknowlegedLPR(long id, boolean isAcknowledged){
        if(scanLprItems != null){
            for(ParkingSpace item : scanLprItems){
                if (item.lprScannedId == id){

                    item.isAcknowledged = isAcknowledged;

                    //update in db acknowledged
                    if(lprScannedTable != null){
                        LprScanned lprScanned = lprScannedTable.getById(item.lprScannedId);
                        if(lprScanned != null){
                            lprScanned.isAcknowledged = isAcknowledged;
                            lprScannedTable.update(lprScanned);
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires scanLprItems to exist already, which setItems or addScanLpr ensures.
     */
    public void clearAllScanLpr() {
        scanLprItems.clear();
    };

    // inserts a scanned plate and alerts on violations while in scan mode
    public synchronized void addScanLpr(ParkingSpace item) {
        if(item == null || item.getNumberVar() == null) {
            return;
        }

        // The plate lookup decides whether this is a new plate or a repeat of one already in
        // items.
        ParkingSpace existing = getByNumber(item.getNumberVar());

        if(existing == null) {

            // Scans are saved only for zones without stored spaces, where scanned plates make up
            // the list.
            if(!haveSpaces && lprScannedTable != null) {
                // persist the scanned plate for the current zone
                LprScanned lprScanned = new LprScanned();
                lprScanned.parkingZoneId = item.parkingZoneId;
                lprScanned.devName = item.devName;
                if (lprScanned.devName == null) {
                    lprScanned.devName = "";
                }

                lprScanned.ls      = item.licSate;
                lprScanned.ln      = item.licNumber;
                lprScanned.timestamp = System.currentTimeMillis();

                if (session != null) {
                    lprScanned.token = session.token;
                }
                long rowInserted = lprScannedTable.insert(lprScanned);
                // A negative row id leaves lprScannedId unchanged.
                if(rowInserted >= 0) {
                    item.lprScannedId = rowInserted;
                }
            }

            itemsHashNumb.put(item.getNumberVar(), item);

            if(items == null) {
                items = new ArrayList<>();
            }

            items.add(item);
            // Recounts so the new plate appears in the counts and status lists.
            refreshStatus();
        }
        else {
            // Set proper status for the item to determine alerting below
            item.status = existing.status;
        }

        if(scanLprItems == null){
            scanLprItems = new CopyOnWriteArrayList<ParkingSpace>();
        }
        // Each scan is appended, new or repeat, so one plate can appear here several times.
        scanLprItems.add(item);

        // alert
        if(item.status == ParkingSpace.EStatus.VIOLATION && (existing == null || !existing.isAcknowledged)) {
            playLprSound();
        }
    }

    /**
     * Plays the default notification sound at most once per second. Example: last play at 5000 ms,
     * request at 5800 ms gives 800, so nothing plays and the timestamp stays; a request at 6001 ms
     * plays and records 6001.
     */
    private void playLprSound() {
        long requestedTime = System.currentTimeMillis();

        if(0 == lastLprSoundPlayRequested || (requestedTime - lastLprSoundPlayRequested) > 1000) {
            lastLprSoundPlayRequested = requestedTime;

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        }
    }

    /**
     * Deletes each scanned, unticketed violation from the table and from all lists; itemsViolation
     * only holds unticketed ones. Items are gathered first, because removing from itemsViolation
     * while looping over it would fail.
     */
    public void deleteLPRScanned(ParkingZone item) {

        if(itemsViolation != null){
            List<ParkingSpace> toRemove = new ArrayList<>();
            for (ParkingSpace violationItem : itemsViolation){
                if(violationItem.isScanLpr){
                    lprScannedTable.delete(violationItem.lprScannedId);
                    toRemove.add(violationItem);
                }
            }

            for (ParkingSpace removeItem : toRemove){
                removeParkingSpace(removeItem);
            }
        }
    }

    /**
     * Returns null when the map is missing or empty, or when the number is unknown.
     */
    public ParkingSpace getByNumber(String number) {
        if(itemsHashNumb != null && itemsHashNumb.size() > 0) {
            return itemsHashNumb.get(number);
        }
        else {
            return null;
        }
    }

    /**
     * Removes the item from every list by equality and from the map by its number, which drops
     * whatever space holds that number. Returns true for any non-null item, found or not. The
     * counts only change on the next refreshStatus.
     */
    public synchronized boolean removeParkingSpace(ParkingSpace item) {
        boolean ok = false;
        if(item != null) {
            if(itemsViolation != null && itemsViolation.size() > 0) {
                itemsViolation.remove(item);
            }

            if(itemsViolationWithoutAcknowl != null && itemsViolationWithoutAcknowl.size() > 0) {
                itemsViolationWithoutAcknowl.remove(item);
            }

            if(occupiedItems != null && occupiedItems.size() > 0) {
                occupiedItems.remove(item);
            }

            if(violationItems != null && violationItems.size() > 0) {
                violationItems.remove(item);
            }

            if(expiringItems != null && expiringItems.size() > 0) {
                expiringItems.remove(item);
            }

            if(cloneItems != null && cloneItems.size() > 0) {
                cloneItems.remove(item);
            }

            if(scanLprItems != null && scanLprItems.size() > 0) {
                scanLprItems.remove(item);
            }

            if(itemsHashNumb != null && itemsHashNumb.size() > 0) {
                itemsHashNumb.remove(item.getNumberVar());
            }

            if(items != null && items.size() > 0) {
                items.remove(item);
            }
            ok = true;
        }
        return ok;
    }

    public List<ParkingSpace> getItems() {
        // Lists.reverse gives a reversed view backed by items, not a copy.
        return (haveSpaces) ? items : Lists.reverse(items);
    }

    public synchronized void setItems(List<ParkingSpace> items) {
        // The old list is emptied when it is replaced, so anyone still holding it sees it empty.
        if(this.items != null && this.items != items) {
            if(!this.items.isEmpty()) {
                this.items.clear();
            }
        }

        this.items = items;

        if(this.items == null) {
            this.items = new ArrayList<>();
        }

        if(itemsHashNumb == null) {
            itemsHashNumb = new HashMap<>();
        }
        else {
            itemsHashNumb.clear();
        }

        if(scanLprItems == null) {
            // Created here as an ArrayList when no scan has arrived yet.
            scanLprItems = new ArrayList<>();
        }

        if(items != null && items.size() > 0) {
            for (ParkingSpace space : items) {
                if(space != null && space.getNumberVar() != null) {
                    itemsHashNumb.put(space.getNumberVar(), space);
                }
            }
        }

        // Saved scans of the current zone are merged only when it has no stored spaces.
        if(!haveSpaces && lprScannedTable != null && currentParkingZone != null) {
            List<LprScanned> lprItems = lprScannedTable.get(currentParkingZone.id);
            if (lprItems != null && lprItems.size() > 0) {
                for (LprScanned item : lprItems) {
                    if(item != null) {
                        ParkingSpace scannedSpace = item.toParkingSpace();
                        // A saved scan whose plate is already in the list is dropped from the scan
                        // list and deleted from the table.
                        if (itemsHashNumb.containsKey(scannedSpace.getNumberVar())) {
                            // remove lpr item from the scanedLpr list if it is already among the spaces
                            scanLprItems.remove(scannedSpace);
                            lprScannedTable.delete(item.id);
                        }
                        else {
                            // Otherwise the saved scan joins items and the map.
                            this.items.add(scannedSpace);
                            itemsHashNumb.put(scannedSpace.getNumberVar(), scannedSpace);

                            // add it to the scan list if it has not been added with the lpr broadcast yet
                            boolean scanExists = false;

                            // Matched by row id against scans already received through addScanLpr,
                            // so one row is not listed twice.
                            for(ParkingSpace scan : scanLprItems) {
                                if (scan.lprScannedId == item.id) {
                                    scanExists = true;
                                    break;
                                }
                            }

                            if(!scanExists) {
                                scanLprItems.add(scannedSpace);
                            }
                        }
                    }
                }
            }
        }

        refreshStatus();
    }

    public synchronized List<ParkingSpace> getScanLpritems() {
        return scanLprItems;
    }

    /**
     * Clears and rebuilds every status list and count from items. Each item's status must be
     * non-null, since compareTo is called on it.
     */
    public synchronized void refreshStatus() {
        if(itemsViolation == null) {
            itemsViolation = new ArrayList<>();
        }
        else {
            itemsViolation.clear();
        }

        if(itemsViolationWithoutAcknowl == null) {
            itemsViolationWithoutAcknowl = new ArrayList<>();
        }
        else {
            itemsViolationWithoutAcknowl.clear();
        }

        if(occupiedItems == null) {
            occupiedItems = new ArrayList<>();
        }
        else {
            occupiedItems.clear();
        }

        if(violationItems == null) {
            violationItems = new ArrayList<>();
        }
        else {
            violationItems.clear();
        }

        if(expiringItems == null) {
            expiringItems = new ArrayList<>();
        }
        else {
            expiringItems.clear();
        }

        occupiedCount = 0;
        expiringCount = 0;
        violatedCount = 0;
        totalCount = 0;

        if(items != null) {
            if (haveSpaces) {
                // Uses ParkingSpace.compareTo and sorts items in place.
                Collections.sort(items);
            }

            totalCount = items.size();

            // Goes through items in reverse when there are no stored spaces, so the status lists
            // also run newest first.
            for (ParkingSpace item : (haveSpaces) ? items : Lists.reverse(items)) {
                ParkingSpace.EStatus status = null;

                status = item.status;

                // With a non-empty number filter, the status lists keep only items in cloneItems,
                // which also reflects the status and subzone filters; the counts still include
                // every item. Example: 5 occupied items, 2 of them in cloneItems, gives
                // occupiedCount 5 and 2 occupiedItems. Call getCloneItems after changing filters
                // so cloneItems is current.
                boolean hasCloneItems = (numberFilter != null && !numberFilter.isEmpty()) && cloneItems != null;

                if (status.compareTo(ParkingSpace.EStatus.OCCUPIED) == 0) {
                    ++occupiedCount;
                    if (hasCloneItems) {
                        if (cloneItems.contains(item)) {
                            occupiedItems.add(item);
                        }
                    } else {
                        occupiedItems.add(item);
                    }
                } else if (status.compareTo(ParkingSpace.EStatus.EXPIRING) == 0) {
                    ++expiringCount;
                    if (hasCloneItems) {
                        if (cloneItems.contains(item)) {
                            expiringItems.add(item);
                        }
                    } else {
                        expiringItems.add(item);
                    }
                } else if (status.compareTo(ParkingSpace.EStatus.VIOLATION) == 0) {
                    ++violatedCount;
                    if (hasCloneItems) {
                        if (cloneItems.contains(item)) {
                            violationItems.add(item);
                        }
                    } else {
                        violationItems.add(item);
                    }
                    if (itemsViolation != null) {
                        if (!item.isTicketed) {
                            itemsViolation.add(item);
                        }
                    }
                    if (itemsViolationWithoutAcknowl != null) {
                        if (!item.isTicketed && !item.isAcknowledged) {
                            itemsViolationWithoutAcknowl.add(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks that compareTo behaves consistently over every pair and triple of items and logs
     * mismatches under "COMPARE". It costs n³ comparisons. The first check is that swapping two
     * items flips the sign, and the last is that a > b and b > c imply a > c.
     */
    private void validateItemsCompare() {
        for(ParkingSpace item1 : items) {
            for(ParkingSpace item2 : items) {
                if(Math.signum(item1.compareTo(item2)) != -Math.signum(item2.compareTo(item1))) {
                    Log.d("COMPARE", "issue " + item1.getNumberVar() + " VS " + item2.getNumberVar() + ": " + item1.compareTo(item2) + " != - " + item2.compareTo(item1));
                }

                if(item1 != item2) {
                    if(Math.signum(item1.compareTo(item2)) == Math.signum(item2.compareTo(item1))) {
                        for (ParkingSpace item3 : items) {
                            if(Math.signum(item1.compareTo(item3)) == Math.signum(item2.compareTo(item3))) {
                                Log.d("COMPARE", "equety issue " + item1.getNumberVar() + ", " + item2.getNumberVar() + " VS " + item3.getNumberVar() + ": " + item1.compareTo(item3) + " != " + item2.compareTo(item3));
                            }
                        }
                    }
                }

                for (ParkingSpace item3 : items) {
                    if (item1.compareTo(item2) > 0 && item2.compareTo(item3) > 0) {
                        if (item1.compareTo(item3) <= 0) {
                            Log.d("COMPARE", "traversal issue " + item1.getNumberVar() + ", " + item2.getNumberVar() + ", " + item3.getNumberVar() + ": " + item1.compareTo(item2) + ", " + item2.compareTo(item3) + ", " + item1.compareTo(item3));
                        }
                    }
                }
            }
        }
    }

    public void setFilterByStatus(ParkingSpace.EStatus filter) {
        statusFilter = filter;
    }

    public void setFilterBySubzone(int subzoneId) {
        subzoneIdFilter = subzoneId;
    }

    /**
     * Stored upper-cased so getCloneItems matches without regard to case; null or empty is stored
     * as is.
     */
    public void setFilterByNumber(String number) {
        if((number != null) && !number.isEmpty()) {
            numberFilter = number.toUpperCase();
        }
        else {
            numberFilter = number;
        }
    }

    public ParkingSpace.EStatus getFilterByStatus() {
        return statusFilter;
    }

    public int getFilterBySubzone() {
        return subzoneIdFilter;
    }

    /**
     * Returns the live lists kept by refreshStatus; they are null until it first runs.
     */
    public List<ParkingSpace> getViolations(boolean withoutAcknowledgement) {
        if(withoutAcknowledgement) {
            return itemsViolationWithoutAcknowl;
        }
        else {
            return itemsViolation;
        }
    }

    /**
     * -1 restores the constructor's setting, where all subzones match.
     */
    public void resetFilters() {
        statusFilter = null;
        subzoneIdFilter = -1;
        numberFilter = null;
    }

    public List<ParkingSpace> getOccupiedItems() {
        return occupiedItems;
    }

    public List<ParkingSpace> getViolationItems() {
        return violationItems;
    }

    public List<ParkingSpace> getExpiringItems() {
        return expiringItems;
    }

    /**
     * Clears and drops the lists, map, filters, zone, tables and session. Table fields are then
     * null, so scans and non-null zone changes cannot be handled afterwards.
     */
    public void destroy() {
        if (items != null) {
            items.clear();
        }
        items = null;

        if (itemsViolation != null) {
            itemsViolation.clear();
        }

        itemsViolation = null;

        if (itemsViolationWithoutAcknowl != null) {
            itemsViolationWithoutAcknowl.clear();
        }

        itemsViolationWithoutAcknowl = null;

        if (cloneItems != null) {
            cloneItems.clear();
        }

        cloneItems = null;

        currentParkingZone = null;
        statusFilter = null;
        numberFilter = null;

        if(itemsHashNumb != null) {
            itemsHashNumb.clear();
        }

        itemsHashNumb = null;
        parkingSpacesTable = null;
        lprScannedTable = null;
        session = null;
    }

    public ParkingZone getCurrentParkingZone() {
        return currentParkingZone;
    }

    /**
     * haveSpaces is true only when the table holds at least one space for the zone's id; a null
     * zone makes it false. The query runs on the calling thread.
     */
    public void setCurrentParkingZone(ParkingZone currentParkingZone) {
        this.currentParkingZone = currentParkingZone;
        if(this.currentParkingZone == null) {
            haveSpaces = false;
        }
        else {
            Map<Integer, ParkingSpace> ids = parkingSpacesTable.getItemsByParkingZoneId(currentParkingZone.id);
            haveSpaces = (ids != null && !ids.isEmpty());
        }
    }

    /**
     * Defaults to false until a zone with stored spaces is set.
     */
    private boolean haveSpaces;

    public boolean haveSpaces() {
        return this.haveSpaces;
    }
}
