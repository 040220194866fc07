/*
 * Orders a list of places by straight-line distance from one reference location. setLocation
 * stores the reference and prepares a second Location with the same provider.
 * sorteByNearestLocation asks each item for its position under that provider, stores the distance
 * in the item, and then sorts the list with the items' own compareTo.
 */
package com.synerex.libs.sys.utils;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationNearest {

	/**
	 * Meters in one international mile, for converting the meter values that distanceTo yields.
	 */
	public static final float METER_PER_MILES = 1609.344f;

	public static interface LocationGetter extends java.lang.Comparable<LocationGetter> {
		public android.location.Location getLocation(String provider);
		public int getCurrentDistance();
		public void setCurrentDistance(int v);
	};

	private Location location;
	private Location anotherLocation;

	public LocationNearest() {
		super();
	}

	public Location getLocation() {
		return this.location;
	}
	/**
	 * Setting null keeps the helper Location, but sorting returns null until a non-null location
	 * is set again.
	 */
	public void setLocation(Location location) {
		this.location = location;
		if (this.location != null) {
			if (this.anotherLocation == null) {
				this.anotherLocation = new Location(this.location.getProvider());
			} else {
				this.anotherLocation.setProvider(this.location.getProvider());
			}
		}
	}

	@SuppressWarnings("unchecked")
	public List<? extends LocationGetter> sorteByNearestLocation(List<? extends LocationGetter> list, boolean cloneList) {
		List<? extends LocationGetter> sorted = null;
		if (this.location != null && this.anotherLocation != null && list != null) {
			sorted = (cloneList) ? (List<? extends LocationGetter>) ((ArrayList<? extends LocationGetter>) list).clone() :list;
			int distance;
			for (LocationGetter locationGetter : sorted) {
				this.anotherLocation = locationGetter.getLocation(this.location.getProvider());
				distance = (int) this.location.distanceTo(this.anotherLocation);
				locationGetter.setCurrentDistance(distance);
			}
			Collections.sort(sorted);
		}
		return sorted;
	}

	public void destroy() {
		this.location = null;
		this.anotherLocation = null;
	}
}
