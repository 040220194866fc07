/*
 * Static helpers: one fetches a URL with HTTP Basic authentication and parses the response body as
 * a JSON object, the other reformats a UTC timestamp string into the default time zone. getJSON
 * reports every failure by logging and returning null rather than throwing, whether the cause is a
 * non-200 status, an I/O or protocol error, or a JSON parse error.
 */
package com.garrovik.mppsenforcementplus.zebra.demo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    public static final String TAG = "MPay2ParkEnforcement";

    public static JSONObject getJSON(String url, String username, String password) {
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        // Builds a Basic Authorization header from the credentials encoded as UTF-8. The false
        // argument marks it as a server header, not a proxy header.
        httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(username, password), "UTF-8", false));
        JSONObject jsonObject;
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only exactly 200 is read. Any other code, including other 2xx codes, returns null.
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // readLine drops line breaks, so lines are joined without separators, and the
                // result still parses as JSON.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                Log.d(TAG, "JSON: " + builder.toString());
                jsonObject = new JSONObject(builder.toString());
            } else {
                Log.e(TAG, "Server error, Util.getJSON(), " + statusCode + " " + statusLine.getReasonPhrase() + ", " + url);
                return null;
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "Server error.", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "Server error.", e);
            return null;
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception:", e);
            return null;
        } finally {
            // Runs on every path, including the early returns, and releases the client's
            // connections.
            client.getConnectionManager().shutdown();
        }

        return jsonObject;
    }

    /**
     * Expects the pattern's 12-hour hh field with an AM/PM marker and no separator before the
     * marker. Input that does not match throws a ParseException to the caller.
     */
    public static String convertUTCtoLocalTime(String utcTime) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mma");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsedDate = sdf.parse(utcTime);
        // This formatter has no time zone set, so it uses the default zone, and that is what
        // shifts the time. For example, 03:00PM parsed as UTC prints as 10:00AM in a zone five
        // hours behind.
        return new SimpleDateFormat("MM/dd/yyyy hh:mma").format(parsedDate);
    }

}
