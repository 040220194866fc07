/*
 * Listens on a socket for licence plate reads sent as JSON and turns each one into a violation in
 * the current parking zone. start checks its inputs, builds the socket client once and connects.
 * Each message passes through parse into addScanParkingSpace and then raises a SCAN_LPR_EVENT for
 * observers. Connects and errors raise STATUS_LPR_EVENT. After an error the client reconnects
 * after four seconds, as long as isEnable is set and checkConnection is clear. stop ends the
 * retries and closes the socket. destroy also drops the client and references, after which start
 * refuses every call.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.garrovik.mppsenforcementplus.data.LPlateLPRGson;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpaceController;
import com.garrovik.mppsenforcementplus.data.ParkingZone;
import com.garrovik.mppsenforcementplus.gui.MainActivity;
import com.garrovik.mppsenforcementplus.utils.ObserverHandler;
import com.garrovik.mppsenforcementplus.utils.Preferences;
import com.garrovik.mppsenforcementplus.utils.sockets.SocketClient;

import java.util.concurrent.TimeUnit;

public class ViolatedLPRListener {
    public static final String SCAN_LPR_EVENT = "SCAN_LPR_EVENT";
    public static final String STATUS_LPR_EVENT = "STATUS_LPR_EVENT";

    private static final String HOST = "192.168.13.85";
	private static final int PORT = 50600;
    /**
     * Wait between a socket error and the next connect attempt.
     */
    private static final int REQUEST_HOST_INTERVAL = 4000;      // ms

	/**
	 * Used until start supplies a host and port.
	 */
	private String host = HOST;
    private int port = PORT;

	private MainActivity mainActivity;
	private Preferences preferences;
	private ParkingSpaceController parkingSpaceController;
	private Gson gson;
	private LPlateLPRGson lPlateLPRGson;
    private ObserverHandler observerHandler;
    private SocketClient socketClient;
    /**
     * When true, errors still raise a status event but no reconnect is made.
     */
    private boolean checkConnection;

    // whether the listener is active; reconnects happen only while it is set
    private boolean isEnable;


    public ViolatedLPRListener(MainActivity activity) {
		mainActivity = activity;
		preferences = new Preferences(activity);
        // Without an activity the controller stays null, and start then rejects every call.
        if(mainActivity != null)
		    parkingSpaceController = mainActivity.getParkingSpaceController();
        isEnable = false;
		gson = new GsonBuilder().create();
        lPlateLPRGson = null;

        initObserverHandler();
	}

    private void initObserverHandler(){
        if( observerHandler == null ) {
            observerHandler = ObserverHandler.getInstance();
            observerHandler.setDelay(500);
        }
    }

	public void start(String host, int port) {
        // All four must be valid. A null host, or a port of zero or less, leaves the address and
        // state unchanged and only logs a warning.
        if( parkingSpaceController != null && preferences != null && host != null && port >0 ){
            this.host = host;
            this.port = port;
            // The client is created on the first start only; later starts reuse it, and connect
            // reads the new host and port.
            initSocketClient();
            isEnable = true;
            // An already connected socket is left alone, so a new host or port takes effect only
            // on the next reconnect.
            if( socketClient != null )
                if( !socketClient.isConnected() )
                    connect();
        } else {
            Log.w("MPay2ParkEnforcement", getClass().getName() + "-> start() incorrect start parameter ");
        }
	}

    // stop observation
	public void stop() {
		isEnable = false;
		// isEnable is cleared first, so if closing reports an error through onError, no reconnect
		// follows.
		if(socketClient != null)
			socketClient.close();
	}
	
	
	private void initSocketClient() {
		if( socketClient == null ) {
			socketClient = new SocketClient();
			socketClient.setCallback(new SocketClient.Callback() {

				@Override
				public void onReceive(String serverMsg) {
					Log.d( "MPay2ParkEnforcement", getClass().getName() + "-> serverMsg:" + serverMsg);
                    parse(serverMsg);
				}

				@Override
				public void onError(SocketClient.ESocketError sockError) {
					if( sockError != null ) {
						Log.w("MPay2ParkEnforcement", getClass().getName() + "-> socketClient ERROR:" + sockError.toString());
                        if (isEnable) {
                            try {
                                // The wait blocks whichever thread delivered the error.
                                TimeUnit.MILLISECONDS.sleep(REQUEST_HOST_INTERVAL);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Observers get a status event before each reconnect so they can query
                            // isConnected(). A stop() or destroy() during the wait ends the retries.
                            if(observerHandler != null)
                                observerHandler.notifyObservers(STATUS_LPR_EVENT);
                            if(!checkConnection && isEnable && socketClient != null) connect();
                        }
					}
				}
				
				@Override
				public void onConnected() {
                    if(observerHandler != null)
                        observerHandler.notifyObservers(STATUS_LPR_EVENT);
				}

			});
		}
	}

    private void parse(String serverMsg) {
		if(      serverMsg != null
               && parkingSpaceController != null
               && mainActivity != null  ) {
            // Cleared first, so a failed parse cannot leave the previous read in place.
            lPlateLPRGson = null;
            try {
                lPlateLPRGson = gson.fromJson(serverMsg, LPlateLPRGson.class);
            } catch (JsonSyntaxException jse) {
                jse.printStackTrace();
            }
            if( lPlateLPRGson == null ) {
                Log.e("MPay2ParkEnforcement", getClass().getName() + "-> parse() incorrect JSON message:" + serverMsg);
            } else {
                // Observers are notified even when addScanParkingSpace drops the read for lack of
                // a zone.
                addScanParkingSpace( lPlateLPRGson );
                if( observerHandler != null )
                    observerHandler.notifyObservers(SCAN_LPR_EVENT);
            }
        }
	}

    /**
     * add to the list scanned Parking Spaces
     * @param lPlate - LPlateLPRGson
     */
    private void addScanParkingSpace(LPlateLPRGson lPlate){
        ParkingSpace scannedParkingSpace = new ParkingSpace();
        scannedParkingSpace.status = ParkingSpace.EStatus.VIOLATION;
        scannedParkingSpace.isScanLpr = true;
        scannedParkingSpace.devName = lPlate.name;
        scannedParkingSpace.licSate = lPlate.state;
        scannedParkingSpace.licSate = RequestManager.detectNullInterpretation( scannedParkingSpace.licSate );
        scannedParkingSpace.licNumber = lPlate.plate;
        scannedParkingSpace.licNumber = RequestManager.detectNullInterpretation( scannedParkingSpace.licNumber );
        if( parkingSpaceController != null ) {
            ParkingZone pZone = parkingSpaceController.getCurrentParkingZone();
            // With no current zone the read is discarded and nothing is added to the controller.
            if( pZone != null) {
                scannedParkingSpace.parkingZoneId = pZone.id;
                parkingSpaceController.addScanLpr(scannedParkingSpace);
            }
        }
    }

	
	private void connect() {
		socketClient.connect(host, port);	
	}

    /**
     * @return true if the socket is active
     */
    public boolean isConnected(){
        return socketClient != null && socketClient.isConnected();
    }

    /**
     * when set, socket errors do not trigger a reconnect
     * @param checkConnection - boolean
     */
    public void setCheckConnection(boolean checkConnection) {
        this.checkConnection = checkConnection;
    }

    public void destroy() {
		// stop clears isEnable before the client is destroyed, so a pending error callback cannot
		// start a reconnect.
		stop();
		isEnable = false;
		if(socketClient != null) socketClient.destroy();
		socketClient = null;
		// With the controller and activity null, later start and parse calls do nothing.
		parkingSpaceController = null;
		gson = null;
		lPlateLPRGson = null;
		mainActivity = null;
	}
}
