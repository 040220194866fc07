/*
 * Checks the ObserverHandler singleton: notifyObservers delivers a message later on the main
 * looper. It reaches each observer still added, in the order they were added, and skips one that
 * was removed.
 */
package com.synerex.libs.sys.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObserverHandlerTest {

	@After
	public void tearDown() {
		// The instance is shared across tests, so it is destroyed after each one.
		ObserverHandler.getInstance().destroy();
	}

	@Test
	public void messageReachesEveryObserverStillAddedAfterTheDelay() {
		List<String> heard = new ArrayList<>();
		ObserverHandler observerHandler = ObserverHandler.getInstance();
		ObserverHandler.Observer gone = message -> heard.add("gone " + message);
		observerHandler.addObserver(message -> heard.add("map " + message));
		observerHandler.addObserver(gone);
		observerHandler.addObserver(message -> heard.add("list " + message));
		observerHandler.removeObserver(gone);

		observerHandler.notifyObservers("zones");
		// Nothing is heard at once; idling the looper for a second runs the delayed delivery.
		assertTrue(heard.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(Arrays.asList("map zones", "list zones"), heard);
	}
}
