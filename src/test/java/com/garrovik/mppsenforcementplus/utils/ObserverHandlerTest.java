/*
 * Checks the ObserverHandler singleton: each notification reaches both registered observers in the
 * order they were added, once the main looper has advanced a little over one second.
 */
package com.garrovik.mppsenforcementplus.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObserverHandlerTest {

    @After
    public void tearDown() {
        // The handler is a process-wide singleton, so observers left here would receive the next
        // test's notifications.
        ObserverHandler.getInstance().deleteObservers();
    }

    @Test
    public void everyNotifyReachesTheObserversInOrderAfterTheSameDelay() {
        final List<String> events = new ArrayList<String>();
        ObserverHandler handler = ObserverHandler.getInstance();
        handler.addObserver(event -> events.add("a:" + event));
        handler.addObserver(event -> events.add("b:" + event));

        for (int i = 0; i < 50; i++) {
            handler.notifyObservers("n" + i);
            // Delivery is posted to the main looper, and advancing its clock by 1001 ms must be
            // enough for every one of the 50 notifications.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
            assertEquals("a:n" + i, events.get(2 * i));
            assertEquals("b:n" + i, events.get(2 * i + 1));
        }
    }
}
