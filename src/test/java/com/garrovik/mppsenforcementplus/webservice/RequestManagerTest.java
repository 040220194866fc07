/*
 * Checks the static helpers that turn a parameter map into a request: the URL-encoded query string
 * for GET, the list of name-value pairs for POST, and the reading of the server's literal null
 * text as empty. Each test passes a small map or null and compares the result with an exact
 * expected value.
 */
package com.garrovik.mppsenforcementplus.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    @Test
    public void getRequestStartsWithTheEncodedActionAndSendsItOnce() {
        HashMap<String, String> props = new HashMap<>();
        props.put("token", "a b&c");
        props.put("action", "zone info");
        // Map keys are case sensitive, so "ACTION" is a separate entry, and the expected string
        // leaves it out. "action" appears once and comes first, spaces become plus signs and the
        // ampersand becomes %26.
        props.put("ACTION", "other");

        assertEquals("action=zone+info&token=a+b%26c", RequestManager.getGetRequestFromParams(props));
    }

    @Test
    public void getRequestWithoutAnActionIsEmpty() {
        HashMap<String, String> props = new HashMap<>();
        props.put("token", "t");

        // With no "action" entry the query is empty even though a token is present.
        assertEquals("", RequestManager.getGetRequestFromParams(props));
        assertEquals("", RequestManager.getGetRequestFromParams(null));
    }

    @Test
    public void postRequestHasOnePairPerParamAndNoneForNoParams() {
        HashMap<String, String> props = new HashMap<>();
        props.put("action", "login");
        props.put("login", "officer");

        List<NameValuePair> pairs = RequestManager.getPostRequestFromParams(props);

        // Compared as sets because HashMap gives no fixed order; the size check after it rules out
        // a pair sent twice.
        assertEquals(new HashSet<NameValuePair>(Arrays.asList(new BasicNameValuePair("action", "login"),
                new BasicNameValuePair("login", "officer"))), new HashSet<>(pairs));
        assertEquals(2, pairs.size());
        // An empty map and a null map both give null, not an empty list.
        assertNull(RequestManager.getPostRequestFromParams(new HashMap<String, String>()));
        assertNull(RequestManager.getPostRequestFromParams(null));
    }

    @Test
    public void nullTextFromTheServerReadsAsEmpty() {
        // The text "NULL" and a Java null both read as an empty string, while any other value
        // passes through unchanged.
        assertEquals("", RequestManager.detectNullInterpretation("NULL"));
        assertEquals("", RequestManager.detectNullInterpretation(null));
        assertEquals("7ABC123", RequestManager.detectNullInterpretation("7ABC123"));
    }
}
