/*
 * Data holder for a parking zone's identity, address and coordinates. Zones are ordered by
 * currentDistance, so sorting a list puts the nearest first.
 */
package com.garrovik.mppsenforcementplus.data;

public class ParkingZone implements Comparable<ParkingZone>{
    //variables
    public int id;
    public String number;
    public String name;

    public String address;
    public String city;
    public String state;
    public String country;
    public String zipcode;
    public int soonExpireTime;
    public int clientId;
    public double latitude;
    public double longitude;

    public int currentDistance;

    @Override
    public int compareTo(ParkingZone another) {
        int returnVal;
        if (another != null) {
            // Ascending by distance; for example, 120 sorts before 450.
            returnVal = new Integer(currentDistance).compareTo(new Integer(another.currentDistance));
        }
        else {
            // Against null, the zone compares as greater.
            returnVal = Integer.MAX_VALUE;
        }
        return returnVal;
    }
}
