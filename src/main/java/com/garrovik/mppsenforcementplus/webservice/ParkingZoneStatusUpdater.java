/*
 * Polls the server for the live state of one parking zone's spaces and hands a merged list of
 * spaces to a delegate on the handler's thread. Callers choose the zone with setParkingZoneNumber,
 * which loads that zone's spaces from the table as a free baseline, set a delegate, and then call
 * refreshInThread, which sends the request only when checkValid passes. Each reply rebuilds the
 * baseline and copies it into newStatusList, and parseStatus lays occupied, violated, ticketed and
 * acknowledged entries over it, keyed by space id or license plate. The merged map then replaces
 * statusList. Successful replies, unreadable replies and transport errors all end in
 * resultHandler, so while a delegate and a handler are set, the delegate gets the current list
 * after each outcome.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpacesTable;
import com.garrovik.mppsenforcementplus.data.ParkingZoneStatus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingZoneStatusUpdater extends Updater {

    private final static String PARKING_ZONE_TAG = "parking_zone";
    private final static String OCCUPIED_TAG = "occupied";
    private final static String VIOLATED_TAG = "violated";
    private final static String TICKETED_TAG = "ticketed";
    private final static String ACKNOWLEDGED_TAG = "acknowledged";
    private final static String ACTION = "parking_zone_status";

    private final static int EXPIRING_TIME_LEFT = 300;
    private int expireTime = EXPIRING_TIME_LEFT; // time left at which an occupied space is marked as expiring
    /**
     * -1 means no zone is chosen: checkValid rejects it and preCreateFreeSpacesStatus loads no
     * spaces.
     */
    private int parkingZoneNumber = -1;
    private Gson gson = new Gson();

    /**
     * Built fresh for each reply and filled by parseStatus; it becomes statusList only once all
     * tags are merged.
     */
    private Map<String, ParkingSpace> newStatusList;

    // spaces keyed by parking space id (or license plate for spaces without id)
    private Map<String, ParkingSpace> freeSpacesList;
    /**
     * The last published result. resultHandler's runnable reads it when the runnable runs, not
     * when it is posted.
     */
    private Map<String, ParkingSpace> statusList;
    private Delegate delegate;
    private Handler handler;
    private ParkingSpacesTable parkingSpacesTable;

    private Thread thread;

    public interface Delegate {
        void statusUpdaterResult(List<ParkingSpace> statusList);

        void statusUpdaterError(String error);
    }

    public ParkingZoneStatusUpdater(Context context) {
        super(context);
        initHandler();
        initRequesterStatus();
        parkingSpacesTable = new ParkingSpacesTable(context);
    }

    private void initHandler() {
        if (handler == null) {
            // new Handler() binds to the Looper of the thread that builds the updater, so the
            // delegate's callbacks run on that thread.
            handler = new Handler();
        }
    }

    private void initRequesterStatus() {
        if (requestSender == null) {
            requestSender = new RequestSender(context);
            Log.d("DEBUG", "serverUrl=" + serverUrl);
            requestSender.setUrl(serverUrl);
            requestSender.setDelegate(new RequestSender.Delegate() {
                @Override
                public void requestSenderResult(String response) {
                    // The baseline is rebuilt from the table before parsing, so each reply starts
                    // from fresh rows. false keeps the last statusList, so a failed parse still
                    // reports the previous state.
                    preCreateFreeSpacesStatus(false);
                    try {
                        parseJson(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("MPay2ParkEnforcement", getClass().getName() + " -> requestSenderResult " + e.toString());
                        // The error is posted before the list, and both go to the same handler, so
                        // the delegate gets the message first and then the unchanged list.
                        error("Incorrect answer from server");
                        resultHandler();
                    }
                }

                @Override
                public void requestSenderError(final String errorString) {
                    preCreateFreeSpacesStatus(false);
                    Log.e("MPay2ParkEnforcement", getClass().getName() + " -> requestSenderError " + errorString);
                    error(errorString);
                    resultHandler();
                }
            });
        }
    }


    @Override
    public void run() {
        Log.i("MPay2ParkEnforcement", getClass().getName() + " run " + " " + parkingZoneNumber);
        // Nothing is sent unless a zone, token, requester, status list, handler and delegate are
        // all present.
        if (!checkValid()) return;

        HashMap<String, String> getRequest = new HashMap<String, String>();
        getRequest.put("action", ACTION);
        getRequest.put("token", session.token);
        getRequest.put(PARKING_ZONE_TAG, Integer.toString(parkingZoneNumber));
        requestSender.sendGetRequest(RequestManager.getGetRequestFromParams(getRequest));
    }


    private boolean checkValid() {
        return !(parkingZoneNumber < 0 || session == null || session.token == null || session.token.isEmpty() || requestSender == null || statusList == null || handler == null || delegate == null);
    }

    @Override
    protected void parseJson(String result) throws JSONException {
        // A reply that arrives with no delegate or status list is ignored, but resultHandler still
        // runs, and it posts nothing without a delegate.
        if (statusList != null && delegate != null) {
            JSONObject jObj = new JSONObject(result);
            logErrorService(jObj);
            // A result other than "1", or a reply without the "parking_zone_status" array, leaves
            // statusList as it was, and the delegate gets that previous list again.
            if (jObj.has("result") && jObj.optString("result").compareTo("1") == 0) {
                if (jObj.has(ACTION)) {
                    JSONArray jsonArray = jObj.getJSONArray(ACTION);
                    // The copy is a new map holding the same ParkingSpace objects, so parseStatus
                    // edits the baseline rows in place. This is why the baseline must be rebuilt
                    // before each parse.
                    newStatusList = new HashMap<>(freeSpacesList);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject subObj = jsonArray.getJSONObject(i);
                        // Entries for other zones are skipped. A missing id parses "" and throws
                        // NumberFormatException, which requestSenderResult catches and reports as
                        // an incorrect answer.
                        int parkingZoneId = Integer.parseInt(subObj.optString("id"));
                        if (parkingZoneId == parkingZoneNumber) {
                            if (subObj.has(OCCUPIED_TAG)) {
                                // Tags are applied in this fixed order, and a later one overwrites
                                // the status of a space listed in several. Occupied then violated
                                // ends as VIOLATION.
                                parseStatus(OCCUPIED_TAG, subObj.optString(OCCUPIED_TAG));
                            }
                            if (subObj.has(VIOLATED_TAG)) {
                                parseStatus(VIOLATED_TAG, subObj.optString(VIOLATED_TAG));
                            }
                            if (subObj.has(TICKETED_TAG)) {
                                parseStatus(TICKETED_TAG, subObj.optString(TICKETED_TAG));
                            }
                            if (subObj.has(ACKNOWLEDGED_TAG)) {
                                parseStatus(ACKNOWLEDGED_TAG, subObj.optString(ACKNOWLEDGED_TAG));
                            }
                        }
                    }
                    statusList = newStatusList;
                }
            }
        }
        resultHandler();
    }


    /**
     * json is the tag's value as text, read by Gson as a list of ParkingZoneStatus. If it fails to
     * parse, the error is logged and only this tag is skipped.
     */
    private void parseStatus(String statusTag, String json) {
        List<ParkingZoneStatus> statusListSet = null;
        try {
            Type type = new TypeToken<List<ParkingZoneStatus>>() {
            }.getType();
            statusListSet = gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MPay2ParkEnforcement", getClass().getName() + "->parseStatus Error: " + e.toString());
        }
        if (statusListSet != null) {
            for (ParkingZoneStatus parkingZoneStatus : statusListSet) {
                // A negative uid only gives a warning; the check at the uid assignment below keeps
                // it off the space.
                if (parkingZoneStatus.uid < 0) {
                    Log.w("MPay2ParkEnforcement", getClass().getName() + "->parseStatus " + "Warning: parkingZoneStatus.uid < 0 , LicensePlate : " + parkingZoneStatus.getLicensePlate());
                }
                String psid;
                ParkingSpace parkingSpace = null;
                // if 'sid' not exist - use license plate as key
                if (parkingZoneStatus.sid == null) {
                    String licensePlate = parkingZoneStatus.getLicensePlate();
                    if (licensePlate == null) {
                        Log.e("MPay2ParkEnforcement", getClass().getName() + "->parseStatus() " + "licensePlate == null ");
                        continue;
                    }
                    // search occupied space by licence plate id, among this poll's entries
                    parkingSpace = newStatusList.get(licensePlate);
                    // add as new space if not present in status list
                    if (parkingSpace == null) {
                        // An unknown plate under any of the four tags gets a new space tied to
                        // this zone, with no space id set by this code.
                        if (statusTag.compareTo(OCCUPIED_TAG) == 0
                                || statusTag.compareTo(VIOLATED_TAG) == 0
                                || statusTag.compareTo(TICKETED_TAG) == 0
                                || statusTag.compareTo(ACKNOWLEDGED_TAG) == 0) {
                            parkingSpace = new ParkingSpace();
                            parkingSpace.parkingZoneId = parkingZoneNumber;
                        }
                    }

                    if (parkingSpace != null) {
                        parkingSpace.licSate = parkingZoneStatus.ls;
                        parkingSpace.licSate = RequestManager.detectNullInterpretation(parkingSpace.licSate);
                        parkingSpace.licNumber = parkingZoneStatus.ln;
                        parkingSpace.licNumber = RequestManager.detectNullInterpretation(parkingSpace.licNumber);
                    }
                    psid = licensePlate;
                } else {
                    // Keys by space id as a string, the same form preCreateFreeSpacesStatus uses.
                    // A sid that is not among the zone's spaces is dropped below. The space starts
                    // from the table, so flags of an earlier poll do not stay on it.
                    psid = Integer.toString(parkingZoneStatus.sid);
                    parkingSpace = newStatusList.get(psid);
                }
                if (parkingSpace == null) continue;
                // A left of 0 keeps the time set by an earlier tag of this poll.
                if (parkingZoneStatus.left != 0) {
                    parkingSpace.time = parkingZoneStatus.left;
                }
                if (parkingZoneStatus.uid >= 0) {
                    parkingSpace.uid = parkingZoneStatus.uid;
                }
                if (statusTag.compareTo(TICKETED_TAG) == 0) {
                    parkingSpace.isTicketed = true;
                    parkingSpace.status = ParkingSpace.EStatus.VIOLATION;
                } else if (statusTag.compareTo(VIOLATED_TAG) == 0) {
                    parkingSpace.status = ParkingSpace.EStatus.VIOLATION;
                } else if (statusTag.compareTo(OCCUPIED_TAG) == 0) {
                    // With the default expireTime of 300, left 320 gives EXPIRING and left 331
                    // gives OCCUPIED; left 0 also gives EXPIRING.
                    if (parkingZoneStatus.left <= expireTime + 30) {
                        parkingSpace.status = ParkingSpace.EStatus.EXPIRING;
                    } else {
                        parkingSpace.status = ParkingSpace.EStatus.OCCUPIED;
                    }
                } else if (statusTag.compareTo(ACKNOWLEDGED_TAG) == 0) {
                    parkingSpace.isAcknowledged = true;
                    parkingSpace.status = ParkingSpace.EStatus.VIOLATION;
                }
                // For a sid this puts back the same object; for a plate it adds or replaces the
                // entry under that plate.
                newStatusList.put(psid, parkingSpace);
            }
        }
    }

    private void error(String errorString) {
        if (errorString == null) return;
        String localErrorString = errorString;
        // Only the timeout string is replaced with a user-facing message; any other error text is
        // passed on as it is.
        if (errorString.compareTo(RequestSender.TIMEOUT_ERROR) == 0) {
            localErrorString = "Unable to verify parking status";
        }
        errorHandler(localErrorString);
    }

    private void errorHandler(final String error) {
        if (delegate != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // delegate is checked again because destroy can clear it between post and run.
                    if (delegate != null) delegate.statusUpdaterError(error);
                }
            });
        }
    }

    private void resultHandler() {
        if (delegate != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The list is copied when the runnable runs, and the delegate receives null if
                    // statusList is null at that moment.
                    List<ParkingSpace> spacesList = null;
                    if (statusList != null) {
                        spacesList = new ArrayList<ParkingSpace>(statusList.values());
                    }
                    if (delegate != null) delegate.statusUpdaterResult(spacesList);
                }
            });
        }
    }

    /**
     * true resets statusList to the new zone's free spaces, so a zone switch drops the previous
     * zone's entries at once.
     */
    public void setParkingZoneNumber(int parkingZoneNumber) {
        this.parkingZoneNumber = parkingZoneNumber;
        // create free spaces list
        preCreateFreeSpacesStatus(true);
    }

    public void setExpireTime(int expireTime) {
        // A zero or negative time falls back to the default of 300 seconds.
        if (expireTime > 0) {
            this.expireTime = expireTime;
        } else {
            this.expireTime = EXPIRING_TIME_LEFT;
        }
    }

    /**
     * Table keys become strings, e.g. 12 becomes "12", so they match the sid keys in parseStatus.
     * Without a zone or a table the baseline is empty.
     */
    private void preCreateFreeSpacesStatus(boolean reinitStatusList) {
        freeSpacesList = new HashMap<>();
        if (parkingZoneNumber >= 0 && parkingSpacesTable != null) {
            Map<Integer, ParkingSpace> freeSpacesMap = parkingSpacesTable.getItemsByParkingZoneId(parkingZoneNumber);
            for (Map.Entry<Integer, ParkingSpace> pSpace : freeSpacesMap.entrySet()) {
                freeSpacesList.put(Integer.toString(pSpace.getKey()), pSpace.getValue());
            }
        }
        if (statusList == null || reinitStatusList) {
            statusList = new HashMap<>(freeSpacesList);
        }
    }

    /**
     * Returns false when checkValid fails; then nothing is sent and the delegate gets no callback.
     */
    public boolean refreshInThread() {
        boolean isValid = checkValid();
        if (isValid) {
            // send the request from a background thread
            interruptThread();
            thread = new Thread(this);
            // As a daemon, the request thread does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }
        return isValid;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    private void interruptThread() {
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
    }

    /**
     * With the delegate and handler cleared, checkValid fails and replies that still arrive
     * produce no callbacks.
     */
    public void destroy() {
        delegate = null;
        handler = null;
        parkingSpacesTable = null;
        if (statusList != null) {
            statusList.clear();
        }
        statusList = null;
        interruptThread();
        thread = null;
        gson = null;
    }
}
