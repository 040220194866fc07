/*
 * Sends the clear action by GET with the session token and reads back a list of ClearResponseItem.
 * request adds the action, logs the parameters, then adds the token and sends. The callback
 * accepts the reply only when result reads "1". parseJson then decodes the clear member with Gson
 * into resultValues, which goes to managerResult.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.ClearResponseItem;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingSpaceClearManager extends RequestManager {
	public static final String ACTION = "clear";
	public static final String PARKING_SESSION_TAG = "parking_session";
	public static final String LIC_PLATE_TAG = "license_number";
	public static final String LIC_STATE_TAG = "license_state";
	public static final String ZONE_ID_TAG = "zone_id";
	public static final String SPACE_ID_TAG = "space_id";
	public static final String PARKING_SESSIONS_TAG = "ps";
	public static final String CLEAR_ALL_TAG = "clear_all";
	
	private Gson gson = new GsonBuilder().create();

	public ParkingSpaceClearManager(Context _context) {
		super(_context);

		requestSender = new RequestSender(context, true);
		requestSender.setUrl(urlServer);
		requestSender.setDelegate(new RequestSender.Delegate() {			
			@Override
			public void requestSenderResult(String result) {				
				if(delegate!=null){
					if(result != null && result.length() > 0){
						boolean flagError = true;
						
						try {
							JSONObject obj = new JSONObject(result);
							// A reply with result "1" and a non-empty error is reported to
							// managerError and is still delivered to managerResult.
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
		
		// Returns silently, without notifying the delegate, for a null or empty map or a missing
		// session token. Otherwise the caller's map gains the action and token keys.
		if(paramsGet == null || paramsGet.isEmpty() || requestSender == null || session == null || session.token == null)
			return;
		
		paramsGet.put("action", ACTION);
		
		// Logged before the session token is added
		Log.d("MPay2ParkEnforcement", getClass().getName() + "->request params :" + paramsGet.toString());
		paramsGet.put("token", session.token);
		requestSender.sendGetRequest(getGetRequestFromParams(paramsGet));
	}
	
	private void parseJson(JSONObject json) throws JSONException{
		
		if(resultValues != null)
			resultValues.clear();
		
		resultValues = new HashMap<String, Object>();
		
		if(json.has(ACTION)){
			
			// The TypeToken subclass keeps the element type that a List class literal would lose,
			// so Gson builds ClearResponseItem objects rather than generic maps.
			Type listType = new TypeToken<List<ClearResponseItem>>(){}.getType();
			// optString gives the JSON text of the array, which Gson parses back into a list. An
			// empty string parses to null.
			List<ClearResponseItem> list = gson.fromJson(json.optString(ACTION), listType);

			// A null or empty list leaves the key out, so the delegate gets an empty map when the
			// clear member has no items.
			if(list != null && !list.isEmpty())
				resultValues.put(ACTION, list);
		}
	}


}
