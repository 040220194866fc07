/*
 * Login screen that restores remembered credentials, updates the security provider through Google
 * Play services and checks that TLSv1.2 is available. The login button sends the entered login and
 * password to LoginManager and blocks itself until the delegate answers. On a non-empty token, the
 * delegate fills the shared Session, clears cached tables when a different user logs in, saves the
 * remember-me choice, opens MainActivity and finishes. On an error it shows a toast. onDestroy
 * ends the whole process unless the activity is closing to open MainActivity or for a
 * configuration change.
 */
package com.garrovik.mppsenforcementplus.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.DictionaryTable;
import com.garrovik.mppsenforcementplus.data.ParkingSpacesTable;
import com.garrovik.mppsenforcementplus.data.ParkingZonesTable;
import com.garrovik.mppsenforcementplus.data.SubZonesTable;
import com.garrovik.mppsenforcementplus.utils.Preferences;
import com.garrovik.mppsenforcementplus.utils.ProgressDialogUtils;
import com.garrovik.mppsenforcementplus.webservice.LoginManager;
import com.garrovik.mppsenforcementplus.webservice.RequestManager;
import com.garrovik.mppsenforcementplus.webservice.Session;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

public class LoginActivity extends Activity {

	private EditText loginEdtx;
	private EditText passwordEdtx;
	
	private Button loginBtn;
	private Button aboutBtn;
	private Button settingsBtn;
	
	private TextView tollFreeTxtv;
	private CheckBox rememberMeChck;
	
	private LoginManager loginManager;
	
	private Preferences preferences;
	
	/**
	 * Set only just before finishing on the way to MainActivity; onDestroy reads it to tell that
	 * exit apart from the user leaving.
	 */
	private boolean notSystemExitFlag;
	
