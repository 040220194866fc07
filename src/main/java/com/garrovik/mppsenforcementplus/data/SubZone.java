package com.garrovik.mppsenforcementplus.data;

/**
 * Used for representation of a sub zone
 */
public class SubZone {
    /**
     * One SubZones row. parkingZoneId holds the _ID of its parking zone.
     */
    public int id;
    public int parkingZoneId;
    public int parkingSpacesAmount;
    public String name;
}
