/*
 * Checks that LocationNearest.sorteByNearestLocation measures each zone's distance from the set
 * location and stores it through setCurrentDistance. It returns a new list ordered by
 * Zone.compareTo, nearest first, and leaves the input list in its original order.
 */
package com.synerex.libs.sys.utils;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationNearestTest {

	private static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Minimal LocationGetter: the same location for every provider, and an int distance that
	 * compareTo orders ascending.
	 */
	private static class Zone implements LocationNearest.LocationGetter {
		private final Location location;
		private int distance;

		Zone(double latitude, double longitude) {
			location = at(latitude, longitude);
		}

		@Override
		public Location getLocation(String provider) {
			return location;
		}

		@Override
		public int getCurrentDistance() {
			return distance;
		}

		@Override
		public void setCurrentDistance(int v) {
			distance = v;
		}

		@Override
		public int compareTo(LocationNearest.LocationGetter another) {
			return Integer.compare(distance, another.getCurrentDistance());
		}
	}

	@Test
	public void zonesAreSortedNearestFirstInACopy() {
		// All zones share a longitude, so their distances grow with their latitude offsets of 0.1,
		// 0.001 and 0.01 degrees.
		Zone far = new Zone(40.1, -75.0);
		Zone near = new Zone(40.001, -75.0);
		Zone middle = new Zone(40.01, -75.0);
		ArrayList<Zone> zones = new ArrayList<>(Arrays.asList(far, near, middle));
		LocationNearest locationNearest = new LocationNearest();
		locationNearest.setLocation(at(40.0, -75.0));

		List<? extends LocationNearest.LocationGetter> sorted = locationNearest.sorteByNearestLocation(zones, true);

		assertEquals(Arrays.asList(near, middle, far), sorted);
		assertEquals(Arrays.asList(far, near, middle), zones);
		// 0.001 degree of latitude is about 111 m, so the stored distance is in whole metres.
		assertEquals(111, near.getCurrentDistance());
	}
}
