/*
 * Verifies that destroying a RequestSender right after it starts a GET request keeps its result
 * and error callbacks silent and lets no exception escape a worker thread. The same steps run
 * twice, with the constructor flag false and then true. The server is a local HTTP server that
 * waits 300 ms before each answer, so destroy is called while the request is still pending.
 */
package com.garrovik.mppsenforcementplus.webservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.synerex.libs.sys.utils.LocalHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {

    @Test
    public void destroyWhileRequestsRunLeavesTheWorkersQuiet() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception thrown on a thread that has no handler lands in this list, so a worker
        // crash fails the test instead of being lost; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        LocalHttpServer server = new LocalHttpServer();
        server.delayMillis = 300;
        try {
            for (boolean inCurrentThread : new boolean[] {false, true}) {
                RequestSender sender = new RequestSender(RuntimeEnvironment.getApplication(), inCurrentThread);
                sender.setUrl(server.url("/api"));
                sender.setDelegate(new RequestSender.Delegate() {
                    public void requestSenderResult(String result) { heard.add(result); }
                    public void requestSenderError(String error) { heard.add(error); }
                });
                sender.sendGetRequest("action=login");
                sender.destroy();
            }
            // One second is well past the 300 ms server delay, so any answer has arrived by now.
            // Idling the main looper then runs any callback posted there before the checks.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("[]", crashes.toString());
            assertEquals("[]", heard.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            server.stop();
        }
    }
}
