/*
 * Fetches one parking session by GET. request adds the action and the session token to the
 * caller's parameters, and the sender callback checks the JSON reply. parseJson then turns the
 * reply's parking_session_info member into a ParkingSessionInfo with Gson. The object is stored in
 * resultValues under ACTION and the map goes to managerResult. The map is empty when the member is
 * missing or parses to null.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.ParkingSessionInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingSessionInfoManager extends RequestManager {
	
	public static final String ACTION = "parking_session_info";
	
	public static final String LICENSE_PLATE_TAG = "license_plate"; 
	public static final String STARTED_AT_TAG = "started_at";
	public static final String ENDED_AT_TAG = "ended_at";
	public static final String TOTAL_TAG = "total";
	public static final String TRANSACTION_FEE_TAG = "transaction_fee";
	public static final String PARKING_TAX_TAG = "parking_tax";
	public static final String PARKING_FEE_TAG = "parking_fee";
	public static final String PARKING_SESSION_TAG = "parking_session";
	
	private Gson gson = new GsonBuilder().create();

	public ParkingSessionInfoManager(Context _context) {
		super(_context);

		requestSender = new RequestSender(context, true);
		requestSender.setUrl(urlServer);
		requestSender.setDelegate(new RequestSender.Delegate() {			
			@Override
			public void requestSenderResult(String result) {				
				if(delegate!=null){
					if(result != null && result.length() > 0){
						// Success requires "result" to read as "1". An "error" text is reported
						// either way, with 500+ characters replaced by unknown_error. A JSON parse
						// failure is reported as unknown_error.
						boolean flagError = true;
						
						try {
							JSONObject obj = new JSONObject(result);
							if((obj.has("result")) && ((obj.optString("result")).compareTo("1") == 0)){
								flagError = false;
							}
							
							if((obj.has("error"))){
								String errDetail = obj.optString("error");
								int errorLength = errDetail.length();
								if(errorLength > 0){
									Log.e("MPay2ParkEnforcement", getClass().getName() + "-> requestSenderResult :  " + errDetail);
									if(errorLength < MAX_LENTH_ERROR)
										delegate.managerError(errDetail);
									else
										delegate.managerError(context.getString(R.string.unknown_error));
								}
							}
							
							if(!flagError)
								parseJson(obj);
								
							
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e("MPay2ParkEnforcement", getClass().getName() + "-> requestSenderResult :  Erorr json parse"+e.toString());
							flagError = true;
							delegate.managerError(context.getString(R.string.unknown_error));
						}
						
						if(!flagError){
							delegate.managerResult(resultValues);
						}
					}										
					else{	
						Log.e("MPay2ParkEnforcement", getClass().getName() + " -> requestSenderResult : result from server is fail !");
						delegate.managerError(context.getString(R.string.unknown_error));
					}
				}
			}
			
			@Override
			public void requestSenderError(String messageError) {
				Log.e("MPay2ParkEnforcement", getClass().getName() + " -> requestSenderError :  " + messageError);
				if(delegate!=null){
					delegate.managerError(messageError);
				}
			}
		});
	}
	
	public void request(HashMap<String, String> paramsGet){
		
		// Nothing is sent, and the delegate is not told, when the map is null or empty or there is
		// no session token. Otherwise the caller's map gains the action and token keys in place.
		if(paramsGet == null || paramsGet.isEmpty() || requestSender == null || session == null || session.token == null)
			return;
		
		paramsGet.put("action", ACTION);
		paramsGet.put("token", session.token);
		
		requestSender.sendGetRequest(getGetRequestFromParams(paramsGet));
	}
	
	private void parseJson(JSONObject json) throws JSONException{
		
		if(resultValues != null)
			resultValues.clear();
		
		// The map a delegate received from the previous reply is emptied here before the new one
		// is created.
		resultValues = new HashMap<String, Object>();
		
		if(json.has(ACTION)){
			// optString yields the JSON text of a nested object, so the member can arrive as an
			// object or as a string holding JSON, and Gson parses both the same way. An empty
			// string makes Gson return null, so nothing is stored.
			String parkingSessionStr = json.optString(ACTION);
			ParkingSessionInfo pSessionInfo = gson.fromJson(parkingSessionStr, ParkingSessionInfo.class);
			
			if(pSessionInfo != null){
				pSessionInfo.spaceNumber = RequestManager.detectNullInterpretation(pSessionInfo.spaceNumber);
				// Plate and state are set to "" when Gson left them null, so
				// detectNullInterpretation always receives a string for these two fields.
				pSessionInfo.licensePlate = pSessionInfo.licensePlate == null ? "" : pSessionInfo.licensePlate;
				pSessionInfo.licensePlate = RequestManager.detectNullInterpretation(pSessionInfo.licensePlate);
				pSessionInfo.licenseState = pSessionInfo.licenseState == null ? "" : pSessionInfo.licenseState;
				pSessionInfo.licenseState = RequestManager.detectNullInterpretation(pSessionInfo.licenseState);
				resultValues.put(ACTION, pSessionInfo);
			}
		}
	}

}
