/*
 * Tests Util's JSON fetch over HTTP with basic credentials against a local server, and its
 * conversion of a UTC time string to the default time zone. A new server is created for each test
 * and stopped after it.
 */
package com.garrovik.mppsenforcementplus.zebra.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.synerex.libs.sys.utils.LocalHttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void jsonIsFetchedWithBasicCredentials() throws Exception {
        server.answer = "{\"printer\":\"ZQ520\"}".getBytes("UTF-8");

        JSONObject json = Util.getJSON(server.url("/printer"), "user", "pw");

        assertEquals("ZQ520", json.getString("printer"));
        // The server records the Authorization header it received; the expected value is the Basic
        // scheme with "user" and "pw" Base64-encoded.
        assertEquals("Basic dXNlcjpwdw==", server.authorization);
    }

    @Test
    public void statusOtherThanOkGivesNoJson() {
        server.status = 404;

        // A 404 status gives null instead of an exception or an empty object.
        assertNull(Util.getJSON(server.url("/printer"), "user", "pw"));
    }

    @Test
    public void utcTimeIsShownInTheLocalZone() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // Fixing the default zone makes the result certain, and finally restores it for other
        // tests. In January New York is at UTC-5, so 03:00PM UTC becomes 10:00AM.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals("01/15/2024 10:00AM", Util.convertUTCtoLocalTime("01/15/2024 03:00PM"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}

