/*
 * Lets the user turn the LPR listener on or off, enter a four-part IPv4 address and a port, save
 * them through Preferences, and test a connection. show() sizes and centers the popup, binds the
 * views, loads the saved values and links the four address fields so focus moves forward as each
 * one fills. Save writes the values back and closes the popup. Check connection registers an
 * observer with the shared ObserverHandler, blocks the button, shows progress and starts the
 * activity's ViolatedLPRListener in check mode; the "STATUS_LPR_EVENT" update reports the result
 * and undoes those steps. dismiss() unregisters the observer, stops any check still running and
 * drops the focus chain, so the next show rebuilds it.
 */
package com.garrovik.mppsenforcementplus.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.utils.ObserverHandler;
import com.garrovik.mppsenforcementplus.utils.Preferences;
import com.garrovik.mppsenforcementplus.utils.ProgressDialogUtils;
import com.garrovik.mppsenforcementplus.webservice.ViolatedLPRListener;

import java.util.LinkedList;
import java.util.ListIterator;

public class LPRIntegrationPopup extends PopupWindows {	
	
	/**
	 * Shown by Save (only when the toggle is on) and by Check connection whenever any of the five
	 * fields is empty.
	 */
	private static final String INVALID_PARAMS_MSG = "Please enter IP and Port";
	
	/**
	 * These are dimension resource IDs, not sizes; show() turns them into pixels for the current
	 * screen.
	 */
	private static final int WIDTH = R.dimen.dp_900;
	private static final int HEIDHT = R.dimen.dp_350;
	
	private EditText ip1Edtx;
	private EditText ip2Edtx;
	private EditText ip3Edtx;
	private EditText ip4Edtx;
	private EditText portEdtx;
	
	private Button saveBtn;
	private Button cancelBtn;
	private Button checkConnectionBtn;
	private ToggleButton lprEnableTgl;
	
	private ObserverHandler.Observer observer;
	private ObserverHandler observerHandler;
	private ViolatedLPRListener violatedLPRListener;
	private PopupWindow.OnDismissListener onDismissListener;
	
	private Preferences preferences;
	
	private MainActivity activity;
	
	private TextWatcherFocused textWatcherFocused;
	/**
	 * Focus chain for the address fields: the list holds the four address fields in order, and one
	 * shared iterator walks it forward.
	 */
	private LinkedList<View> focusedEdtTxt;
	private ListIterator<View> iteratorFocus;
	
	private ProgressDialogUtils progressDialog;
	
	/**
	 * Stores the screen center in the inherited position fields, raised by 100 pixels; e.g. a
	 * 1920x1080 screen gives xPos 960 and yPos 440. show() later converts this center into a
	 * top-left corner.
	 */
	public LPRIntegrationPopup(MainActivity parent) {
		super(parent);
		setContentView(R.layout.lpr_integration_popup);
		activity = parent;
		Display display = windowManager.getDefaultDisplay();
		int screenWight = display.getWidth();
		int screemHight = display.getHeight();
		xPos = screenWight/2;
		yPos = screemHight/2 - 100;
	}
	
	private void initObserver(){
		// Both must be null, so repeated Check clicks reuse one registered observer until
		// dismiss() clears the pair.
		if(observerHandler == null && observer == null){
			observer = new ObserverHandler.Observer() {
				@Override
				public void update(String nameEvent) {
					// The observer != null test makes an event that arrives after
					// destrioyObserver() has cleared the field do nothing.
					if(nameEvent != null && observer != null){
						if(nameEvent.compareToIgnoreCase("STATUS_LPR_EVENT") == 0){
							if(violatedLPRListener != null){
								if(violatedLPRListener.isConnected()){
									showMsg("Connected to server successfully");
								}
								else{
									showMsg("Connect cannot be established");
								}
								
								// Stops the listener and leaves check mode once the result is
								// shown, so the test does not keep the listener running, then lets
								// Check be clicked again.
								violatedLPRListener.stop();
								violatedLPRListener.setCheckConnection(false);
								setUnBlockControls();
								if(progressDialog != null && progressDialog.isActive()){
									progressDialog.dismiss();
								}
							}
						}
					}
				}
			};
			observerHandler = ObserverHandler.getInstance();
			observerHandler.addObserver(observer);
		}
	}
	
	private void showMsg(String msg){
		// Not cancelable, so only the OK button closes the message.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void destrioyObserver(){
		if(observerHandler != null && observer != null){
			observerHandler.removeObserver(observer);
		}
		// Cleared even when nothing was registered, so the next initObserver() passes its null
		// guard and registers afresh.
		observerHandler = null;
		observer = null;
	}
	
