/*
 * Checks RequestSender against a LocalHttpServer: GET and POST requests with basic auth, refusal
 * of a second request while one is running, silence after destroy, and the no-internet error. The
 * delegate pushes each result or error into a blocking queue. Requests complete on another thread,
 * so answer waits up to 10 s for the next entry.
 */
package com.synerex.libs.sys.utils.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.synerex.libs.sys.utils.LocalHttpServer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private LocalHttpServer server;
    private RequestSender sender;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        server.answer = "{\"result\":\"1\"}".getBytes("UTF-8");
        sender = new RequestSender(context, false);
        sender.setUrl(server.url("/api"));
        sender.setDelegate(new RequestSender.Delegate() {
            public void requestSenderError(String errorDesc) { answers.add("error: " + errorDesc); }
            public void requestSenderResult(String data) { answers.add(data); }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String answer() throws InterruptedException {
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void getRequestCarriesTheQueryAndTheBasicAuthHeader() throws Exception {
        sender.setUsernamePassword("officer", "secret");

        sender.sendGetRequest("action=login&name=a b");

        assertEquals("{\"result\":\"1\"}", answer());
        // The space in the query string reaches the server as %20.
        assertEquals("action=login&name=a%20b", server.query);
        assertEquals("Basic b2ZmaWNlcjpzZWNyZXQ=", server.authorization);
    }

    @Test
    public void postRequestSendsTheFormWithTheBasicAuthHeader() throws Exception {
        sender.setUsernamePassword("officer", "secret");

        sender.sendPostRequest(Arrays.asList(new BasicNameValuePair("action", "login"), new BasicNameValuePair("name", "a&b")));

        assertEquals("{\"result\":\"1\"}", answer());
        // The form body is URL-encoded, so the & inside a value becomes %26 and does not split it.
        assertEquals("action=login&name=a%26b", server.body);
        assertEquals("Basic b2ZmaWNlcjpzZWNyZXQ=", server.authorization);
    }

    @Test
    public void aSecondRequestWhileTheFirstRunsIsNotSent() throws Exception {
        // The server holds its reply for 500 ms, so the second send happens while the first
        // request is still running.
        server.delayMillis = 500;

        sender.sendGetRequest("action=first");
        sender.sendGetRequest("action=second");

        assertEquals("{\"result\":\"1\"}", answer());
        // No second answer comes within a second, and the server counted a single request.
        assertNull(answers.poll(1, TimeUnit.SECONDS));
        assertEquals(1, server.hits);
    }

    @Test
    public void destroyWhileARequestRunsLeavesTheWorkerQuiet() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions thrown on any thread without its own handler, so a crash on the
        // worker after destroy lands in crashes; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            server.delayMillis = 300;
            sender.sendGetRequest("action=login");
            sender.destroy();
            // 800 ms outlasts the 300 ms server delay, giving the worker time to get its reply
            // before the checks.
            Thread.sleep(800);
            assertEquals("[]", crashes.toString());
            assertNull(answers.poll());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void withoutANetworkTheDelegateHearsTheNoInternetError() throws Exception {
        // A null active network makes the sender report ERROR_NO_INTRENET without contacting the
        // server, as the still-null query shows.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        sender.sendGetRequest("action=login");

        assertEquals("error: " + RequestSender.ERROR_NO_INTRENET, answer());
        assertNull(server.query);
    }
}
