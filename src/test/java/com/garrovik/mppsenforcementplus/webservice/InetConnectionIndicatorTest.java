/*
 * Drives InetConnectionIndicator synchronously against the test backend and follows its status:
 * green while requests reach the server, yellow after the first failure and red after more
 * failures. Its checks post SIGNAL_RELOAD notifications through ObserverHandler, and the test
 * collects these after advancing the main looper.
 */
package com.garrovik.mppsenforcementplus.webservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrovik.mppsenforcementplus.utils.Config;
import com.garrovik.mppsenforcementplus.utils.ObserverHandler;
import com.garrovik.mppsenforcementplus.webservice.InetConnectionIndicator.EConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InetConnectionIndicatorTest extends BackendTest {

    /**
     * Calls run on the test thread, so each check has finished when the call returns.
     */
    private static void check(InetConnectionIndicator indicator, int times) {
        for (int i = 0; i < times; i++) {
            indicator.run();
        }
    }

    @Test
    public void greenWhileReachableThenYellowThenRedWhenTheServerIsGone() {
        InetConnectionIndicator indicator = new InetConnectionIndicator(app());
        indicator.setUrlStr(Config.getServerUrl(app()));
        List<String> signals = new ArrayList<>();
        ObserverHandler.Observer observer = signals::add;
        // Clears observers left on the shared singleton so that only this test's signals are
        // counted.
        ObserverHandler.getInstance().deleteObservers();
        ObserverHandler.getInstance().addObserver(observer);

        check(indicator, 5);
        assertEquals(EConnectionStatus.GREEN, indicator.geteConnectionStatus());
        backend.stop();
        // A single failed check after the stop is enough for yellow, and four more give red.
        check(indicator, 1);
        assertEquals(EConnectionStatus.YELLOW, indicator.geteConnectionStatus());
        check(indicator, 4);
        assertEquals(EConnectionStatus.RED, indicator.geteConnectionStatus());

        // One minute of looper time flushes the delayed notifications before they are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        ObserverHandler.getInstance().removeObserver(observer);
        // There are 5 + 1 + 4 = 10 checks, and exactly as many reload signals, whatever the status
        // was.
        assertEquals(Collections.nCopies(10, InetConnectionIndicator.SIGNAL_RELOAD), signals);
    }
}