	private ProgressDialogUtils progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = new Preferences(this);
		// initControls() sets the content view, so it must run before readPreference() writes into
		// the fields.
		initControls();
		readPreference();
		initManagers();
		updateSecurityContext();
		progressDialog = new ProgressDialogUtils(this);
	}

	/** Update the security provider through Google Play services and check
	 * that a TLSv1.2 context can be created; on failure the user is told and
	 * the activity is closed.
	 */
	private void updateSecurityContext() {
	    try {
            // installIfNeeded runs synchronously; both failure branches return, which skips the
            // TLS check below.
            ProviderInstaller.installIfNeeded(this);
    	} catch (GooglePlayServicesRepairableException e) {
    		// For the repairable case a Play services notification that can resolve the problem is
    		// posted as well, then the same closing dialog is shown.
    		GoogleApiAvailability.getInstance().showErrorNotification(this, e.getConnectionStatusCode());
    		new AlertDialog.Builder(this)
		      .setCancelable(false)
		      .setTitle("Error")
		      .setIcon(android.R.drawable.stat_sys_warning)
		      .setMessage("Google Play services not available. Please fix this to start using the application")
		      .setPositiveButton(android.R.string.ok,
		          new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
					    finish();	
		             }
		          }
		      ).show();
    		return;
    	} catch (GooglePlayServicesNotAvailableException e) {
    		new AlertDialog.Builder(this)
		      .setCancelable(false)
		      .setTitle("Error")
		      .setIcon(android.R.drawable.stat_sys_warning)
		      .setMessage("Google Play services not available. Please fix this to start using the application")
		      .setPositiveButton(android.R.string.ok,
		          new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
					    finish();	
		             }
		          }
		      ).show();
    		return;
    	}
	    
	    SSLContext sslContext;
		try {
			// The context is built only to confirm that TLSv1.2 can be created; it is neither kept
			// nor installed here.
			sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, null);
			sslContext.createSSLEngine();
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			e.printStackTrace();
			new AlertDialog.Builder(this)
		      .setCancelable(false)
		      .setTitle("Error")
		      .setIcon(android.R.drawable.stat_sys_warning)
		      .setMessage("SSL security error. Please check Google Play services and Internet connection availability")
		      .setPositiveButton(android.R.string.ok,
		          new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
				    	 	finish();
		             }
		          }
		      ).show();
		}
	}
	
	private void initControls(){
		setContentView(R.layout.login_activity);
		loginEdtx = (EditText) findViewById(R.id.login_edtx);
		passwordEdtx = (EditText) findViewById(R.id.password_edtx);
		loginBtn = (Button) findViewById(R.id.login_btn);
		rememberMeChck = (CheckBox) findViewById(R.id.remember_me_chck);
		aboutBtn = (Button) findViewById(R.id.about_btn);
		settingsBtn = (Button) findViewById(R.id.settings_btn);
		tollFreeTxtv = (TextView) findViewById(R.id.toll_free_txtv);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		tollFreeTxtv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String uri = "tel:" + getString(R.string.toll_free_phone);
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
				startActivity(intent);
			}
		});
		aboutBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
		settingsBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				SettingsPopup settingsPopup = new SettingsPopup(LoginActivity.this);
				settingsPopup.show(v);
			}
		});
	}
	
	private void login(){
		if(loginManager != null){
			// This if controls only the next statement.
			if(progressDialog != null)
			progressDialog.show("", "", true, true);
			HashMap<String, String> bundle = new HashMap<String, String>();
			bundle.put("login", loginEdtx.getText().toString());
			bundle.put("password", passwordEdtx.getText().toString());
			// The button stays unclickable until managerResult or managerError runs
			// setUnBlockControls().
			setBlockControls();
			loginManager.request(bundle);
		}
	}

	public void initManagers(){
		if(loginManager != null){
			loginManager = null;
		}
		loginManager = new LoginManager(this);
		loginManager.setDelegate(new RequestManager.Delegate() {		
			@Override
			public void managerResult(HashMap<String, Object> bundle) {
				if(progressDialog != null && progressDialog.isActive()){
					progressDialog.dismiss();
				}
				// A result without a non-empty token leaves the user on this screen with no
				// message; only the button is unblocked.
				if(bundle != null){
					if(!bundle.isEmpty()){
						if(bundle.containsKey("token")){
							String token = (String) bundle.get("token");
							if(token != null && !token.isEmpty()){
								Session sessiion = Session.getInstance(); 
								sessiion.token = token;
								sessiion.login = loginEdtx.getText().toString();
								
								if(bundle.containsKey("firstname")){
									sessiion.firstnameUser = (String) bundle.get("firstname");
								}
								if(bundle.containsKey("lastname")){
									sessiion.lastnameUser = (String) bundle.get("lastname");
								}
								if(bundle.containsKey("phone_number")){
									sessiion.phoneNumber = (String) bundle.get("phone_number");
								}
								if(bundle.containsKey("enable_ticketing")){
									sessiion.isEnableTicketing = (Boolean) bundle.get("enable_ticketing");
								}
								if(bundle.containsKey("send_troubleshooting_logs")){
									sessiion.sendBackTroubleshootingLogs = (Boolean) bundle.get("send_troubleshooting_logs");
								}
								if(bundle.containsKey("send_troubleshooting_screen_shots")){
									sessiion.sendBackTroubleshootingScreenShots = (Boolean) bundle.get("send_troubleshooting_screen_shots");
								}
								if(bundle.containsKey("organization_id")){
									// organization_id arrives as text; if it does not parse, -1 is
									// stored.
									String organizationIdText = (String) bundle.get("organization_id");
									int organizationIdd = -1;
									try{
										organizationIdd = Integer.parseInt(organizationIdText);
									}
									catch(NumberFormatException ex){
										ex.printStackTrace();
									}
									sessiion.organizationId = organizationIdd;
								}
								saveCurrentState(loginEdtx.getText().toString());
								Intent intent = new Intent(LoginActivity.this, MainActivity.class);
								startActivity(intent);
								// Set before finish() so onDestroy does not call System.exit.
								notSystemExitFlag = true;
								finish();
							}
						}	
					}
				}
				// Also runs on the success path, after finish() has been requested.
				setUnBlockControls();
			}
			
			@Override
			public void managerError(String status) {
				if(progressDialog != null && progressDialog.isActive()){
					progressDialog.dismiss();
				}
				if(status != null && status.length() > 0){
					Toast.makeText(LoginActivity.this, status, Toast.LENGTH_LONG).show();
				}
				setUnBlockControls();
			}
		});
	}
	
	private void saveCurrentState(String currentLogin){
		String lastLogin = preferences.getString("last_login");
		// When the login differs from last_login (e.g. "user1" then "user2"), the dictionary and
		// parking tables are cleared and both update timestamps are reset to 0.
		if(lastLogin.compareTo(currentLogin) != 0){
			Log.d("DEBUG", "saveCurrentState->clear data");
			DictionaryTable dictionaryTable = new DictionaryTable(this);
			dictionaryTable.clearDictionary();
			ParkingSpacesTable parkingSpacesTable = new ParkingSpacesTable(this);
			parkingSpacesTable.clear();
			ParkingZonesTable parkingZonesTable = new ParkingZonesTable(this);
			parkingZonesTable.clear();
			SubZonesTable subZonesTable = new SubZonesTable(this);
			subZonesTable.clear();
			
			preferences.putString("last_login", currentLogin);
			preferences.putLong("last_parking_space_update", 0L);
			preferences.putLong("last_parking_zones_update", 0L);
		}
		savePreference();
	}
	
	private void readPreference(){
		// Login and password are filled in only when remember-me was checked at the last
		// successful login.
		boolean rememberMe = preferences.getBoolean("remember_me");
		rememberMeChck.setChecked(rememberMe);
		if(rememberMe){
			String login = preferences.getString("login");
			loginEdtx.setText(login);
			String password = preferences.getString("password");
			passwordEdtx.setText(password);
		}
	}
	
	private void savePreference(){
		boolean rememberMe = rememberMeChck.isChecked();
		preferences.putBoolean("remember_me", rememberMe);
		String login = "";
		// With remember-me unchecked, empty strings overwrite the stored login and password,
		// removing any saved ones.
		String password = "";
		if(rememberMe){	
			login = loginEdtx.getText().toString();
			password = passwordEdtx.getText().toString(); 
		}
		preferences.putString("login", login);
		preferences.putString("password", password);
	}
	
	private void setBlockControls(){
		loginBtn.setClickable(false);
	}
	
	private void setUnBlockControls(){
		loginBtn.setClickable(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		preferences = null;
		loginManager = null;
		if(progressDialog != null && progressDialog.isActive()){
			progressDialog.dismiss();
		}
		// Any destruction except going to MainActivity or a configuration change, such as the user
		// pressing back, ends the process.
		if(notSystemExitFlag == false && !isChangingConfigurations()){
			System.exit(0);
		}
	}
}
