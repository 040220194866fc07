/*
 * Downloads the parking zones with their subzones, stores both in local tables and posts the zone
 * list to a delegate on the handler's thread. run sends a GET request with the action, the session
 * token and with_sub_zones set to "1". The requester's delegate passes each reply to parseJson,
 * and exceptions or transport errors go to error. parseJson fills each zone field only when its
 * key is present, tags every subzone with its parent zone's id, and refreshes each table only when
 * its list is non-empty. The delegate gets errors through updaterError, either as the no-internet
 * or timeout string unchanged or as the app's unknown-error text.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.ParkingZone;
import com.garrovik.mppsenforcementplus.data.ParkingZonesTable;
import com.garrovik.mppsenforcementplus.data.SubZone;
import com.garrovik.mppsenforcementplus.data.SubZonesTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingZonesUpdater extends Updater {
    private final static String ACTION = "parking_zones_info";
    private final static String NUMBER_COLUMN = "number";
    private final static String CLIENT_ID_TAG = "client_id";
    private final static String LATITUDE_TAG = "latitude";
    private final static String LONGITUDE_TAG = "longitude";
    private final static String ADDRESS_TAG = "address";
    private final static String CITY_TAG = "city";
    private final static String STATE_TAG = "state";
    private final static String ZIPCODE_TAG = "zipcode";
    private final static String COUNTRY_TAG = "country";
    private final static String PSPACES_AMOUNT_TAG = "parking_spaces_amount";
    private final static String NAME_TAG = "name";
    private final static String SOON_EXPIRE_TAG = "soon_expire"; // time left to end of parking when status changes to expiring
    private final static String WITH_SUB_ZONES_TAG = "with_sub_zones";
    private static final String SUB_ZONES_TAG = "sub_zones";

    private Delegate delegate;
    private Handler handler;
    private ParkingZonesTable parkingZonesTable;
    private SubZonesTable subZonesTable;

    public interface Delegate {
        void updaterResult(List<ParkingZone> localParkingZoneList);

        void updaterError(String error);
    }

    public ParkingZonesUpdater(Context context) {
        super(context);
        parkingZonesTable = new ParkingZonesTable(context);
        subZonesTable = new SubZonesTable(context);
        initHandler();
        initRequesterStatus();
    }

    private void initHandler() {
        if (handler == null) {
            // new Handler() binds to the Looper of the constructing thread, which is where the
            // delegate callbacks run.
            handler = new Handler();
        }
    }

    private void initRequesterStatus() {
        if (requestSender == null) {
            requestSender = new RequestSender(context);
            requestSender.setUrl(serverUrl);
            requestSender.setDelegate(new RequestSender.Delegate() {
                @Override
                public void requestSenderResult(String response) {
                    try {
                        parseJson(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("MPay2ParkEnforcement", getClass().getName() + " -> requestSenderResult " + e.toString());
                        // An empty string matches neither known error, so any parse exception is
                        // reported as the unknown-error text.
                        error("");
                    }
                }

                @Override
                public void requestSenderError(final String errorString) {
                    Log.e("MPay2ParkEnforcement", getClass().getName() + " -> requestSenderError " + errorString);
                    error(errorString);
                }
            });
        }
    }

    private void error(String errorString) {
        // A null error is dropped, and the delegate hears nothing.
        if (errorString == null) return;
        String localErrorString;
        if (errorString.compareTo(RequestSender.ERROR_NO_INTRENET) == 0 || errorString.compareTo(RequestSender.TIMEOUT_ERROR) == 0) {
            localErrorString = errorString;
        } else {
            localErrorString = context.getString(R.string.unknown_error);
        }
        errorHandler(localErrorString);
    }

    private void errorHandler(final String error) {
        if (delegate != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // delegate is checked again because destroy can clear it after the runnable is
                    // posted.
                    if (delegate != null) delegate.updaterError(error);
                }
            });
        }
    }

    private void resultHandler(final List<ParkingZone> localParkingZoneList) {
        if (delegate != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) delegate.updaterResult(localParkingZoneList);
                }
            });
        }
    }


    @Override
    public void run() {
        if (session == null || session.token == null || session.token.isEmpty()) return;
        if (requestSender == null) return;
        HashMap<String, String> getRequest = new HashMap<String, String>();
        getRequest.put("action", ACTION);
        getRequest.put("token", session.token);
        // "1" asks the server to nest each zone's subzones under "sub_zones", which parseJson
        // reads.
        getRequest.put(WITH_SUB_ZONES_TAG, "1");
        requestSender.sendGetRequest(RequestManager.getGetRequestFromParams(getRequest));
    }

    @Override
    protected void parseJson(String result) throws JSONException {
        JSONObject jObj = new JSONObject(result);
        logErrorService(jObj);
        if (jObj.has("result")) {
            // A result other than "1" stores nothing and gives no callback at all, neither result
            // nor error.
            if (jObj.optString("result").compareTo("1") == 0) {
                // A missing zones array throws JSONException, which requestSenderResult turns into
                // the unknown-error callback.
                JSONArray jsonArray = jObj.getJSONArray(ACTION);
                List<ParkingZone> parkingZoneList = new ArrayList<>();
                List<SubZone> subZoneList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject zoneJsonObject = jsonArray.getJSONObject(i);
                    ParkingZone parkingZone = new ParkingZone();
                    if (zoneJsonObject.has("id")) {
                        // A non-numeric value in any parsed number field throws
                        // NumberFormatException and ends the parse before either table is
                        // refreshed.
                        parkingZone.id = Integer.parseInt(zoneJsonObject.optString("id"));
                    }
                    if (zoneJsonObject.has(NUMBER_COLUMN)) {
                        parkingZone.number = zoneJsonObject.optString(NUMBER_COLUMN);
                    }
                    if (zoneJsonObject.has(CLIENT_ID_TAG)) {
                        parkingZone.clientId = Integer.parseInt(zoneJsonObject.optString(CLIENT_ID_TAG));
                    }
                    if (zoneJsonObject.has(LATITUDE_TAG)) {
                        parkingZone.latitude = Double.parseDouble(zoneJsonObject.optString(LATITUDE_TAG));
                    }
                    if (zoneJsonObject.has(SOON_EXPIRE_TAG)) {
                        // soon_expire is kept on the zone; it is the kind of value
                        // ParkingZoneStatusUpdater.setExpireTime accepts.
                        parkingZone.soonExpireTime = Integer.parseInt(zoneJsonObject.optString(SOON_EXPIRE_TAG));
                    }
                    if (zoneJsonObject.has(LONGITUDE_TAG)) {
                        parkingZone.longitude = Double.parseDouble(zoneJsonObject.optString(LONGITUDE_TAG));
                    }
                    if (zoneJsonObject.has(ADDRESS_TAG)) {
                        parkingZone.address = zoneJsonObject.optString(ADDRESS_TAG);
                    }
                    if (zoneJsonObject.has(CITY_TAG)) {
                        parkingZone.city = zoneJsonObject.optString(CITY_TAG);
                    }
                    if (zoneJsonObject.has(STATE_TAG)) {
                        parkingZone.state = zoneJsonObject.optString(STATE_TAG);
                    }
                    if (zoneJsonObject.has(ZIPCODE_TAG)) {
                        parkingZone.zipcode = zoneJsonObject.optString(ZIPCODE_TAG);
                    }
                    if (zoneJsonObject.has(COUNTRY_TAG)) {
                        parkingZone.country = zoneJsonObject.optString(COUNTRY_TAG);
                    }
                    if (zoneJsonObject.has(NAME_TAG)) {
                        parkingZone.name = zoneJsonObject.optString(NAME_TAG);
                    }
                    parkingZoneList.add(parkingZone);

                    if (zoneJsonObject.has(SUB_ZONES_TAG)) {
                        JSONArray subZonesJsonArray = zoneJsonObject.getJSONArray(SUB_ZONES_TAG);
                        for (int j = 0; j < subZonesJsonArray.length(); j++) {
                            JSONObject subZoneObject = subZonesJsonArray.getJSONObject(j);
                            SubZone subZone = new SubZone();
                            // The parent's id is copied after the zone's fields are read, so a
                            // zone without "id" passes on whatever id ParkingZone starts with.
                            subZone.parkingZoneId = parkingZone.id;

                            if (subZoneObject.has("id")) {
                                subZone.id = Integer.parseInt(subZoneObject.optString("id"));
                            }
                            if (subZoneObject.has(NAME_TAG)) {
                                subZone.name = subZoneObject.optString(NAME_TAG);
                            }
                            if (subZoneObject.has(PSPACES_AMOUNT_TAG) ) {
                                subZone.parkingSpacesAmount = Integer.parseInt(subZoneObject.optString(PSPACES_AMOUNT_TAG));
                            }
                            subZoneList.add(subZone);
                        }
                    }
                }
                // An empty zones array leaves both tables as they were and sends no callback. The
                // zone result is posted before the subzone table is refreshed.
                if (!parkingZoneList.isEmpty()) {
                    parkingZonesTable.refreshItems(parkingZoneList);
                    preferences.putLong("last_parking_zones_update", System.currentTimeMillis());
                    resultHandler(parkingZoneList);
                }
                // Subzones are refreshed separately, so a reply with zones but no subzones keeps
                // the stored subzones.
                if (!subZoneList.isEmpty()) {
                    subZonesTable.refreshItems(subZoneList);
                }
            }

        } else {
            Log.e("MPay2ParkEnforcement", getClass().getName() + " Json parse Error : There is no result");
        }
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Only the callbacks stop. A reply that arrives later still refreshes both tables and the
     * update time.
     */
    public void destroy() {
        delegate = null;
        handler = null;
    }
}
