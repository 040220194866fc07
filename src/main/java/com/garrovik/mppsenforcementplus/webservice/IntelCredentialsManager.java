/*
 * Requests credentials with a GET that carries the action, token, organization id, a local
 * timestamp and a pwtoken derived from that timestamp. The parsed CredentialsGson is handed to the
 * delegate under ACTION. In the reply handler, a non-empty "error" is logged and reported, and a
 * "result" of "1" leads to parsing and managerResult. A result other than "1" with no error text
 * gives the generic unknown_error message. Unlike AcknowledgeManager, the constructor always
 * assigns a fresh RequestSender.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.CredentialsGson;
import com.garrovik.mppsenforcementplus.utils.CryptoUtil;
import com.garrovik.mppsenforcementplus.utils.DateFormatter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IntelCredentialsManager extends RequestManager {
	
	public static final String ACTION = "ilpt";

	public static final String ORGANISATION_ID_TAG = "organization_id";
	public static final String PWTOKEN_TAG ="pwtoken";
	public static final String MD_TAG = "-garrovik-md5";
	public static final String DATETIME_TAG ="datetime";
	private Gson gson;

	
	public IntelCredentialsManager(Context context) {
		super(context);
		
		gson = new GsonBuilder().create();
		
		requestSender = new RequestSender(context,true);
		requestSender.setUrl(urlServer);
		requestSender.setDelegate(new RequestSender.Delegate() {
					
					@Override
					public void requestSenderResult(String result) {
						if(delegate != null){
							if(result != null && result.length() > 0){
								// resultFlag stays false when "result" is missing, so a reply
								// without it and without error text reports only the generic
								// error.
								boolean resultFlag = false;
										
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
												delegate.managerError(IntelCredentialsManager.this.context.getString(R.string.unknown_error));
											}
										}
									}
									if(resultFlag){
										parseJson(jsonObject);
									}else if(jsonObject.optString("error").isEmpty()){
										delegate.managerError(IntelCredentialsManager.this.context.getString(R.string.unknown_error));
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Log.e("MPay2ParkEnforcement", getClass().getName() + "-> requestSenderResult :  Erorr json parse"+e.toString());
									resultFlag = false;
									delegate.managerError(IntelCredentialsManager.this.context.getString(R.string.unknown_error));
								}

								// A reply such as {"result":"1","error":"x"} triggers
								// managerError("x") and then managerResult, so the delegate may
								// receive both.
								if(resultFlag) delegate.managerResult(resultValues);
							}else{
								Log.e("MPay2ParkEnforcement", getClass().getName() + " -> requestSenderResult : result from server is fail !");
								delegate.managerError(IntelCredentialsManager.this.context.getString(R.string.unknown_error));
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
	
	public void request(){
		if(requestSender == null || session == null || session.token == null) return;
		
		// The same datetime string is both sent and hashed into pwtoken, so both values must come
		// from this one call.
		String datetime = getDatetime();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", ACTION); 
		params.put("token", session.token);
		params.put(DATETIME_TAG, datetime);
		params.put(ORGANISATION_ID_TAG, Integer.toString(session.organizationId));
		params.put(PWTOKEN_TAG, getPwtoken(datetime));
		requestSender.sendGetRequest(getGetRequestFromParams(params));
	}

	private String getDatetime(){
		return DateFormatter.getTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * Hashes datetime followed by MD_TAG with CryptoUtil.getMd5; a null datetime yields an empty
	 * string.
	 */
	private String getPwtoken(String datetime){
		String str = "";
		if(datetime != null){
			str = datetime+MD_TAG;
			str = CryptoUtil.getMd5(str, "MD5");
		}
		return str;
	}
	
	/**
	 * The whole reply object, not one sub-field, is mapped onto CredentialsGson. If Gson rejects
	 * it, the map stays empty, and managerResult is still called with that empty map.
	 */
	private void parseJson(JSONObject jsonObject) throws JSONException{
    	if(resultValues == null){
    		resultValues = new HashMap<String, Object>();
    	}else{
    		resultValues.clear();
    	}
    	CredentialsGson credentials = null;
    	try {
    		credentials = gson.fromJson(jsonObject.toString(), CredentialsGson.class);
    	} catch (JsonSyntaxException e) {
    		e.printStackTrace();
    		Log.e("MPay2ParkEnforcement", e.toString());
    	}
    	if(credentials != null){
    		resultValues.put(ACTION, credentials);
    	}	
	}
}
