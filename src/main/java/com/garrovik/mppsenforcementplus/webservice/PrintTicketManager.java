/*
 * Sends enforcement requests to the configured server and turns its JSON replies into a key/value
 * map for the delegate. request() records the action in currAction. It then either posts form
 * fields taken from a fixed list of keys, or encodes all props into a query string and sends a
 * GET. The RequestSender callback set up in the constructor checks the reply's result and error
 * fields. On success, parseJson() fills resultValues with fields chosen by currAction. Because
 * currAction is read when the reply arrives, only one request may be in flight, and request()
 * refuses to start another while the sender is busy.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.util.Log;

import com.garrovik.mppsenforcementplus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// Actions
// ticket
// parking_session_info
public class PrintTicketManager extends RequestManager {
    // params for Ticket
    public static final String PARKING_SESSION_TAG = "parking_session";
    public static final String ZONE_ID_TAG = "zone_id";
    public static final String SPACE_ID_TAG = "space_id";
    public static final String REGISTRATION_TYPE_TAG = "registration_type";
    public static final String COMMENTS_TAG = "comments";
    public static final String PHOTO1_TAG = "photo1";
    public static final String PHOTO2_TAG = "photo2";
    /**
     * Used both as a posted field name and as the result-map key for the ticket time; a reply's
     * ticketed_at_utc value is also stored under this key.
     */
    public static final String ISSUED_AT_TAG = "issued_at_utc";
    /**
     * Only read from ticket replies; request() never sends it.
     */
    public static final String FINE_TAG = "fine";
    public static final String ACTION_TICKET = "ticket";
    /**
     * Read only from ticket replies, where it is stored without null interpretation.
     */
    public static final String BARCODE_TAG = "barcode";

    /**
     * Also the name of the nested object that parseJson reads session fields from.
     */
    public static final String ACTION_P_SESSION_INFO = "parking_session_info";
    /**
     * Read as an int in both parse branches.
     */
    public static final String STARTED_AT_TAG = "started_at_utc";
    public static final String ENDED_AT_TAG = "ended_at_utc";

    public static final String LICENSE_COLOR_TAG = "license_color";
    public static final String LICENSE_NUMBER_TAG = "license_number";
    public static final String LICENSE_STATE_TAG = "license_state";
    public static final String LICENSE_EXPIRE_YEAR_TAG = "license_expire_year";
    public static final String LICENSE_EXPIRE_MONTH_TAG = "license_expire_month";
    public static final String VIOLATION_TYPE_TAG = "violation_type";
    public static final String LONGITUDE_TAG = "longitude";
    public static final String LATITUDE_TAG = "latitude";
    /**
     * Result-map key for the ticket number returned by the server; it is not sent.
     */
    public static final String TICKET_NUMBER_TAG = "ticket_number";
    /**
     * Only read from replies, and its value is stored under ISSUED_AT_TAG rather than under this
     * key.
     */
    public static final String TICKETED_AT_TAG = "ticketed_at_utc";
    public static final String VEHICLE_MAKE_TAG = "vehicle_make";
    public static final String VEHICLE_MODEL_TAG = "vehicle_model";
    public static final String VEHICLE_COLOR_TAG = "vehicle_color";
    /**
     * Read from session-info replies, while ticket posts carry the plate as LICENSE_NUMBER_TAG.
     */
    public static final String LICENSE_PLATE_TAG = "license_plate";
    /**
     * The field goes out as vehicle_body_type even though the constant is named VEHICLE_TYPE_TAG.
     */
    public static final String VEHICLE_TYPE_TAG = "vehicle_body_type";
    public static final String METER_IDENTIFIER_TAG = "meter_identifier";

    /**
     * Action of the request last started; parseJson reads it when the reply comes back, to choose
     * which fields to extract and to echo it under ACTION_URL.
     */
    private String currAction;

    public PrintTicketManager(Context context) {
        super(context);
        // The true flag makes the sender deliver results through a Handler built on the
        // constructing thread, so the delegate callbacks below run there rather than on the
        // network worker thread.
        requestSender = new RequestSender(context, true);
        // urlServer is filled in by the RequestManager constructor, so it is already set when
        // super(context) returns.
        requestSender.setUrl(urlServer);
        requestSender.setDelegate(new RequestSender.Delegate() {

            @Override
            public void requestSenderResult(String jsonResponse) {
                // With no delegate the reply is dropped without parsing, so resultValues keeps
                // whatever the previous reply left.
                if (delegate == null)
                    return;
                // do with json String
                boolean isResultOk = false;
                // A null or empty body counts as a failure and goes to the else branch below.
                if (jsonResponse != null && jsonResponse.length() > 0) {
                    try {
                        // If the body is not JSON, the delegate gets the unknown_error text.
                        JSONObject objRoot = new JSONObject(jsonResponse);
                        // get value request status result
                        if (objRoot.has(RESULT_TAG)
                                && objRoot.optString(RESULT_TAG).compareTo(
                                        RESULT_OK_TAG) == 0) {
                            // Only the text "1" counts. optString turns a numeric 1 into "1", so
                            // both "result": 1 and "result": "1" match, while "result": true does
                            // not.
                            isResultOk = true;
                        }

                        // get error, if exist
                        if (objRoot.has(ERROR_TAG)) {
                            // The error field is reported independently of result, so a reply such
                            // as {"result":"1","error":"x"} makes the delegate get
                            // managerError("x") first and then managerResult.
                            String err = objRoot.optString(ERROR_TAG);

                            int erorLength = err.length();
                            if (erorLength > 0) {
                                Log.e("MPay2ParkEnforcement", getClass()
                                        .getName()
                                        + "-> requestSenderResult :  " + err);
                                // Messages shorter than MAX_LENTH_ERROR (500) are passed on as
                                // sent; a text of 500 characters or more is replaced by the
                                // generic unknown_error string.
                                if (erorLength < MAX_LENTH_ERROR)
                                    delegate.managerError(err);
                                else
                                    delegate.managerError(context
                                            .getString(R.string.unknown_error));
                            }

                        }
                        if (isResultOk) {
                            // parseJson can throw partway through a nested object; that is
                            // reported as unknown_error, not as a result.
                            parseJson(objRoot);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("MPay2ParkEnforcement", getClass().getName()
                                + "-> requestSenderResult :  Erorr json parse"
                                + e.toString());
                        // Clearing the flag keeps managerResult from firing after the error, even
                        // when result was "1" and parsing failed midway.
                        isResultOk = false;
                        delegate.managerError(context
                                .getString(R.string.unknown_error));
                    }

                    // Placed after the try, so managerResult gets the map only when result was "1"
                    // and parsing finished without an exception.
                    if (isResultOk) {
                        delegate.managerResult(resultValues);
                    }

                } else {
                    Log.e("MPay2ParkEnforcement", getClass().getName()
                            + " -> requestSenderResult : result from server is fail !");
                    delegate.managerError(context
                            .getString(R.string.unknown_error));
                }
            }

            // Transport failures from the sender, such as no connection or an exception on the
            // worker thread, arrive here as message text. That text is passed on unchanged, with
            // no length check.
            @Override
            public void requestSenderError(String error) {
                Log.e("MPay2ParkEnforcement", getClass().getName()
                        + " -> requestSenderError :  " + error);
                if (delegate != null)
                    delegate.managerError(error);
            }
        });
    }

    /**
     * Sends a request for the given action: a post request for ACTION_TICKET,
     * a get request for ACTION_P_SESSION_INFO
     *
     * @param props     - params for http request, props.key - name, props.value -
     *                  value
     * @param actionVal - type of request (action request value)
     */
    public void request(HashMap<String, String> props, String actionVal) {
        // An invalid call, or one made while a reply is awaited, returns silently; the delegate
        // gets no callback and the next reply is still parsed for the earlier action.
        if (props == null || props.isEmpty() || requestSender == null
                || actionVal == null || requestSender.isBusy())
            return;
        // Set before anything is sent, because reply parsing depends on it. An actionVal matching
        // neither action still updates currAction but sends nothing. For ACTION_P_SESSION_INFO the
        // query string is built from props alone, so props must also carry an "action" entry;
        // without one, getGetRequestFromParams returns an empty string.
        currAction = actionVal;

        // Action names match case-insensitively, so "TICKET" also takes the post path; the
        // caller's spelling of actionVal is what gets sent and echoed back in the result map.
        if (actionVal.compareToIgnoreCase(ACTION_TICKET) == 0) {
            // Only keys from this fixed list reach the post body; any other entry in props is
            // ignored on this path. Pairs are added in this order, and a key that is present with
            // a null value is still added as a pair.
            List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

            // The action always goes first in the form body, ahead of the optional fields.
            postParameters.add(new BasicNameValuePair(ACTION_URL, actionVal));

            // The token is optional here; when props lacks it, the post is sent without one.
            if (props.containsKey(TOKEN_TAG))
                postParameters.add(new BasicNameValuePair(TOKEN_TAG, props
                        .get(TOKEN_TAG)));

            if (props.containsKey(PARKING_SESSION_TAG))
                postParameters.add(new BasicNameValuePair(PARKING_SESSION_TAG,
                        props.get(PARKING_SESSION_TAG)));

            if (props.containsKey(ZONE_ID_TAG))
                postParameters.add(new BasicNameValuePair(ZONE_ID_TAG, props
                        .get(ZONE_ID_TAG)));

            if (props.containsKey(SPACE_ID_TAG))
                postParameters.add(new BasicNameValuePair(SPACE_ID_TAG, props
                        .get(SPACE_ID_TAG)));

            if (props.containsKey(VIOLATION_TYPE_TAG))
                postParameters.add(new BasicNameValuePair(VIOLATION_TYPE_TAG,
                        props.get(VIOLATION_TYPE_TAG)));

            if (props.containsKey(REGISTRATION_TYPE_TAG))
                postParameters.add(new BasicNameValuePair(REGISTRATION_TYPE_TAG,
                        props.get(REGISTRATION_TYPE_TAG)));

            if (props.containsKey(VEHICLE_TYPE_TAG))
                postParameters.add(new BasicNameValuePair(VEHICLE_TYPE_TAG,
                        props.get(VEHICLE_TYPE_TAG)));

            if (props.containsKey(LICENSE_NUMBER_TAG))
                postParameters.add(new BasicNameValuePair(LICENSE_NUMBER_TAG,
                        props.get(LICENSE_NUMBER_TAG)));

            if (props.containsKey(LICENSE_STATE_TAG))
                postParameters.add(new BasicNameValuePair(LICENSE_STATE_TAG,
                        props.get(LICENSE_STATE_TAG)));

            if (props.containsKey(PHOTO1_TAG))
                postParameters.add(new BasicNameValuePair(PHOTO1_TAG, props
                        .get(PHOTO1_TAG)));

            if (props.containsKey(PHOTO2_TAG))
                postParameters.add(new BasicNameValuePair(PHOTO2_TAG, props
                        .get(PHOTO2_TAG)));

            if (props.containsKey(LICENSE_EXPIRE_YEAR_TAG))
                postParameters.add(new BasicNameValuePair(LICENSE_EXPIRE_YEAR_TAG,
                        props.get(LICENSE_EXPIRE_YEAR_TAG)));

            if (props.containsKey(LICENSE_EXPIRE_MONTH_TAG))
                postParameters.add(new BasicNameValuePair(LICENSE_EXPIRE_MONTH_TAG,
                        props.get(LICENSE_EXPIRE_MONTH_TAG)));

            if (props.containsKey(LICENSE_COLOR_TAG))
                postParameters.add(new BasicNameValuePair(LICENSE_COLOR_TAG,
                        props.get(LICENSE_COLOR_TAG)));

            if (props.containsKey(VEHICLE_MAKE_TAG))
                postParameters.add(new BasicNameValuePair(VEHICLE_MAKE_TAG,
                        props.get(VEHICLE_MAKE_TAG)));

            if (props.containsKey(VEHICLE_MODEL_TAG))
                postParameters.add(new BasicNameValuePair(VEHICLE_MODEL_TAG,
                        props.get(VEHICLE_MODEL_TAG)));

            if (props.containsKey(VEHICLE_COLOR_TAG))
                postParameters.add(new BasicNameValuePair(VEHICLE_COLOR_TAG,
                        props.get(VEHICLE_COLOR_TAG)));

            if (props.containsKey(COMMENTS_TAG))
                postParameters.add(new BasicNameValuePair(COMMENTS_TAG, props
                        .get(COMMENTS_TAG)));

            if (props.containsKey(REGISTRATION_TYPE_TAG))
                postParameters.add(new BasicNameValuePair(REGISTRATION_TYPE_TAG,
                        props.get(REGISTRATION_TYPE_TAG)));

            if (props.containsKey(METER_IDENTIFIER_TAG))
                postParameters.add(new BasicNameValuePair(METER_IDENTIFIER_TAG,
                        props.get(METER_IDENTIFIER_TAG)));

            if (props.containsKey(LATITUDE_TAG))
                postParameters.add(new BasicNameValuePair(LATITUDE_TAG,
                        props.get(LATITUDE_TAG)));

            if (props.containsKey(LONGITUDE_TAG))
                postParameters.add(new BasicNameValuePair(LONGITUDE_TAG,
                        props.get(LONGITUDE_TAG)));

            // The post goes to urlServer itself, since RequestSender adds a query string only for
            // GET requests.
            requestSender.sendPostRequest(postParameters);

        } else if (actionVal
                .compareToIgnoreCase(ACTION_P_SESSION_INFO) == 0) {
            // build http get request
            requestSender.sendGetRequest(getGetRequestFromParams(props));
        }

    }

    /**
     * Parse json of the server answer for the current action
     *
     * @param objRoot - Root JSONObject
     * @throws JSONException
     */
    private void parseJson(JSONObject objRoot) throws JSONException {

        // Emptying the old map before replacing it means a map handed to the delegate by an
        // earlier managerResult is emptied as well.
        if (resultValues != null)
            resultValues.clear();
        // The map is created before any field is read, so a parse that throws leaves a partly
        // filled map in resultValues.
        resultValues = new HashMap<String, Object>();
        // action value, set from currAction - local value of class, not need parse from json
        if (currAction != null) {

            // The action is echoed from currAction rather than read from the reply, so the
            // delegate can tell which request the map answers.
            resultValues.put(ACTION_URL, currAction);

            // parse info for ACTION_TICKET
            if (currAction.compareToIgnoreCase(ACTION_TICKET) == 0) {
                // ticket number
                if (objRoot.has(TICKET_NUMBER_TAG)) {
                    // optString yields the text "null" for a JSON null, and
                    // detectNullInterpretation then turns that into an empty string.
                    String value = objRoot.optString(TICKET_NUMBER_TAG);
                    value = detectNullInterpretation(value);
                    resultValues.put(TICKET_NUMBER_TAG, value);
                }
                // ticket Date
                if (objRoot.has(TICKETED_AT_TAG)) {
                    // optInt returns 0 when the value is not a number, so a malformed time is
                    // stored as 0 instead of failing the parse.
                    int time = objRoot.optInt(TICKETED_AT_TAG);
                    resultValues.put(ISSUED_AT_TAG, time);
                }

                // Checked after ticketed_at_utc, so issued_at_utc wins when a reply has both:
                // {"ticketed_at_utc":100,"issued_at_utc":200} leaves 200 under ISSUED_AT_TAG.
                if (objRoot.has(ISSUED_AT_TAG)) {
                    int time = objRoot.optInt(ISSUED_AT_TAG);
                    resultValues.put(ISSUED_AT_TAG, time);
                }

                // FINE TAG
                if (objRoot.has(FINE_TAG)) {
                    String value = objRoot.optString(FINE_TAG);
                    value = detectNullInterpretation(value);
                    resultValues.put(FINE_TAG, value);
                }

                // STARTED_AT_TAG
                if (objRoot.has(STARTED_AT_TAG)) {
                    // Same lenient int read as above; ticket replies may carry the session times
                    // under the same keys as the session-info branch.
                    int time = objRoot.optInt(STARTED_AT_TAG);
                    resultValues.put(STARTED_AT_TAG, time);
                }
                // ENDED_AT_TAG
                if (objRoot.has(ENDED_AT_TAG)) {
                    int time = objRoot.optInt(ENDED_AT_TAG);
                    resultValues.put(ENDED_AT_TAG, time);
                }

                // BARCODE_TAG
                if (objRoot.has(BARCODE_TAG)) {
                    // Unlike the other strings, the barcode is stored without
                    // detectNullInterpretation, so a JSON null reaches the delegate as the text
                    // "null".
                    String value = objRoot.optString(BARCODE_TAG);
                    resultValues.put(BARCODE_TAG, value);
                }

            } else if (currAction
                    .compareToIgnoreCase(ACTION_P_SESSION_INFO) == 0) {
                // Session fields come from a nested object; when it is absent, the map holds only
                // the action.
                if (objRoot.has(ACTION_P_SESSION_INFO)) {
                    // getJSONObject throws if the value is not an object, which the caller reports
                    // as unknown_error with no managerResult.
                    JSONObject innerObjRoot = objRoot
                            .getJSONObject(ACTION_P_SESSION_INFO);

                    // STARTED_AT_TAG
                    if (innerObjRoot.has(STARTED_AT_TAG)) {
                        // getInt is strict, unlike optInt in the ticket branch: a non-numeric time
                        // throws and aborts the whole parse.
                        resultValues.put(STARTED_AT_TAG,
                                innerObjRoot.getInt(STARTED_AT_TAG));
                    }
                    // ENDED_AT_TAG
                    if (innerObjRoot.has(ENDED_AT_TAG)) {
                        resultValues.put(ENDED_AT_TAG,
                                innerObjRoot.getInt(ENDED_AT_TAG));
                    }

                    // LICENSE_PLATE_TAG
                    if (innerObjRoot.has(LICENSE_PLATE_TAG)) {
                        String value = innerObjRoot
                                .optString(LICENSE_PLATE_TAG);
                        // A JSON null plate becomes an empty string, the same as the ticket
                        // number.
                        value = detectNullInterpretation(value);
                        resultValues.put(LICENSE_PLATE_TAG, value);
                    }
                    // LICENSE_STATE_TAG
                    if (innerObjRoot.has(LICENSE_STATE_TAG)) {
                        String value = innerObjRoot.optString(LICENSE_STATE_TAG);
                        value = detectNullInterpretation(value);
                        resultValues.put(LICENSE_STATE_TAG, value);
                    }
                }
            }
        }
    }
}
