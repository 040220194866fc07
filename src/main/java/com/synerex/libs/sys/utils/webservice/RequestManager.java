/*
 * Base for managers that call one server URL and turn its JSON reply into delegate callbacks. A
 * subclass calls initRequester to create a RequestSender whose callbacks come through its Handler,
 * then sends through requestSender and implements parseJson. After parseJson returns, resultValues
 * goes to managerResult. A reply counts as success only when its result field equals resultOkTag,
 * and a non-empty error field is reported through managerError either way. The static helpers turn
 * a parameter map into POST pairs or a GET query string.
 */
package com.synerex.libs.sys.utils.webservice;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Request manager. Base class for request managers
 */
public abstract class RequestManager {

    public static final String RESULT_TAG = "result";
    public static final String NULL_TAG = "null";
    public static final String ERROR_NUMBER_TAG = "error_no";
    public static final String ID_TAG = "id";
    public static final String ACTION_URL = "action";
    public static final String TOKEN_TAG = "token";
    public static final String ERROR_TAG = "error";
    public static final String RESULT_OK_TAG = "1";

    /**
     * Error text longer than this many characters is cut before it reaches the delegate; the log
     * keeps the full text.
     */
    public static final int MAX_LENTH_ERROR = 1000;

    protected RequestSender requestSender;
    protected Delegate delegate;

    protected String serverUrl;

    //values passed to the delegate as result
    protected HashMap<String, Object> resultValues;
    /**
     * Value of the result field that marks success, "1" unless a subclass changes it; it is
     * compared case-sensitively.
     */
    private String resultOkTag;
    private String errorTag;

    protected Context context;

    public void setErrorTag(String errorTag) {
        this.errorTag = errorTag;
    }

    protected void setResultOkTag(String resultOkTag) {
        this.resultOkTag = resultOkTag;
    }

    public RequestManager(Context context, String serverUrl) {
        this.context = context;
        this.serverUrl = serverUrl;
        resultOkTag = RESULT_OK_TAG;
        errorTag = ERROR_TAG;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * parse string null to empty string
     *
     * @param str
     * @return
     */
    public static String detectNullInterpretation(String str) {
        String result = str;
        // Matches "null" in any letter case, so "NULL" also becomes empty; other strings return
        // unchanged.
        if (result.compareToIgnoreCase(NULL_TAG) == 0) {
            result = "";
        }
        return result;
    }

    /**
     * Parse input parameters to post request format
     *
     * @param params
     * @return
     */
    public static List<NameValuePair> getPostRequestFromParams(HashMap<String, String> params) {
        List<NameValuePair> result = null;
        // A null or empty map gives null rather than an empty list; pairs follow the HashMap's
        // iteration order.
        if (params != null && !params.isEmpty()) {

            result = new ArrayList<NameValuePair>();

            Set<Map.Entry<String, String>> listValue = params.entrySet();
            for (Map.Entry<String, String> entry : listValue) {
                result.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Parse input parameters to get request format
     *
     * @param params
     * @return empty string if no param "action"
     */
    public static String getGetRequestFromParams(HashMap<String, String> params) {
        StringBuffer stringBuffer = new StringBuffer();
        // Without an action key the result is empty. The action pair always comes first, then the
        // rest in map order. Values are URL-encoded as UTF-8 but keys are not, so {action=login,
        // user=a b} yields "action=login&user=a+b".
        if (params != null && !params.isEmpty() && params.containsKey(ACTION_URL)) {
            try {
                stringBuffer.append(ACTION_URL + "=" + URLEncoder.encode(params.get(ACTION_URL), "UTF-8"));
                Set<Map.Entry<String, String>> listValue = params.entrySet();
                for (Map.Entry<String, String> entry : listValue) {
                    // Skips the action key already written; the comparison ignores case, so a key
                    // such as "ACTION" is dropped as well.
                    if (entry.getKey().compareToIgnoreCase(ACTION_URL) != 0) {
                        stringBuffer.append("&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return stringBuffer.toString();
    }


    protected void initRequester() {
        // The sender is built once and then reused. Passing true makes its callbacks run on the
        // thread that called initRequester, so that thread needs a Looper.
        if (requestSender == null) {
            requestSender = new RequestSender(context, true);
            requestSender.setUrl(serverUrl);
            requestSender.setDelegate(new RequestSender.Delegate() {

                @Override
                public void requestSenderResult(String data) {
                    if (delegate != null) {
                        boolean result = false;
                        if (data != null && data.length() > 0) {

                            try {
                                JSONObject jsonObject = new JSONObject(data);

                                // Success needs the result field to equal resultOkTag exactly. A
                                // missing or different value leaves result false, so neither
                                // parseJson nor managerResult runs.
                                if (jsonObject.has(RESULT_TAG)
                                        && jsonObject.getString(RESULT_TAG).compareTo(resultOkTag) == 0) {
                                    result = true;
                                }

                                // The error field is checked whether or not the reply succeeded,
                                // so one reply can trigger managerError and then managerResult.
                                if (jsonObject.has(errorTag)) {
                                    String errorMessage = jsonObject.getString(errorTag);
                                    int lenthError = errorMessage.length();
                                    if (lenthError > 0) {
                                        Log.e("ERROR", getClass().getName() +
                                                "-> requestSenderResult :  " + errorMessage);
                                        if (lenthError > MAX_LENTH_ERROR) {
                                            errorMessage = errorMessage.substring(0, MAX_LENTH_ERROR);
                                        }
                                        String errorCode = null;
                                        if (jsonObject.has(ERROR_NUMBER_TAG)) {
                                            errorCode = jsonObject.getString(ERROR_NUMBER_TAG);
                                        }
                                        delegate.managerError(errorMessage, errorCode);
                                    }

                                }

                                if (result) {
                                    parseJson(jsonObject);
                                }

                            } catch (Exception e) {
                                // Any JSON or parseJson failure reports a generic message and
                                // cancels managerResult.
                                result = false;
                                e.printStackTrace();
                                Log.e("ERROR", getClass().getName() +
                                        "-> requestSenderResult :  Erorr json parse" + e.toString());
                                delegate.managerError("Received incorrect answer from server", null);
                            }


                            if (result) {
                                delegate.managerResult(resultValues);
                            }
                        } else {

                            // A null or empty reply is reported as an incorrect answer.
                            Log.e("ERROR", getClass().getName() +
                                    " -> requestSenderResult : result from server is fail !");
                            delegate.managerError("Received incorrect answer from server", null);
                        }

                    }

                }

                @Override
                public void requestSenderError(String errorDesc) {
                    // Transport failures are forwarded with no error code, including no connection
                    // and exceptions in the request thread.
                    Log.e("ERROR", getClass().getName() +
                            " -> requestSenderError :  " + errorDesc);
                    if (delegate != null) {
                        delegate.managerError(errorDesc, null);
                    }
                }
            });
        }
    }

    protected abstract void parseJson(JSONObject jsonObject) throws Exception;

    public interface Delegate {
        void managerResult(HashMap<String, Object> result);

        void managerError(String error, String errorCode);
    }

    /**
     * Clears references so the manager no longer calls back; destroying the sender drops a result
     * that is still in flight.
     */
    public void destroy() {
        serverUrl = null;

        delegate = null;
        context = null;

        if (requestSender != null) {
            requestSender.destroy();
        }

        if (resultValues != null) {
            resultValues.clear();
        }
        resultValues = null;

    }

}
