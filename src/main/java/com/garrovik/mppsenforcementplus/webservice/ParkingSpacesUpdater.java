/*
 * Downloads every parking space of every zone and replaces the local parking spaces table with
 * them. run sends a GET request carrying the action name and the session token through the
 * inherited requestSender. parseJson walks the reply from zones to subzones to spaces and flattens
 * it into ParkingSpace rows, each holding its zone id and subzone id. The table and the
 * "last_parking_space_update" time change only when the reply yields at least one space.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.util.Log;

import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpacesTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingSpacesUpdater extends Updater {
    private final static String SUBZONES_TAG = "subzones";
    private final static String ZONES_TAG = "zones";
    private final static String NUMBER_TAG = "number";
    private final static String SPACES_TAG = "spaces";

    private final static String ACTION = "parking_spaces_list";

    private ParkingSpacesTable parkingSpacesTable;

    public ParkingSpacesUpdater(Context context) {
        super(context);
        parkingSpacesTable = new ParkingSpacesTable(context);

        initRequester();
    }

    @Override
    public void run() {
        // Without a session token or a requester nothing is sent and no callback follows; run just
        // returns.
        if (session == null || session.token == null || session.token.isEmpty()) return;
        if (requestSender == null) return;
        HashMap<String, String> getRequest = new HashMap<String, String>();
        getRequest.put("action", ACTION);
        getRequest.put("token", session.token);
        requestSender.sendGetRequest(RequestManager.getGetRequestFromParams(getRequest));
    }


    @Override
    protected void parseJson(String result) throws JSONException {
        JSONObject jObj = new JSONObject(result);
        logErrorService(jObj);
        // logErrorService sees every reply, but only a "result" of exactly "1" is parsed; any
        // other value leaves the table untouched.
        if (jObj.has("result") && jObj.optString("result").compareTo("1") == 0) {
            // getJSONArray throws JSONException when "zones" is missing or not an array, so that
            // failure goes to the caller.
            JSONArray jsonArray = jObj.getJSONArray(ZONES_TAG);
            List<ParkingSpace> parkingSpaceList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject zonesJsonObject = jsonArray.getJSONObject(i);
                Log.d("parkingZoneJson", "" + zonesJsonObject);
                // -1 marks a zone without an id; its spaces are still stored, and each one only
                // logs an error below.
                int parkingZoneId = -1;
                if (zonesJsonObject.has("id")) {
                    // A non-numeric id throws NumberFormatException, which ends the whole parse
                    // before refreshItems, so the table keeps its old rows.
                    parkingZoneId = Integer.parseInt(zonesJsonObject.optString("id"));
                }
                if (zonesJsonObject.has(SUBZONES_TAG)) {
                    JSONArray subZonesJsonArray = zonesJsonObject.getJSONArray(SUBZONES_TAG);
                    for (int j = 0; j < subZonesJsonArray.length(); j++) {
                        JSONObject subZonesJsonObject = subZonesJsonArray.getJSONObject(j);
                        int subZoneId = -1;
                        if (subZonesJsonObject.has("id")) {
                            subZoneId = Integer.parseInt(subZonesJsonObject.optString("id"));
                        }
                        // Unlike a missing zone id, a subzone without an id (subZoneId stays -1)
                        // has all its spaces skipped.
                        if (subZonesJsonObject.has(SPACES_TAG) && subZoneId >= 0) {
                            JSONArray spacesJsonArray = subZonesJsonObject.getJSONArray(SPACES_TAG);
                            for (int k = 0; k < spacesJsonArray.length(); k++) {
                                JSONObject spacesJsonObject = spacesJsonArray.getJSONObject(k);
                                ParkingSpace parkingSpace = new ParkingSpace();
                                parkingSpace.subzoneId = subZoneId;
                                parkingSpace.number = "";
                                parkingSpace.parkingZoneId = parkingZoneId;
                                if (parkingSpace.parkingZoneId < 0) {
                                    Log.e("MPay2ParkEnforcement", getClass().getName() + " -> parkingZoneId < 0 ");
                                }
                                // each space object holds a single "<space id>": "<number>" pair
                                Iterator<String> iter = spacesJsonObject.keys();
                                // Only the first key the iterator yields is read, e.g. {"17":
                                // "A5"} gives id 17 and number "A5". An empty object still adds a
                                // space with number "" and no id set by this code.
                                if (iter != null && iter.hasNext()) {
                                    String spaceId = iter.next();
                                    parkingSpace.number = spacesJsonObject.optString(spaceId);
                                    parkingSpace.number = RequestManager.detectNullInterpretation(parkingSpace.number);
                                    parkingSpace.id = Integer.parseInt(spaceId);
                                }
                                parkingSpaceList.add(parkingSpace);
                            }
                        }
                    }
                }
            }
            // A reply with no spaces never clears stored data, and the last update time is then
            // left as it was.
            if (!parkingSpaceList.isEmpty()) {
                parkingSpacesTable.refreshItems(parkingSpaceList);
                preferences.putLong("last_parking_space_update", System.currentTimeMillis());
            }
        }
    }
}
