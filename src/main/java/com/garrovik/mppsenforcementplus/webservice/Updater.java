/*
 * Base for periodic server tasks run by the Scheduler. The constructor picks up the shared
 * Session, preferences and the configured server URL. A subclass calls initRequester to get a
 * RequestSender whose replies go to its parseJson and whose errors are only logged. The Scheduler
 * reads initialDelaySchedule and periodSchedule as seconds and stores the returned future in
 * scheduleFuture. logErrorService lets subclasses report the "error" field of any reply.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.garrovik.mppsenforcementplus.utils.Config;
import com.garrovik.mppsenforcementplus.utils.Preferences;

import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Updater implements Runnable{
    protected Context context;
    protected Preferences preferences;
    protected RequestSender requestSender;
    protected Session session;
    protected String serverUrl;
    public long initialDelaySchedule;
    public long periodSchedule;
    /**
     * Set by Scheduler.schedule and used by stop_updater to cancel this task.
     */
    public ScheduledFuture scheduleFuture;
    public static final String ID_TAG = "id";

    public Updater(Context context) {
        this.context = context;
        this.session = Session.getInstance();
        this.preferences = new Preferences( context );
        this.serverUrl = Config.getServerUrl( context );
    }

    /**
     * Logs any non-empty "error" string. Only messages shorter than RequestManager.MAX_LENTH_ERROR
     * are also shown as a toast, and a toast that cannot start, as on a thread without a looper,
     * is logged instead of thrown.
     */
    protected void logErrorService(JSONObject jObj) throws JSONException {
        if (jObj.has("error")) {
            String err = jObj.getString("error");
            if (err != null && !err.isEmpty()) {
                Log.e("MPay2ParkEnforcement", getClass().getName() + " -> Error from Service : " + err);
                if (err.length() < RequestManager.MAX_LENTH_ERROR) {
                    try {
                        Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                    } catch (RuntimeException e) {
                        Log.e("MPay2ParkEnforcement", getClass().getName() + " -> Error starting toaster : " + e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    protected abstract void parseJson(String json) throws JSONException;

    protected void initRequester(){
        // Guarded so repeated calls keep a single sender and delegate.
        if( requestSender == null ) {
            requestSender = new RequestSender(context);
            requestSender.setUrl(serverUrl);
            requestSender.setDelegate(new RequestSender.Delegate() {
                @Override
                public void requestSenderResult(String json) {
                    try {
                        parseJson( json );
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("MPay2ParkEnforcement", getClass().getName() + " -> requestSenderResult " + e.toString());
                    }
                }

                @Override
                public void requestSenderError( String error ) {
                    Log.e("MPay2ParkEnforcement", getClass().getName() + " -> requestSenderError " + error);
                }
            });
        }
    }
}
