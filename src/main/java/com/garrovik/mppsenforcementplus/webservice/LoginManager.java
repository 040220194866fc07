/*
 * Performs the login call. request adds the fixed action, device, version, mode and moreinfo
 * fields to the caller's map and posts it to urlServer, and the sender callback judges the JSON
 * reply. A reply counts as successful only when its result field reads "1". In that case parseJson
 * copies the known user and company fields into resultValues, which goes to managerResult. Unlike
 * the two parking managers, this one needs no session token, and its reply can carry a token of
 * its own.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.util.Log;

import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.utils.SystemInformation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager extends RequestManager {
	private static final String ACTION = "login";
	
	public static final String LOGIN_TAG = "login";
	public static final String PASSWORD_TAG = "password";
	private static final String DEVICE_ID_TAG = "device_id";
	public static final String VERSION_TAG = "version";
	private static final String MORE_INFO_TAG = "moreinfo";
	public static final String MORE_INFO_VAL = "1";
	private static final String MODE_TAG = "mode";
	private static final String ENFORCEMENT_MODE_TAG = "enforcement"; 
	public static final String FIRSTNAME_TAG = "firstname";
	public static final String LASTNAME_TAG = "lastname";
	public static final String ORGANIZATION_ID_TAG = "organization_id";
	public static final String ENABLE_TICKETING_TAG = "enable_ticketing";
	public static final String ENABLE_SEND_BACK_TROUBLESHOOTING_LOGS_TAG = "send_troubleshooting_logs";
	public static final String ENABLE_SEND_BACK_TROUBLESHOOTING_SCREEN_SHOTS_TAG = "send_troubleshooting_screen_shots";
	public static final String PHONE_NUMBER_TAG = "phone_number";

	public LoginManager(Context _context) {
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
							// optString also turns a numeric 1 into "1", so both forms count as
							// success. A missing or different result leaves flagError set.
							if((obj.has("result")) && ((obj.optString("result")).compareTo("1") == 0)){
								flagError = false;
							}
							
							// The error text is reported whether or not result is "1". A reply
							// with result 1 and a non-empty error therefore reaches managerError
							// and then managerResult. Texts of MAX_LENTH_ERROR characters or more
							// are replaced by unknown_error.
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
						
						// Malformed JSON, or a parseJson that throws partway, is reported as
						// unknown_error and no map is delivered.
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
	
	/**
	 * Changes the caller's map in place, and the fixed keys overwrite any entries with the same
	 * names. A null map returns silently without notifying the delegate. An empty map is accepted,
	 * since the fixed fields are added anyway.
	 */
	public void request(HashMap<String, String> paramsGet){
		
		if(paramsGet == null || requestSender == null)
			return;
		
		paramsGet.put("action", ACTION);
		paramsGet.put(DEVICE_ID_TAG, SystemInformation.getUdid(context));
		// Example: an app_version_radical of "2.4" is sent as "2.4 [52]".
		paramsGet.put(VERSION_TAG, context.getString(R.string.app_version_radical) + " [52]");
		paramsGet.put(MODE_TAG, ENFORCEMENT_MODE_TAG);
		paramsGet.put(MORE_INFO_TAG, MORE_INFO_VAL);
		
		requestSender.sendPostRequest(getPostRequestFromParams(paramsGet));
	}
	
	private void parseJson(JSONObject json) throws JSONException{
		
		// The previous map is emptied before a new one is built. A map handed to the delegate by
		// an earlier reply therefore becomes empty when the next successful reply is parsed.
		if(resultValues != null)
			resultValues.clear();
		
		resultValues = new HashMap<String, Object>();
		
		// Each field is copied only when its key is present. Absent keys are left out of the map
		// rather than stored as empty values.
		if(json.has("token")){
			String token =  RequestManager.detectNullInterpretation(json.optString("token"));
			resultValues.put("token", token);
		}
		
		if(json.has(FIRSTNAME_TAG)){
			String firsName = RequestManager.detectNullInterpretation(json.optString(FIRSTNAME_TAG));
			resultValues.put(FIRSTNAME_TAG, firsName);
		}
		
		if(json.has(LASTNAME_TAG)){
			String lastName = RequestManager.detectNullInterpretation(json.optString(LASTNAME_TAG));
			resultValues.put(LASTNAME_TAG, lastName);
		}
		
		if(json.has(ORGANIZATION_ID_TAG)){
			String organizationId = RequestManager.detectNullInterpretation(json.optString(ORGANIZATION_ID_TAG));
			resultValues.put(ORGANIZATION_ID_TAG, organizationId);
		}
		
		if(json.has(PHONE_NUMBER_TAG)){
			String phoneNumber = RequestManager.detectNullInterpretation(json.optString(PHONE_NUMBER_TAG));
			resultValues.put(PHONE_NUMBER_TAG, phoneNumber);
		}
		
		// Enable send troubleshooting logs
		if(json.has(ENABLE_SEND_BACK_TROUBLESHOOTING_LOGS_TAG)){
			// optBoolean accepts a JSON boolean, or the strings true or false in any letter case.
			// Any other value stores false.
			boolean logs = json.optBoolean(ENABLE_SEND_BACK_TROUBLESHOOTING_LOGS_TAG, false);
			resultValues.put(ENABLE_SEND_BACK_TROUBLESHOOTING_LOGS_TAG, logs);
		}
		
		// Enable send troubleshooting screenshots
		if(json.has(ENABLE_SEND_BACK_TROUBLESHOOTING_SCREEN_SHOTS_TAG)){
			boolean logs = json.optBoolean(ENABLE_SEND_BACK_TROUBLESHOOTING_SCREEN_SHOTS_TAG, false);
			resultValues.put(ENABLE_SEND_BACK_TROUBLESHOOTING_SCREEN_SHOTS_TAG, logs);
		}

// Enable ticketing		
		if(json.has("company_info")){
			
			// getJSONObject throws JSONException when company_info is not an object. getBoolean
			// throws when enable_ticketing is neither a boolean nor a "true"/"false" string.
			JSONObject companyInfo = json.getJSONObject("company_info");			
			if(companyInfo != null && companyInfo.has(ENABLE_TICKETING_TAG)){
				boolean enableTicketing = companyInfo.getBoolean(ENABLE_TICKETING_TAG);
				resultValues.put(ENABLE_TICKETING_TAG, enableTicketing);				
			}			
		}
	}

}
