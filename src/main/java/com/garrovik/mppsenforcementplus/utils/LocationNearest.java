/*
 * Measures the straight-line distance from a current location to each parking zone, stores it on
 * the zone and sorts the list with ParkingZone's own ordering. One scratch Location is refilled
 * with each zone's coordinates instead of creating one per zone. setLocation must be called before
 * sorting, otherwise the sort returns null.
 */
package com.garrovik.mppsenforcementplus.utils;

import android.location.Location;

import com.garrovik.mppsenforcementplus.data.ParkingZone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationNearest
{
    private Location location = null;
    /**
     * Scratch location reused for every zone; setLocation copies the current location's provider
     * onto it.
     */
    private Location anotherLocation = null;

    public LocationNearest(String provider)
    {
        anotherLocation = new Location(provider);
    }

    public Location getLocation()
    {
        return location;
    }

    public void setLocation(Location location)
    {
        this.location = location;
        anotherLocation.setProvider(location.getProvider());
    }

    public List<ParkingZone> sorteByNearestLocation(List<ParkingZone> list, boolean useNewList)
    {
        List<ParkingZone> nearestList = null;
        if (location != null && list != null)
        {
            if (useNewList)
            {
                // ArrayList.clone is a shallow copy: the order changes only in the copy, but
                // currentDistance is still written into the shared zone objects. Passing another
                // List type here fails the ArrayList cast.
                nearestList = (List) ((ArrayList) list).clone();
            } else
            {
                nearestList = list;
            }

            for (ParkingZone item : nearestList)
            {
                anotherLocation.setLatitude(item.latitude);
                anotherLocation.setLongitude(item.longitude);
                // distanceTo gives metres as a float, truncated here, e.g. 152.8 becomes 152.
                item.currentDistance = (int) location.distanceTo(anotherLocation);
            }
            
            // The order comes from ParkingZone's comparison, run only after every zone's
            // currentDistance has been refreshed.
            Collections.sort(nearestList);
        }

        return nearestList;
    }
}
