/*
 * Sends an acknowledge POST with the caller's parameters plus action and token, and turns the JSON
 * reply into a one-entry result map for the delegate. A "result" field equal to "1" becomes a
 * boolean stored under ACTION. A non-empty "error" field is logged and reported through
 * managerError: it is passed through when shorter than MAX_LENTH_ERROR and replaced by the generic
 * unknown_error text otherwise. Valid JSON still ends in managerResult, so the delegate can
 * receive both calls.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.util.Log;

import com.garrovik.mppsenforcementplus.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AcknowledgeManager extends RequestManager {
	
	public static final String ACTION = "acknowledge";
	public static final String LIC_NUMBER_TAG = "license_number";
	public static final String LIC_STATE_TAG = "license_state";
	public static final String ZONE_ID_TAG = "zone_id";
	private boolean resultFlag;
	
	@SuppressWarnings("unused")
	public AcknowledgeManager(Context context) {
		super(context);
		
		// The sender is built only if the superclass has not already provided one.
		if(requestSender == null){
			requestSender = new RequestSender(context,true);
			requestSender.setUrl(urlServer);
			requestSender.setDelegate(new RequestSender.Delegate() {
				
				@Override
				public void requestSenderResult(String result) {
					if(delegate != null){
						if(result != null && result.length() > 0){
							// resultFlag is a field because parseJson reads it, and it is reset
							// for each reply, so a reply without "result" yields false. For
							// example, {"result":"0","error":"x"} gives managerError("x") and then
							// managerResult with {acknowledge=false}.
							resultFlag = false;
									
							try {
								JSONObject jsonObject = new JSONObject(result);
								if(jsonObject.has("result")){
									String res = jsonObject.optString("result");
									resultFlag = res.compareTo("1") == 0;
								}
								if(jsonObject.has("error")){
									String strError = jsonObject.optString("error");
									int lenght = strError.length();
									if(lenght > 0){
										Log.e("MPay2ParkEnforcement", getClass().getName() + "-> requestSenderResult :  "+strError);
										if(lenght < MAX_LENTH_ERROR){
											delegate.managerError(strError);
										}else{
											delegate.managerError(AcknowledgeManager.this.context.getString(R.string.unknown_error));
										}
									}
								}
								parseJson(jsonObject);
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e("MPay2ParkEnforcement", getClass().getName() + "-> requestSenderResult :  Erorr json parse"+e.toString());
								delegate.managerError(AcknowledgeManager.this.context.getString(R.string.unknown_error));
								// A malformed reply stops after the error and produces no
								// managerResult.
								return;
							}
							delegate.managerResult(resultValues);
						}else{
							Log.e("MPay2ParkEnforcement", getClass().getName() + " -> requestSenderResult : result from server is fail !");
							delegate.managerError(AcknowledgeManager.this.context.getString(R.string.unknown_error));
						}
					}
				}
				
				@Override
				public void requestSenderError(String error) {
					Log.e("MPay2ParkEnforcement", getClass().getName() + " -> requestSenderError :  "+error);
					if(delegate != null) delegate.managerError(error);
				}
			});
		}
	}
	
	@SuppressWarnings("unused")
	public void request(HashMap<String, String> mParams){
		// Does nothing when the map is null or empty or there is no session token. Otherwise it
		// adds action and token to the caller's own map.
		if(mParams == null || mParams.isEmpty() || requestSender == null || session == null || session.token == null) return;
		mParams.put("action", ACTION);
		mParams.put("token", session.token);
		requestSender.sendPostRequest(getPostRequestFromParams(mParams));
	}

	/**
	 * One map is reused and cleared on each reply, so a map the delegate kept from an earlier
	 * reply changes too.
	 */
	@SuppressWarnings("unused")
	private void parseJson(JSONObject jsrsp) throws JSONException{
    	if(resultValues == null){
    		resultValues = new HashMap<>();
    	}else{
    		resultValues.clear();
    	}
  	
    	resultValues.put(ACTION, resultFlag);
    	
	}

}
