/*
 * Wraps the system LocationManager to pass position updates to one caller-supplied delegate. The
 * constructor fetches the manager, sets fine-accuracy criteria, the GPS provider and 1 ms / 1 m
 * thresholds, and creates the listeners. start registers the listeners after calling stop, so
 * repeated calls do not stack; stop unregisters them, and destroy stops and drops every reference.
 * Only onLocationChanged is forwarded, to whatever delegate is set at that moment, while the other
 * callbacks only log. Changes to provider, time or distance take effect at the next start.
 */
package com.synerex.libs.sys.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

public class LocationHandler {

	public final static String PROVIDER_DEF = LocationManager.GPS_PROVIDER;
	public final static int MIN_DISTANCE_DEF = 1; // meter
	public final static int MIN_TIME_DEF = 1; // ms
	public final static int ACCURACY_DEF = Criteria.ACCURACY_FINE;

	/**
	 * Receives each fix forwarded by the listener; it is set with setLocationChangedDelegate and
	 * cleared by destroy.
	 */
	public static interface LocationChangedDelegate {
		public void onLocationChanged(android.location.Location location);
	};

	private Context context;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private Criteria criteria;
	private GpsStatus.Listener gpsStatusListener;

	private LocationChangedDelegate locationChangedDelegate;
	/**
	 * Stays 0 until setAccuracy runs, even though the constructor already gave the criteria
	 * ACCURACY_DEF; getAccuracy reports only this field.
	 */
	private int accuracy;

	private String provider;
	private long minTime;
	private float minDistance;
	
	public LocationHandler(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.criteria = new Criteria();
		this.criteria.setAccuracy(ACCURACY_DEF);
		this.minTime = MIN_TIME_DEF;
		this.minDistance = MIN_DISTANCE_DEF;
		this.provider = PROVIDER_DEF;
		initLocationListener();
		initGpsStatusListener();
	}
	
	/**
	 * @return the provider
	 */
	public String getProvider() {
		return provider;
	}

	/**
	 * @param provider the provider to set
	 */
	public void setProvider(String provider) {
		this.provider = provider;
	}

	/**
	 * @return the minTime
	 */
	public long getMinTime() {
		return minTime;
	}

	/**
	 * @param minTime the minTime to set
	 */
	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	/**
	 * @return the minDistance
	 */
	public float getMinDistance() {
		return minDistance;
	}

	/**
	 * @param minDistance the minDistance to set
	 */
	public void setMinDistance(float minDistance) {
		this.minDistance = minDistance;
	}

	/**
	 * On Android 12 and later the field stays null, so start and stop skip the GPS status calls.
	 */
	private void initGpsStatusListener() {
		// From Android 12 (S), adding or removing a GpsStatus.Listener throws UnsupportedOperationException.
		if (this.gpsStatusListener == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			this.gpsStatusListener = new GpsStatus.Listener() {
				@Override
				public void onGpsStatusChanged(int event) {
				}
			};
		}
	}
	
	/**
	 * Keeping one listener instance lets stop remove exactly the object that start registered.
	 */
	private void initLocationListener() {
		if (this.locationListener == null) {
			this.locationListener = new LocationListener() {

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					Log.i("INFO", " onStatusChanged status " + Integer.toString(status));
				}
				
				@Override
				public void onProviderEnabled(String provider) {
					Log.i("INFO", " onProviderEnabled provider " + provider);
				}
				
				@Override
				public void onProviderDisabled(String provider) {
					Log.i("INFO", " onProviderDisabled provider " + provider);
				}
				
				@Override
				public void onLocationChanged(Location location) {
					// The delegate field is read at each fix, so a delegate set after start still
					// gets updates and one cleared by destroy gets none.
					if (locationChangedDelegate != null) {
						locationChangedDelegate.onLocationChanged(location);
					}
				}
			};
		}
	}

	public int getAccuracy() {
		return this.accuracy;
	}

	/**
	 * Affects only the criteria that getLastKnownLocation uses to pick a provider; start keeps
	 * using the provider field.
	 */
	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
		if (this.criteria != null) {
			this.criteria.setAccuracy(accuracy);
		}
	}

	/**
	 * Asks for the best enabled provider matching the criteria instead of using the provider
	 * field, then returns that provider's cached fix without waiting. The result is null when no
	 * provider matches, none has a fix, or destroy has run.
	 */
	public Location getLastKnownLocation() {
		Location lastKnownLocation = null;
		if (this.locationManager != null && this.criteria != null) {
			String bestProvider = this.locationManager.getBestProvider(criteria, true);
			if (bestProvider != null) {
				lastKnownLocation = this.locationManager.getLastKnownLocation(bestProvider);
			}
		}
		return lastKnownLocation;
	}

	/**
	 * Checks GPS only, whatever provider is set. When GPS is off and showIfDisabled is true, it
	 * opens the system location settings screen, with NEW_TASK because context may not be an
	 * Activity. It must not be called after destroy, since locationManager is used here without a
	 * null check.
	 */
	public boolean isGpsProviderEnabled(boolean showIfDisabled) {
		boolean result = true;
		if (!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			result = false;
			if (showIfDisabled) {
				Intent gpsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				gpsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.context.startActivity(gpsIntent);
			}
		}
		return result;
	}

	public void startSingleUpdate() {
		if (this.locationManager != null && this.provider != null && this.locationListener != null) {
			// Sends one fix to the shared listener on the main thread's looper, so the delegate
			// runs on the UI thread even when this is called elsewhere; start is not needed first.
			this.locationManager.requestSingleUpdate(this.provider, this.locationListener, Looper.getMainLooper());
		}
	}

	public void start() {
		// Removing first keeps a second start from registering the same listener twice and applies
		// changed provider, time or distance values.
		stop();
		if (this.locationManager != null && this.provider != null) {
			if (this.locationListener != null) {
				// This overload delivers callbacks on the calling thread's Looper, so start must
				// be called from a thread that has one.
				this.locationManager.requestLocationUpdates(this.provider, this.minTime, this.minDistance, this.locationListener);
			}
			if (this.gpsStatusListener != null) {
				this.locationManager.addGpsStatusListener(this.gpsStatusListener);
			}
		}
	}

	public void stop() {
		if (this.locationManager != null && this.locationListener != null) {
			this.locationManager.removeUpdates(this.locationListener);
		}
		if (this.locationManager != null && this.gpsStatusListener != null) {
			this.locationManager.removeGpsStatusListener(this.gpsStatusListener);
		}
	}

	/**
	 * Afterwards start, stop and startSingleUpdate do nothing because the manager and listeners
	 * are null; tracking again needs a new instance.
	 */
	public void destroy() {
		stop();
		this.locationManager = null;
		this.locationChangedDelegate = null;
		this.criteria = null;
		this.gpsStatusListener = null;
		this.locationListener = null;
	}

	public void setLocationChangedDelegate(LocationChangedDelegate locationChangedDelegate) {
		this.locationChangedDelegate = locationChangedDelegate;
	}


}
