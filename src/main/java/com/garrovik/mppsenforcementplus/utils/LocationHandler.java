/*
 * Wraps the Android LocationManager for one configurable provider, offering the last known fix and
 * a satellite count. The constructor gets the system service and builds a listener that ignores
 * updates; on API 24+ it also registers a GNSS status callback that writes into the shared
 * satellite count, which older devices fill by polling in getSatellitesCount. Callers set the
 * provider and, optionally, the minimum time, distance and satellites, then call start. start
 * always calls stop first. After destroy clears the manager and listener, start and stop do
 * nothing.
 */
package com.garrovik.mppsenforcementplus.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

public class LocationHandler
{
    /**
     * Null or disabled provider means start registers nothing and getLastKnownLocation returns
     * null.
     */
    private String provider = null;
    /**
     * Checked only when the provider equals GPS_PROVIDER, ignoring case; the default 0 lets any
     * satellite count pass.
     */
    private int minSatellites = 0;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    /**
     * minTime and minDistance are read only inside start, so changing them affects updates from
     * the next start call onward.
     */
    private long minTime = 0;
    private float minDistance = 0;
    /**
     * Written by the GNSS callback on API 24+ and by the polling branch of getSatellitesCount
     * otherwise; 0 until either has run.
     */
    private int satellitesCount = 0;

    public LocationHandler(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        initLocationListener();
    }

    public String getProvider()
    {
        return provider;
    }

    public void setProvider(String provider)
    {
        this.provider = provider;
    }

    public int getMinSatellites()
    {
        return minSatellites;
    }

    public void setMinSatellites(int minSatellites)
    {
        this.minSatellites = minSatellites;
    }

    public long getMinTime()
    {
        return minTime;
    }

    public void setMinTime(long minTime)
    {
        this.minTime = minTime;
    }

    public float getMinDistance()
    {
        return minDistance;
    }

    public void setMinDistance(float minDistance)
    {
        this.minDistance = minDistance;
    }

    @SuppressLint("MissingPermission")
    private void initLocationListener()
    {
        // Guard keeps the listener and the GNSS callback from being created and registered more
        // than once.
        if (locationListener == null)
        {
            // Define a listener that responds to location updates
            locationListener = new LocationListener()
            {
                // Updates are discarded here; positions are read only through
                // getLastKnownLocation.
                public void onLocationChanged(Location location)
                {
                } // Called when a new location is found by the network location provider.
                public void onStatusChanged(String provider, int status, Bundle extras) { }
                public void onProviderEnabled(String provider){ }
                public void onProviderDisabled(String provider){ }
            };

            // GnssStatus callbacks exist from API 24; older releases fall back to GpsStatus
            // polling in getSatellitesCount.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                locationManager.registerGnssStatusCallback(new GnssStatus.Callback()
                {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status)
                    {
                        super.onSatelliteStatusChanged(status);
                        // Stores every satellite in the status, not only those used in the fix,
                        // unlike the older branch.
                        satellitesCount = status.getSatelliteCount();
                    }
                });
            }
        }
    }

    public int getSatellitesCount()
    {
        // On API 24+ this just returns the value the callback last stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // The count of satellites is handled by the listener registered.
        }else
        {
            if(locationManager != null)
            {
                // Reset before counting so each poll starts fresh, e.g. 7 satellites listed with 5
                // used in the fix gives 5.
                satellitesCount = 0;
                GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                for (GpsSatellite sat : gpsStatus.getSatellites())
                {
                    if (sat.usedInFix()) {
                        satellitesCount++;
                    }
                }
            }
        }

        return satellitesCount;
    }

    @SuppressLint("MissingPermission")
    public Location getLastKnownLocation()
    {
        Location location = null;
        // Needs a provider set and currently enabled; otherwise the method returns null.
        if (provider != null && locationManager.isProviderEnabled(provider))
        {   // for GPS location, check if the minimum number of satellites is required.
            if (provider.compareToIgnoreCase(LocationManager.GPS_PROVIDER) == 0)
            {
                // E.g. minSatellites 4 with 3 satellites counted returns null instead of a stale
                // GPS fix.
                if (getSatellitesCount() >= minSatellites)
                {
                    location = locationManager.getLastKnownLocation(provider);
                }
            } else
            {
                location = locationManager.getLastKnownLocation(provider);
            }
        }

        return location;
    }

    @SuppressLint("MissingPermission")
    public void start()
    {
        // Removing the listener first stops it being registered twice, and lets a changed
        // provider, time or distance replace the old request.
        stop();

        // Because stop already ran, returning here leaves no active updates at all.
        if (locationManager == null || provider == null || !locationManager.isProviderEnabled(provider) || locationListener == null)
        {
            return;
        }

        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
    }

    @SuppressLint("MissingPermission")
    public void stop()
    {
        if (locationManager != null && locationListener != null)
        {
            // Remove the listener you previously added
            locationManager.removeUpdates(locationListener);
        }
    }

    public void destroy()
    {
        stop();
        // With both null, stop and start skip their work from now on.
        locationManager = null;
        locationListener = null;
    }
}
