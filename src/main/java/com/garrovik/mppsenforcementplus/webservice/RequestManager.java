package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;

import com.garrovik.mppsenforcementplus.utils.Config;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.Charsets;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base for the web service managers. Holds the delegate, session and server URL. Subclasses fill
 * resultValues and pass it to managerResult.
 */
public abstract class RequestManager {

    public final static String RESULT_TAG = "result";
    public final static String ERROR_TAG = "error";
    /**
     * Upper bound on a server error message passed through to the delegate. Longer texts get a
     * generic message.
     */
    public final static int MAX_LENTH_ERROR = 500;
    public static final String ACTION_URL = "action";
    public static final String TOKEN_TAG = "token";
    /**
     * Compared as a string against the reply's result field.
     */
    public final static String RESULT_OK_TAG = "1";
    public final static String NULL_TAG = "null";

    protected Delegate delegate;
    protected RequestSender requestSender;
    protected Context context;
    protected Session session;
    protected String urlServer;

    protected HashMap<String, Object> resultValues;

    public RequestManager(Context context) {
        this.context = context;
        session = Session.getInstance();
        // The server URL is read once here. A later change in Config does not reach an existing
        // manager.
        urlServer = Config.getServerUrl(context);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Test string on null detection ( =="null") and interpretation result
     *
     * @param val
     * @return "" - if value "null"; else, return value
     */
    public static String detectNullInterpretation(String val) {
        if (val == null)
            return "";

        // Any case counts, e.g. "NULL" or "Null" both give "".
        if (val.compareToIgnoreCase(NULL_TAG) == 0)
            return "";

        return val;
    }

    /**
     * Create from array of values (HashMap) params for HttpPostRequest
     *
     * @param props - array with value for send into http post request
     * @return list of params, or null if props is null or empty
     */
    public static List<NameValuePair> getPostRequestFromParams(
            HashMap<String, String> props) {
        List<NameValuePair> postParameters = null;
        if (props != null && !props.isEmpty()) {

            postParameters = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : props.entrySet()) {
                postParameters.add(new BasicNameValuePair(entry.getKey(), entry
                        .getValue()));
            }
        }

        return postParameters;
    }

    /**
     * Create from array of values (HashMap) params for HttpGetRequest
     *
     * @param props - array with value for send into http get request
     * @return String with get-request
     */
    public static String getGetRequestFromParams(
            HashMap<String, String> props) {
        StringBuilder stringParams = new StringBuilder();


        // containsKey is case-sensitive, so the key must be exactly "action". Otherwise the result
        // is "".
        if (props != null && !props.isEmpty() && props.containsKey("action")) {


            // The first value must be point to request action
            // "?" is not added here because it is added in RequestSender
            String action = props
                    .get("action");

            try {
                // The action always comes first. The rest follow HashMap order, which is
                // unspecified. Example: {action=parking_session_info, token=a b} gives
                // "action=parking_session_info&token=a+b".
                stringParams.append("action="
                        + URLEncoder.encode(action,
                        Charsets.UTF_8.name()));

                for (Map.Entry<String, String> entry : props.entrySet()) {
                    // Any key equal to "action" ignoring case is skipped, so it is never sent
                    // twice.
                    if ((entry.getKey()).compareToIgnoreCase("action") != 0) {

                        stringParams.append("&"
                                + URLEncoder.encode(entry.getKey(),
                                Charsets.UTF_8.name()) + "=" + URLEncoder
                                .encode(entry.getValue(), Charsets.UTF_8.name()));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "Params encoding error";
            }

        }
        return stringParams.toString();

    }

    public interface Delegate {
        void managerResult(HashMap<String, Object> resultValues);

        void managerError(String error);
    }

}
