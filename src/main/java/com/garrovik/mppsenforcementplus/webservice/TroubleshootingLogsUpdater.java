/*
 * Uploads the device's logcat to the server every 60 seconds while the session's
 * troubleshooting-logs flag is set. run posts the session token together with a zipped,
 * Base64-encoded copy of the log. composeLogData adds only lines after the last one the server
 * confirmed, and parseJson moves that marker forward only on a result of "1", so unconfirmed lines
 * go again on the next push. The static helpers write to logcat, or log a screenshot, only when
 * the session flags allow it.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zebra.sdk.util.internal.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TroubleshootingLogsUpdater extends Updater {
	private final static String ACTION = "push_troubleshooting_logs";
	private final static String LOG_DATA_TAG = "log_data";
    private static int PUSH_INTERVAL_SEC = 60;
	
	private String lastSentLine = null;
	private String nextLastSentLine;
	
	public TroubleshootingLogsUpdater(Context context ) {
		super(context);
        // The Scheduler reads both values as seconds, so the first push comes a minute after start
        // and then once a minute.
        initialDelaySchedule = PUSH_INTERVAL_SEC;
        periodSchedule = PUSH_INTERVAL_SEC;
        // Sets up the RequestSender whose replies arrive in parseJson below.
        initRequester();
	}

    @Override
    public void run() {
        // Checked on every tick, so clearing the session flag stops uploads without rescheduling
        // this task.
        if(shouldSedLogs()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", ACTION);
            params.put("token", session.token);

            try {
                params.put(LOG_DATA_TAG, composeLogData());
                requestSender.sendPostRequest(RequestManager.getPostRequestFromParams(params));
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    Toast.makeText(context, String.format("Send logs: %s", e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
                } catch (RuntimeException re) {
                    // the scheduler's thread has no looper; a throw here would end the periodic push
                    Log.e("MPay2ParkEnforcement", getClass().getName() + " -> Error starting toaster : " + re.getLocalizedMessage());
                }
            }
        }
    }

    public void destroy() {}

    @Override
	protected void parseJson(String serverMessage) throws JSONException {
		JSONObject jObj = new JSONObject( serverMessage );
		logErrorService( jObj );
		
		if( jObj.has( "result" ) ) {
			if( jObj.optString( "result" ).compareTo( "1" ) == 0 ) {
				// nextLastSentLine holds the last line put into the latest upload; any other
				// result keeps the old marker, so those lines are read again.
				lastSentLine = nextLastSentLine;
			}
		}
	}
	
	/**
	 * Writes to logcat only while log upload is on, so these messages travel in the next upload.
	 */
	public static void log(String tag, String logMsg) {
		if(shouldSedLogs())
			Log.d(tag, logMsg);
	}

    public static Boolean shouldSedLogs() {
        Session session = Session.getInstance();

        if(session == null)
            return false;

        return session.sendBackTroubleshootingLogs;
    }
	
	private static Boolean shouldSendScreenShots() {
		Session session = Session.getInstance();
		
		if(session == null)
			return false;
		
		return session.sendBackTroubleshootingScreenShots;
	}
	
	/**
	 * Copies the whole window as a quality-100 JPEG, Base64-encodes it and writes it to logcat,
	 * where the log upload picks it up if logs are enabled too.
	 */
	public static void screenShot(Activity activity) {
		if(shouldSendScreenShots()) {
			View v = activity.getWindow().getDecorView().getRootView();
			v.setDrawingCacheEnabled(true);
			Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
			v.setDrawingCacheEnabled(false);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			OutputStream encoded = new Base64.OutputStream(os, 9);
			
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, encoded);
			try {
				encoded.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			Log.d(activity.getClass().getSimpleName(), String.format("ScreenShot: %s", os.toString()));
		}
	}
	
	private String composeLogData() throws IOException {
		// -d dumps the current buffer and exits, so the read loop below ends at the buffer's end.
		Process logcat = Runtime.getRuntime().exec("logcat -d");
	    BufferedReader br = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
	    String line;
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
		OutputStream encoded = new Base64.OutputStream(os, 9);
	    ZipOutputStream zo = new ZipOutputStream(encoded);
	    
	    zo.putNextEntry(new ZipEntry("log"));
	    // only lines after the last one already sent are added; when that line has left the
	    // buffer, every line read is new
	    Boolean  completeEntry = lastSentLine == null;
	    StringBuilder skipped = new StringBuilder();
	    String lastSkipped = null;
	    
	    // Example: marker "B" and buffer A, B, C, D leave A skipped, write C and D, and make D the
	    // next marker. If B is no longer in the buffer, all four lines land in skipped and are
	    // written after the loop.
	    while ((line = br.readLine()) != null) {
	    	if(completeEntry) {
	    		nextLastSentLine = line;
	    		zo.write(line.getBytes());
	    		zo.write("\n".getBytes());	    		
	    	}
	    	else {
	    		if(line.equals(lastSentLine)) {
	    			completeEntry = true;
	    		} else {
	    			skipped.append(line).append("\n");
	    			lastSkipped = line;
	    		}
	    	}
	    }
	    // With an empty buffer nothing is written and nextLastSentLine keeps its earlier value.
	    if(!completeEntry && lastSkipped != null) {
	    	nextLastSentLine = lastSkipped;
	    	zo.write(skipped.toString().getBytes());
	    }
	    zo.close();
	    br.close();
	    logcat.destroy();
	    
		// Base64 output is plain ASCII, so turning the bytes into a String keeps it intact.
		return new String(os.toByteArray());
	}

}
