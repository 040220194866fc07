/*
 * Fetches one dictionary list from the server and replaces the matching local table rows.
 * setCurrentAction selects the list, and run then sends a GET with that action and the session
 * token. parseJson uses currentAction again to find the list in the reply and to choose the table,
 * so the action should not change until the reply is handled.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garrovik.mppsenforcementplus.data.DictionaryTable;
import com.garrovik.mppsenforcementplus.data.DictionaryType;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryRequestUpdater extends  Updater{

	public static final String ACTION_REGISTRATION_TYPES = "registration_types";
	public static final String ACTION_VEHICLE_BODY_TYPES = "vehicle_body_types";
	public static final String ACTION_VIOLATION_TYPES = "violation_types";

	private String currentAction;
	private Gson gson;
	private DictionaryTable dictionaryTable;
	
	public void setCurrentAction(String currentAction) {
		this.currentAction = currentAction;
	}

	public DictionaryRequestUpdater(Context context) {
		super(context);
		gson = new Gson();
		dictionaryTable = new DictionaryTable(context);
		initRequester();
	}

	@Override
	public void run() {
		// Skips silently when no action is set, the session token is missing or empty, or there is
		// no sender.
		if(currentAction == null || currentAction.isEmpty() 
				|| session == null || session.token== null 
				|| session.token.isEmpty() || requestSender == null) return;
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", currentAction);
		params.put("token", session.token);
		requestSender.sendGetRequest(RequestManager.getGetRequestFromParams(params));
	}
	
	@Override
	protected void parseJson(String result) throws JSONException{
		JSONObject jsonObject = new JSONObject(result);

		logErrorService(jsonObject);
		if(jsonObject.has("result")){
			String res = jsonObject.optString("result");
			boolean resultFlag = res.compareTo("1") == 0;

			if(resultFlag){
				List<DictionaryType> items = null;
				if(jsonObject.has(currentAction)){
					// optString yields the array's JSON text, which Gson turns into a list of
					// DictionaryType.
					res = jsonObject.optString(currentAction);
					Type resultType = new TypeToken<List<DictionaryType>>(){}.getType();
					items = gson.fromJson(res, resultType);

				}
				// A missing or empty list means refreshItems is not called. An action other than
				// the three constants stores nothing.
				if(null != items && ! items.isEmpty() && dictionaryTable != null){
					if(currentAction.compareTo(ACTION_VEHICLE_BODY_TYPES) == 0){
						dictionaryTable.refreshItems(items, "VehicleBodyTypes");
					}else if (currentAction.compareTo(ACTION_VIOLATION_TYPES) == 0){
						dictionaryTable.refreshItems(items, "ViolationTypes");
					}else if (currentAction.compareTo(ACTION_REGISTRATION_TYPES) == 0){
						dictionaryTable.refreshItems(items, "RegistrationTypes");
					}
				}
			}else{
				Log.e("MPay2ParkEnforcement", getClass().getName() + " ERROR : resultFlag = false  currentAction: "+currentAction);
			}
		}
	}
}