	@Override
	protected void show(View parent) {
		if(parent != null){			
			if(activity != null){
				activity.closeAllBookmarks();
			}
			Resources resources = context.getResources();
			// Adding 0.5f before the int cast rounds to the nearest pixel; e.g. 899.6 becomes 900
			// rather than 899.
			width = (int) (resources.getDimension(WIDTH) + 0.5f);
			height = (int) (resources.getDimension(HEIDHT) + 0.5f);
			
			// Moves from the stored center to the top-left corner; e.g. xPos 960 and width 900
			// give 510.
			setXPos(xPos - width/2);
			setYPos(yPos - height/2);
			
			// Preferences and the progress dialog are created on the first show and reused on
			// later ones.
			if(preferences == null){
				preferences = new Preferences(activity);
			}
			// Order matters: views are bound before readPreferences() fills them, and the text
			// watcher is attached after the saved text is set, so loading does not trigger focus
			// jumps.
			initControls();
			readPreferences();
			initTextWatcher();
			if(progressDialog == null){
				progressDialog = new ProgressDialogUtils(activity);
			}
		}
		// Runs even when parent is null, in which case none of the setup above happens.
		super.show(parent);
	}

	private void initControls(){
		ip1Edtx = (EditText) rootView.findViewById(R.id.ip1_edtx);
		ip2Edtx = (EditText) rootView.findViewById(R.id.ip2_edtx);
		ip3Edtx = (EditText) rootView.findViewById(R.id.ip3_edtx);
		ip4Edtx = (EditText) rootView.findViewById(R.id.ip4_edtx);
		portEdtx = (EditText) rootView.findViewById(R.id.port_edtx);
		
		saveBtn = (Button) rootView.findViewById(R.id.save_btn);
		checkConnectionBtn = (Button) rootView.findViewById(R.id.check_connection_btn);
		lprEnableTgl = (ToggleButton) rootView.findViewById(R.id.lpr_enable_tgl);
		
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isActive = lprEnableTgl.isChecked();
				// IP and port are only required while the listener is enabled
				if(isValidParams() || !isActive){
					savePreferences();
					dismiss();	
				}
				else{
					showMsg(INVALID_PARAMS_MSG);
				}
			}
		});
		cancelBtn = (Button) rootView.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Starts a connection test with the typed host and port; the result arrives later through
		// the observer.
		checkConnectionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isValidParams()){
					initObserver();
					if(activity != null){
						violatedLPRListener = activity.getViolatedLPRListener();	
						if(violatedLPRListener != null){	
							setBlockControls();
							if(progressDialog != null){
								// The progress dialog stays up until the status event or dismiss()
								// closes it.
								progressDialog.show("", "", true, true);
							}
							violatedLPRListener.setCheckConnection(true);
							violatedLPRListener.start(getLprHost(), getLprPort());		
						}
					}
				}
				else{
					showMsg(INVALID_PARAMS_MSG);
				}
			}
		});
		// Routes any closing of the popup window through this class's dismiss(), so its cleanup
		// always runs; dismiss() detaches this listener first so it is not called again.
		if(onDismissListener == null && popup != null){
			onDismissListener = new PopupWindow.OnDismissListener() {		
				@Override
				public void onDismiss() {
					dismiss();	
				}
			};
			popup.setOnDismissListener(onDismissListener);
		}
		lprEnableTgl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				refreshEnableView();
			}
		});
		// Applies the toggle's current state now; a later setChecked from readPreferences() calls
		// the listener again only if the state changes.
		refreshEnableView();
	}
	
	private void setUnBlockControls(){
		// Uses clickability rather than enabled state, so refreshEnableView() stays in control of
		// enabled state and alpha.
		checkConnectionBtn.setClickable(true);
	}
	
	private void setBlockControls(){
		checkConnectionBtn.setClickable(false);
	}
	
	private void initTextWatcher(){
		if(textWatcherFocused == null){
			focusedEdtTxt = new LinkedList<View>(); 
			focusedEdtTxt.add(ip1Edtx);
			focusedEdtTxt.add(ip2Edtx);
			focusedEdtTxt.add(ip3Edtx);
			focusedEdtTxt.add(ip4Edtx);
			// Starting at index 1 makes the first next() return ip2, so filling ip1 moves to ip2,
			// then ip3, then ip4. After that hasNext() is false and typing no longer moves focus.
			iteratorFocus = focusedEdtTxt.listIterator(1);
			textWatcherFocused = new TextWatcherFocused(iteratorFocus, 3);
			ip1Edtx.addTextChangedListener(textWatcherFocused);
			ip2Edtx.addTextChangedListener(textWatcherFocused);
			ip3Edtx.addTextChangedListener(textWatcherFocused);
			ip4Edtx.addTextChangedListener(textWatcherFocused);
		}
	}
	
	/**
	 * Fields and Check follow the toggle; when it is off, Check is also dimmed to alpha 0.8.
	 */
	private void refreshEnableView(){
		boolean isChecked = lprEnableTgl.isChecked();
		ip1Edtx.setEnabled(isChecked);
		ip2Edtx.setEnabled(isChecked);
		ip3Edtx.setEnabled(isChecked);
		ip4Edtx.setEnabled(isChecked);
		portEdtx.setEnabled(isChecked);
		checkConnectionBtn.setEnabled(isChecked);
		if(isChecked == true){
			checkConnectionBtn.setAlpha(1.0f);
		}
		else{
			checkConnectionBtn.setAlpha(0.8f);
		}
	}
	
	/**
	 * Tests only that the port and all four address parts have text.
	 */
	private boolean isValidParams(){
		String portNumber = portEdtx.getText().toString(); 
		if(portNumber == null || portNumber.length() <= 0){
			return false;
		}
		String ip1 = ip1Edtx.getText().toString(); 
		if(ip1 == null || ip1.length() <= 0){
			return false;
		}
		String ip2 = ip2Edtx.getText().toString(); 
		if(ip2 == null || ip2.length() <= 0){
			return false;
		}
		String ip3 = ip3Edtx.getText().toString(); 
		if(ip3 == null || ip3.length() <= 0){
			return false;
		}
		String ip4 = ip4Edtx.getText().toString(); 
		if(ip4 == null || ip4.length() <= 0){
			return false;
		}
		return true;
	}
	
	private String getLprHost(){
		String host = null;
		String ip1 = ip1Edtx.getText().toString(); 
		if(ip1 != null && ip1.length() > 0){
			host = ip1;
			String ip2 = ip2Edtx.getText().toString(); 
			if(ip2 != null && ip2.length() > 0){
				host += "." + ip2;
				String ip3 = ip3Edtx.getText().toString(); 
				if(ip3 != null && ip3.length() > 0){
					host += "." + ip3;
					String ip4 = ip4Edtx.getText().toString(); 
					if(ip4 != null && ip4.length() > 0){
						host += "." + ip4;
					}
					else{
						host = null;
					}
				}
				else{
					host = null;
				}
			}
			else{
				host = null;
			}
		}
		return host;
	}
	
	/**
	 * Returns -1 when the field is empty; otherwise Integer.parseInt throws NumberFormatException
	 * for text that is not a number.
	 */
	private int getLprPort(){
		int port = -1;
		String portText = portEdtx.getText().toString(); 
		if(portText != null && portText.length() > 0){
			port = Integer.parseInt(portText);
		}
		return port;
	}
	
	private void readPreferences(){
		if(preferences != null){
			// These keys match savePreferences(); the status defaults to off when nothing is
			// stored.
			boolean status = preferences.getBoolean("LPR_LISTENER_STATUS", false);
			lprEnableTgl.setChecked(status);
		
			String port = preferences.getString("LPR_PORT");
			portEdtx.setText(port);
			
			String ip1 = preferences.getString("LPR_IP1");
			ip1Edtx.setText(ip1);
			
			String ip2 = preferences.getString("LPR_IP2");
			ip2Edtx.setText(ip2);
			
			String ip3 = preferences.getString("LPR_IP3");
			ip3Edtx.setText(ip3);
			
			String ip4 = preferences.getString("LPR_IP4");
			ip4Edtx.setText(ip4);
		}
	}
	
	private void savePreferences(){
		if(preferences != null){
			boolean isChecked = lprEnableTgl.isChecked();
			// Stores the raw field text, including empty strings, which Save allows when the
			// toggle is off.
			preferences.putBoolean("LPR_LISTENER_STATUS", isChecked);
			
			String port = portEdtx.getText().toString();
			preferences.putString("LPR_PORT", port);
			
			String ip1 = ip1Edtx.getText().toString();
			preferences.putString("LPR_IP1", ip1);
			
			String ip2 = ip2Edtx.getText().toString();
			preferences.putString("LPR_IP2", ip2);
			
			String ip3 = ip3Edtx.getText().toString();
			preferences.putString("LPR_IP3", ip3);
			
			String ip4 = ip4Edtx.getText().toString();
			preferences.putString("LPR_IP4", ip4);
		}
	}
	
	@Override
	public void dismiss() {
		// Also reached through the window's own dismiss listener, which is removed just below
		// before super.dismiss().
		destrioyObserver();
		if(popup != null){
			popup.setOnDismissListener(null);
		}
		onDismissListener = null;
		// A connection check still running (its progress dialog is up) ends with the popup, as
		// it does when its result comes.
		if(progressDialog != null && progressDialog.isActive()){
			progressDialog.dismiss();
			if(violatedLPRListener != null){
				violatedLPRListener.stop();
				violatedLPRListener.setCheckConnection(false);
			}
		}
		violatedLPRListener = null;
		// Clearing these makes the next show() rebuild the focus chain with a fresh iterator.
		textWatcherFocused = null;
		if(focusedEdtTxt != null){
			focusedEdtTxt.clear();
		}
		focusedEdtTxt = null;
		iteratorFocus = null;
		super.dismiss();
	}
	
	/**
	 * One instance is shared by all four address fields, so a field reaching maxLenth always moves
	 * focus to the iterator's next field.
	 */
	private class TextWatcherFocused implements TextWatcher {
		
		private int maxLenth;
		private ListIterator<View> iterator;
		
		public TextWatcherFocused(ListIterator<View> iterator, int maxLength) {
			super();
			this.maxLenth = maxLength;
			this.iterator = iterator;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Uses >= so that pasting longer text also moves focus on.
			if(s.length() >= maxLenth){
				if(iterator.hasNext()){
					View view = iterator.next();
					view.requestFocus();
				}
			}
		}
	}
}
