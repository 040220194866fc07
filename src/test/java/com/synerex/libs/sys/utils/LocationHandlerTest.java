/*
 * Checks that LocationHandler relays GPS fixes to its delegate while started but not after stop,
 * and that startSingleUpdate relays only the first fix. Fixes are simulated through Robolectric's
 * location manager shadow with GPS enabled, and the delegate records each fix's latitude in order.
 */
package com.synerex.libs.sys.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationHandlerTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
	private final List<Double> latitudes = new ArrayList<>();
	private LocationHandler locationHandler;

	@Before
	public void setUp() {
		// The GPS provider is enabled so the handler can register for its updates.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locationHandler = new LocationHandler(application);
		locationHandler.setLocationChangedDelegate(location -> latitudes.add(location.getLatitude()));
	}

	private void fix(double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(-75.0);
		// Current wall-clock and elapsed-realtime stamps make each simulated fix a fresh one.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		// Listener callbacks run on the main looper; idling it for a second delivers each fix
		// before the next is simulated.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void startedHandlerPassesEachFixToItsDelegateUntilStopped() {
		locationHandler.start();
		fix(40.0);
		fix(41.0);
		locationHandler.stop();
		fix(42.0);

		// 42.0 arrives after stop, so only the two earlier latitudes are heard.
		assertEquals(List.of(40.0, 41.0), latitudes);
	}

	@Test
	public void singleUpdatePassesOnlyTheNextFix() {
		locationHandler.startSingleUpdate();
		fix(40.0);
		fix(41.0);

		assertEquals(List.of(40.0), latitudes);
	}
}
