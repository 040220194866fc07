/*
 * Checks RequestManager's GET flow against a LocalHttpServer through a subclass, LoginManager,
 * that builds a login query and parses the id. Answers with result "1" go to parseJson and reach
 * the delegate as managerResult. A parse failure or result "0" reaches managerError instead. The
 * delegate's calls are recorded as strings, and loginAndWait polls until one is heard.
 */
package com.synerex.libs.sys.utils.webservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.synerex.libs.sys.utils.LocalHttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    /**
     * LoginManager follows the subclass pattern: initRequester before using requestSender, the
     * action put under ACTION_URL, and parseJson filling resultValues with only the id.
     */
    private static class LoginManager extends RequestManager {
        LoginManager(Context context, String serverUrl) {
            super(context, serverUrl);
        }

        void login(String name) {
            initRequester();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("name", name);
            params.put(ACTION_URL, "login");
            requestSender.sendGetRequest(getGetRequestFromParams(params));
        }

        @Override
        protected void parseJson(JSONObject jsonObject) throws Exception {
            resultValues = new HashMap<String, Object>();
            resultValues.put(ID_TAG, jsonObject.getString(ID_TAG));
        }
    }

    private final List<String> heard = new ArrayList<>();
    private LocalHttpServer server;
    private LoginManager manager;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        manager = new LoginManager(RuntimeEnvironment.getApplication(), server.url("/api"));
        manager.setDelegate(new RequestManager.Delegate() {
            public void managerResult(HashMap<String, Object> result) { heard.add("result " + result); }
            public void managerError(String error, String errorCode) { heard.add("error " + error + " " + errorCode); }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls every 20 ms, idling the main looper each time so posted callbacks run, for at most 500
     * rounds (about 10 s), and stops once anything is heard.
     */
    private List<String> loginAndWait(String name, String answer) throws Exception {
        server.answer = answer.getBytes("UTF-8");
        manager.login(name);
        for (int i = 0; i < 500 && heard.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return heard;
    }

    @Test
    public void okAnswerIsParsedIntoTheResult() throws Exception {
        // The map's toString shows only the id that parseJson kept, not the result field.
        assertEquals("[result {id=7}]", loginAndWait("officer", "{\"result\":\"1\",\"id\":\"7\"}").toString());
        assertEquals("action=login&name=officer", server.query);
    }

    @Test
    public void parameterValuesAreUrlEncoded() throws Exception {
        loginAndWait("a&b=c#d", "{\"result\":\"1\",\"id\":\"7\"}");
        // &, = and # become %26, %3D and %23, so the whole name stays one parameter value.
        assertEquals("action=login&name=a%26b%3Dc%23d", server.query);
    }

    @Test
    public void okAnswerThatCannotBeParsedGivesOnlyTheError() throws Exception {
        // The answer has no id, so getString throws in parseJson; the delegate then hears the
        // fixed message with a null code and no result.
        assertEquals("[error Received incorrect answer from server null]", loginAndWait("officer", "{\"result\":\"1\"}").toString());
    }

    @Test
    public void errorAnswerGivesItsMessageAndNumber() throws Exception {
        assertEquals("[error Invalid login 3]", loginAndWait("officer", "{\"result\":\"0\",\"error\":\"Invalid login\",\"error_no\":\"3\"}").toString());
    }
}
