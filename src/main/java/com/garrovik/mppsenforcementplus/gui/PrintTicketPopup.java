/*
 * Runs a popup form that issues parking tickets, either for one parking space or for a list of
 * spaces shown one at a time. show() stores the target space or list and calls initView(), which
 * binds the controls, creates the web-service manager and fills the form through
 * setCurrentTicket(); that method may ask the server for session times and plate data.
 * createTicket() turns the form into a request map and sends it. The manager's delegate handles
 * both kinds of reply: after a ticket it shows a confirmation popup and then moves on to the next
 * space or closes. Camera photos arrive through a listener registered on MainActivity and stay in
 * a two-slot list until the ticket is sent, while setBlockControls() makes the buttons unclickable
 * during each request.
 */
package com.garrovik.mppsenforcementplus.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.DictionaryTable;
import com.garrovik.mppsenforcementplus.data.LprScannedTable;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingZone;
import com.garrovik.mppsenforcementplus.data.ParkingZonesTable;
import com.garrovik.mppsenforcementplus.data.PrintTicketConfirmationData;
import com.garrovik.mppsenforcementplus.data.TimeParkingInfo;
import com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget.WheelView;
import com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget.adapters.ArrayWheelAdapter;
import com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget.adapters.NumericWheelAdapter;
import com.garrovik.mppsenforcementplus.utils.BitmapTools;
import com.garrovik.mppsenforcementplus.utils.LocationHandler;
import com.garrovik.mppsenforcementplus.utils.Utils;
import com.garrovik.mppsenforcementplus.utils.gui.DialogAlertLayout;
import com.garrovik.mppsenforcementplus.webservice.PrintTicketManager;
import com.garrovik.mppsenforcementplus.webservice.RequestManager;
import com.garrovik.mppsenforcementplus.webservice.Session;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Extends the library popup and reads and writes its context, rootView, windowManager, xPos, yPos,
 * width and height fields.
 */
public class PrintTicketPopup extends PopupWindows {
	
	/**
	 * Starting JPEG quality for photo encoding; initView resets qualityPhoto to this value on each
	 * show.
	 */
	private static final int QUALITY_PHOTO_DEFAULT = 100;
	/**
	 * Byte limit for one base64-encoded photo; adjustQualityPhoto scales the quality against it.
	 */
	private static final int MAX_PHOTO_SIZE = 64000;
	private static final Bitmap.CompressFormat COMPRESS_FORMAT_PHOTO = Bitmap.CompressFormat.JPEG;
	/**
	 * These are resource ids, not pixel sizes; initView reads the same dimens directly to get the
	 * popup size.
	 */
	public static final int WIDTH = R.dimen.dp_990;
	public static final int HEIDHT = R.dimen.dp_700;
	/**
	 * Expiry text shows only the full month name and the year.
	 */
	private static final String DATE_FORMAT_EXPIRY = "MMMM yyyy";
	private static final String DATE_FORMAT_ISSUED = "MM/dd/yyyy hh:mm a";
	/**
	 * Added to Date.getYear(), which counts years from 1900, to get the calendar year sent as
	 * license_expire_year.
	 */
	private static final int DATE_PICKER_CORRECTING = 1900;
	
	private DialogAlertLayout datePickerWheelDialog;
	
	private Spinner licenseStateSpin;
	private Spinner registrationTypeSpin;
	private Spinner violationTypeSpin;
	private Spinner bodyTypeSpin;
	private Button addPhotoBtn1;
	private Button addPhotoBtn2;
	private Button closeBtn;
	private Button createTicketBtn;
	private Button nextTicketBtn;
	private Button previousTicketBtn;
	private TextView expiryDateTxtv;
	private TextView parkingZoneTxtv;
	private TextView spaceNumberTxtv;
	private TextView issuedAtTxtv;
	private EditText meterTxtv;
	private EditText licenseNumberTxtv;
	private EditText colorSpin;
	private TextView startTimeTxtv;
	private TextView endTimeTxtv;
	private EditText licenseColorSpin;
	private EditText vinSpin;
	private EditText makeSpin;
	private EditText modelSpin;
	private EditText commentsTxtv;
	private TextView currentTicketTxtv;
	private TextView countTicketTxtv;
	private LinearLayout currentTicketLyt;
	private CheckBox useCurrentCoordinatesChk;
	
	private LocationHandler locationHandler;
	/**
	 * When not null, holds exactly two slots: index 0 for the first photo button and 1 for the
	 * second. An empty slot is null.
	 */
	private List<Bitmap> photos;
	/**
	 * JPEG quality used when a photo is encoded; adjustQualityPhoto recomputes it after each
	 * capture.
	 */
	private int qualityPhoto;
	private Date expiryDate;
	/**
	 * The photo button whose camera request is outstanding, so the result lands in its slot and on
	 * its background.
	 */
	private View currentAddPhotoBtn;
	private Session session;	
	private DictionaryTable dictionaryTable;
	/**
	 * Keeps only the last dictionary cursor opened in initControls; all three cursors are handed
	 * to the activity to manage.
	 */
	private Cursor cursor;
	private PrintTicketManager printTicketManager;
	private MainActivity mainActivity;
	private View.OnClickListener addPhotoOnClickListener;
	private MainActivity.OnActivityResultListener onActivityResultListener;
	private View parentView;
	private ParkingSpace parkingSpace;
	private List<ParkingSpace> parkingSpaces;
	/**
	 * True when the popup is shown with a list of spaces; this turns on the counter, the
	 * navigation buttons and the step to the next space after a ticket.
	 */
	private boolean printTicketAllFlag;
	private List<String> states;
	private ParkingZonesTable parkingZonesTable;
	private ParkingZone parkingZone;
	private TimeParkingInfo timeParkingInfo;
	private PrintTicketConfirmationData printTicketConfirmationData;
	/**
	 * One-based position of parkingSpace in parkingSpaces, so 1 is the first space.
	 */
	private int ticketIndex;
	private SimpleDateFormat simpleDateFormatExpDate;
	private SimpleDateFormat simpleDateFormatIssued;
	private SimpleDateFormat dateFormatter;
	private LprScannedTable lprScannedTable;
	private NumericWheelAdapter yearsAdapter;
	private ArrayWheelAdapter<String> monthsAdapter;
	private ArrayAdapter<String> adapter;
	
	/**
	 * Stores the screen centre in xPos and yPos. initView later offsets them by half the popup
	 * size to centre the popup, then restores them after showing.
	 */
	public PrintTicketPopup(Context context) {
		super(context);
		
		setContentView(R.layout.print_ticket_popup);
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        
        xPos = screenWidth / 2;
        yPos = screenHeight / 2;
		
		// Formats server timestamps, fixed to the US locale so the AM/PM marker does not follow
		// the device language.
		dateFormatter = new SimpleDateFormat(DATE_FORMAT_ISSUED, Locale.US);
		lprScannedTable = new LprScannedTable(context);
	}
	
	/**
	 * Removes the stored LPR scan record of a space that came from a plate scan; it is called only
	 * after a ticket for that space succeeds. A negative lprScannedId means there is no record,
	 * and nothing is deleted.
	 */
	private  void deleteScanLprDb(ParkingSpace pParkingSpace) {
		if (pParkingSpace != null) {
			if (pParkingSpace.isScanLpr) {
				if (pParkingSpace.lprScannedId >= 0 && lprScannedTable != null) {
					lprScannedTable.delete(pParkingSpace.lprScannedId);
				}
			}
		}
	}
	 
	/**
	 * Creates the manager only when none exists. dismiss() clears it, so the next show builds a
	 * fresh manager with this delegate. The delegate receives both kinds of reply and tells them
	 * apart by the "action" entry.
	 */
	private void initManagers() {
		
		if (printTicketManager == null) {
			
			printTicketManager = new PrintTicketManager(context);
			printTicketManager.setDelegate(new RequestManager.Delegate() {
				
				@Override
				public void managerResult(HashMap<String, Object> result) {
					
					if (result != null && !result.isEmpty()) {
						
						if (result.containsKey("action")) {
							
							String action = (String)result.get("action");

							// Ticket reply: adds server values to the confirmation data that
							// createTicket created and partly filled from the form before sending.
							if (action.compareToIgnoreCase("ticket") == 0) {
								
								if (result.containsKey("ticket_number")) {
									
									String ticketNumber = (String)result.get("ticket_number");
									
									printTicketConfirmationData.ticketNumber = ticketNumber;
								}
								
								if (result.containsKey("issued_at_utc")){
									
									Integer issuedAtUtc = (Integer)result.get("issued_at_utc");
									
									// Server times are seconds; casting to long before multiplying
									// by 1000 keeps the millisecond value from overflowing int,
									// which any value above 2,147,483 seconds would do.
									printTicketConfirmationData.issuedAt = dateFormatter.format(new Date((long)issuedAtUtc * 1000));
								}
								
								if (result.containsKey("fine")) {
									
									String fineFromServer = (String)result.get("fine");
									try {
										// The fine comes as a string in cents, so "1250" becomes
										// 12.5; text that is not an integer gives 0.
										printTicketConfirmationData.fine = ((float)Integer.parseInt(fineFromServer)/100);
									} catch (NumberFormatException ex){
										printTicketConfirmationData.fine = 0;
									}
								}
								
								if (result.containsKey("started_at_utc")) {
									
									Integer startedAtUtc = (Integer)result.get("started_at_utc");
									
									printTicketConfirmationData.startedAt = dateFormatter.format(new Date((long)startedAtUtc * 1000));
								}
								
								if (result.containsKey("ended_at_utc")) {
									
									Integer endedAtUtc = (Integer)result.get("ended_at_utc");
									
									printTicketConfirmationData.endedAt = dateFormatter.format(new Date((long)endedAtUtc * 1000));
								}
								
								if (session != null && session.firstnameUser != null && session.lastnameUser != null) {
									
									printTicketConfirmationData.officer = session.firstnameUser + " " + session.lastnameUser;
								}
								
								// The confirmation popup is shown only when a parent view was
								// stored by initView.
								if (parentView != null) {
									
									PrintTicketConfirmationPopup printTicketConfirmationPopup = new PrintTicketConfirmationPopup(mainActivity);
							    	printTicketConfirmationPopup.show(printTicketConfirmationData, parentView);
								}
								
								// deleteParkingSpace() may move parkingSpace on to the next ticket
								ParkingSpace ticketedSpace = parkingSpace;
								
								if (parkingSpace != null) {
									setTicketedParkingSpace(parkingSpace);
								}
								
								// Unblocked before the next space is shown, because showing it may
								// block the controls again until its session info arrives.
								setUnBlockControls();
								
								// In list mode the ticketed space is removed and the form moves to
								// the next one; in single mode the popup closes.
								if (printTicketAllFlag) {
									deleteParkingSpace();
								} else {
									dismiss();
								}
								
								deleteScanLprDb(ticketedSpace);
								// Returns so that the unblock at the end of this method does not
								// run a second time.
								return;
								
							} else if (action.compareToIgnoreCase("parking_session_info") == 0) {
								
								// Session info reply: resets the times to -1 so
								// fillTimeParkingInfo, which shows only positive values, skips any
								// field the reply omits.
								if (timeParkingInfo == null) {
									timeParkingInfo = new TimeParkingInfo();
								} else {
									timeParkingInfo.startedAt = -1;
									timeParkingInfo.endedAt = -1;
									timeParkingInfo.issuedAt = -1;
								}
								
								if (result.containsKey("started_at_utc")) {
									
									Integer startedAtUtc = (Integer)result.get("started_at_utc");
									
									timeParkingInfo.startedAt = startedAtUtc;
								}
								
								if (result.containsKey("ended_at_utc")) {
									
									Integer endedAtUtc = (Integer)result.get("ended_at_utc");
									
									timeParkingInfo.endedAt = endedAtUtc;
								}
								
								if (result.containsKey("issued_at_utc")){
									
									Integer issuedAtUtc = (Integer)result.get("issued_at_utc");
									
									timeParkingInfo.issuedAt = issuedAtUtc;
								}
								
								if (parkingSpace != null) {
									
									if (result.containsKey("license_plate")) {
										
										String licNumber = (String)result.get("license_plate");
										
										// A missing or empty plate or state keeps the value the
										// space already has.
										if (licNumber != null && !licNumber.isEmpty()) {
											parkingSpace.licNumber = licNumber;
										}
									}
									
									if (result.containsKey("license_state")) {
										
										String licState = (String)result.get("license_state");
										
										if (licState != null && !licState.isEmpty()) {
											parkingSpace.licSate = licState;
										}
									}
									
									if (parkingSpace.licNumber != null) {
										licenseNumberTxtv.setText(Utils.toUpCase(parkingSpace.licNumber));
									}
								}
								
								// Also reselects the license state through setState(), so a state
								// just taken from the reply shows in the spinner.
								fillTimeParkingInfo(timeParkingInfo);
							}
						} 
					} 
					
					// Reached for session info, for an unknown action, and for a null or empty
					// result.
					setUnBlockControls();
				}

				@Override
				public void managerError(String result) {
					// Shows the server message if there is one; the controls are unblocked either
					// way.
					if (result != null && result.length() > 0) {
						Toast.makeText(context, result, Toast.LENGTH_LONG).show();
					}
					
					setUnBlockControls();
				}
			});
		}
	}
	
	/**
	 * Removes the current space at ticketIndex from the list after its ticket, keeps the index in
	 * range and shows the space now at that position. With 3 spaces and ticketIndex 3, element 2
	 * is removed, the size 2 is below 3, so ticketIndex becomes 2 and the second space is shown.
	 * The list passed to show() is changed in place, and when it becomes empty the popup closes.
	 */
	private void deleteParkingSpace() {
		
		if (parkingSpaces != null && !parkingSpaces.isEmpty()) {
			
			if (ticketIndex > 0 && parkingSpaces.size() >= ticketIndex) {
			
				ParkingSpace ps = parkingSpaces.remove(ticketIndex - 1);
				
				if (ps != null) {
					
					if (parkingSpaces.size() < ticketIndex) {
						ticketIndex = parkingSpaces.size();
					}
				} else {
					Log.e("MPay2ParkEnforcement", getClass().getName() + "->deleteParkingSpace() Don't remove parkingSpaces ID " + parkingSpace.id);
				}
				
				if (parkingSpaces.isEmpty()) {
					dismiss();
				} else {
					// The next space starts from an empty form, also when it is the last one left.
					clearView();
					// false keeps ticketIndex, which now points at the space that followed the
					// removed one.
					setNextTicket(false);
				}
			}
		} else {
			dismiss();
		}
	}
	
	/**
	 * Marks the space as ticketed and asks the activity to refresh its slide view so the list
	 * shows the change.
	 */
	private void setTicketedParkingSpace(ParkingSpace pParkingSpace) {
		
		if (pParkingSpace != null) {
			pParkingSpace.isTicketed = true;
			
			if (mainActivity != null) {
				mainActivity.slideViewNotifyDataSet();
			}
		}
	}
	
	/**
	 * Binds the views, resets the display fields to "N/A", wires the listeners and fills the
	 * spinners. It runs on every initView, so listeners and adapters are rebuilt on each show.
	 */
	private void initControls(){
		
		// The same list backs the state spinner and setState's index lookup, so spinner positions
		// and list indexes match.
		states = Arrays.asList(context.getResources().getStringArray(R.array.short_states));
		simpleDateFormatExpDate = new SimpleDateFormat(DATE_FORMAT_EXPIRY);
		simpleDateFormatIssued = new SimpleDateFormat(DATE_FORMAT_ISSUED);
		
		closeBtn = (Button)rootView.findViewById(R.id.close_btn);
		createTicketBtn = (Button)rootView.findViewById(R.id.create_ticket_btn);
		addPhotoBtn1 = (Button)rootView.findViewById(R.id.add_photo_btn1);
		addPhotoBtn2 = (Button)rootView.findViewById(R.id.add_photo_btn2);
		licenseStateSpin = (Spinner)rootView.findViewById(R.id.license_state_spin);
		expiryDateTxtv = (TextView)rootView.findViewById(R.id.expiry_date_txtv);
		parkingZoneTxtv = (TextView)rootView.findViewById(R.id.parking_zone_txtv);
		parkingZoneTxtv.setText("N/A");
		spaceNumberTxtv = (TextView)rootView.findViewById(R.id.space_number_txtv);
		spaceNumberTxtv.setText("N/A");
		issuedAtTxtv = (TextView)rootView.findViewById(R.id.issued_at_txtv);
		issuedAtTxtv.setText("N/A");
		meterTxtv = (EditText)rootView.findViewById(R.id.meter_txtv);
		licenseNumberTxtv = (EditText)rootView.findViewById(R.id.license_number_txtv);
		registrationTypeSpin = (Spinner)rootView.findViewById(R.id.registration_type_spin);
		colorSpin = (EditText)rootView.findViewById(R.id.color_spin);
		violationTypeSpin = (Spinner)rootView.findViewById(R.id.violation_type_spin);
		startTimeTxtv = (TextView)rootView.findViewById(R.id.start_time_txtv);
		startTimeTxtv.setText("N/A");
		endTimeTxtv = (TextView)rootView.findViewById(R.id.end_time_txtv);
		endTimeTxtv.setText("N/A");
		licenseColorSpin = (EditText)rootView.findViewById(R.id.license_color_spin);
		vinSpin = (EditText)rootView.findViewById(R.id.vin_spin);
		makeSpin = (EditText)rootView.findViewById(R.id.make_spin);
		modelSpin = (EditText)rootView.findViewById(R.id.model_spin);
		bodyTypeSpin = (Spinner)rootView.findViewById(R.id.body_type_spin);
		commentsTxtv = (EditText)rootView.findViewById(R.id.comments_txtv);
		useCurrentCoordinatesChk = (CheckBox)rootView.findViewById(R.id.use_current_coordinates_chk);
		previousTicketBtn = (Button)rootView.findViewById(R.id.previous_ticket_btn);
		nextTicketBtn = (Button)rootView.findViewById(R.id.next_ticket_btn);
		currentTicketTxtv = (TextView)rootView.findViewById(R.id.current_ticket_txtv);
		currentTicketTxtv.setText("N/A");
		countTicketTxtv = (TextView)rootView.findViewById(R.id.count_ticket_txtv);
		countTicketTxtv.setText("N/A");
		currentTicketLyt = (LinearLayout)rootView.findViewById(R.id.current_ticket_lyt);
		// The counter and navigation row appear only in list mode.
		currentTicketLyt.setVisibility(printTicketAllFlag ? View.VISIBLE : View.GONE);
		
		nextTicketBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setNextTicket(true);
			}
		});
		
		previousTicketBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPreviousTicket();
			}
		});
		
		adapter = new ArrayAdapter<>(context, R.layout.print_ticket_spinner_item, R.id.spinner_item, states);
        licenseStateSpin.setAdapter(adapter);
		
		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		createTicketBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createTicket();
			}
		});
		
		addPhotoOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The result listener is registered before the camera opens so it is in place when
				// the result comes back.
				initOnActivityResultListener();
				cameraCapturephoto(v);
			}
		};
		
		addPhotoBtn1.setOnClickListener(addPhotoOnClickListener);
		addPhotoBtn2.setOnClickListener(addPhotoOnClickListener);
		expiryDateTxtv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePickerWheelDialog();
				
			}
		});
		
		// If the context is not a MainActivity the cast fails and mainActivity is not set, which
		// leaves the dictionary spinners empty and photo capture unavailable.
		try {
            mainActivity = (MainActivity) context;
        } catch (ClassCastException e) {
        	e.printStackTrace();
        	Log.e("MPay2ParkEnforcement", e.toString());
        }
		
		if (dictionaryTable != null && mainActivity != null) {
			
			// Vehicle Body Types
			cursor = dictionaryTable.getAllItemsCursor("VehicleBodyTypes");
			mainActivity.startManagingCursor(cursor);
			
			SimpleCursorAdapter bodyTypeAdapter = new SimpleCursorAdapter(context, R.layout.print_ticket_spinner_item, cursor, new String[]{"description"}, new int[]{R.id.spinner_item}, 0);
			
			bodyTypeSpin.setAdapter(bodyTypeAdapter);
			
			// ViolationType
			cursor = dictionaryTable.getAllItemsCursor("ViolationTypes");
			mainActivity.startManagingCursor(cursor);
			
			SimpleCursorAdapter violationTypeAdapter = new SimpleCursorAdapter(context, R.layout.print_ticket_spinner_item, cursor, new String[]{"description"}, new int[]{R.id.spinner_item}, 0);
			
			violationTypeSpin.setAdapter(violationTypeAdapter);
			
			// Registration Type
			cursor = dictionaryTable.getAllItemsCursor("RegistrationTypes");
			mainActivity.startManagingCursor(cursor);
			
			SimpleCursorAdapter registrationTypeAdapter = new SimpleCursorAdapter(context, R.layout.print_ticket_spinner_item, cursor, new String[]{"description"}, new int[]{R.id.spinner_item}, 0);
			
			registrationTypeSpin.setAdapter(registrationTypeAdapter);
		}
	}
	
	/**
	 * Sends a ticket only when a manager, a space and a session token exist; otherwise the click
	 * does nothing. Form values go two ways: display text into printTicketConfirmationData for the
	 * confirmation popup, and ids and raw text into the request map.
	 */
	private void createTicket() {
		
		if (printTicketManager != null && parkingSpace != null) {
			
			if (session != null && session.token != null) {
				
				if (printTicketConfirmationData == null) {
					printTicketConfirmationData = new PrintTicketConfirmationData();
				}
				printTicketConfirmationData.parkingZone = parkingZoneTxtv.getText().toString();
				printTicketConfirmationData.spaceNumber = spaceNumberTxtv.getText().toString();
				// Upper-cased for the confirmation, while license_number in the request below
				// sends the text as typed.
				printTicketConfirmationData.licenseNumber = Utils.toUpCase(licenseNumberTxtv.getText().toString());
				printTicketConfirmationData.licenseState = (String)licenseStateSpin.getSelectedItem();
				printTicketConfirmationData.expiryDate = expiryDateTxtv.getText().toString();
				printTicketConfirmationData.make = makeSpin.getText().toString();
				printTicketConfirmationData.model = modelSpin.getText().toString();
				printTicketConfirmationData.color = colorSpin.getText().toString();
				printTicketConfirmationData.comments = commentsTxtv.getText().toString();
				
				Cursor violationTypeCur = null;
				Cursor registrationTypeCur = null;
				Cursor bodyTypeCur = null;
				String licenseStateValue = null;
				
				try {
					// A cursor-backed spinner returns its cursor moved to the selected row, so the
					// _id read below is that row's id; the value is null when a spinner has no
					// items.
					violationTypeCur = (Cursor)violationTypeSpin.getSelectedItem();
					registrationTypeCur = (Cursor)registrationTypeSpin.getSelectedItem();
					bodyTypeCur = (Cursor)bodyTypeSpin.getSelectedItem();
					licenseStateValue = (String)licenseStateSpin.getSelectedItem();
				} catch (ClassCastException ex) {
					ex.printStackTrace();
					Log.e("MPay2ParkEnforcement", getClass().getName() + "  "  + ex.toString());
				}
				
				HashMap<String, String> values = new HashMap<String, String>();
				
				if (violationTypeCur != null) {
					int id = violationTypeCur.getInt(violationTypeCur.getColumnIndexOrThrow("_id"));
					values.put("violation_type", Integer.toString(id));
				}
				
				if (registrationTypeCur != null) {
					int id = registrationTypeCur.getInt(registrationTypeCur.getColumnIndexOrThrow("_id"));
					values.put("registration_type", Integer.toString(id));
				}
				
				if (bodyTypeCur != null) {
					int id = bodyTypeCur.getInt(bodyTypeCur.getColumnIndexOrThrow("_id"));
					values.put("vehicle_body_type", Integer.toString(id));
				}
				
				if (licenseStateValue != null) {
					values.put("license_state", licenseStateValue);
				}
				
				values.put("token", session.token);
				
				// The parking session is sent only for a non-negative uid; a negative space id is
				// sent as an empty string.
				if (parkingSpace.uid >= 0) {
					values.put("parking_session", Integer.toString(parkingSpace.uid));
				}
				
				values.put("zone_id", Integer.toString(parkingSpace.parkingZoneId));
				
				if (parkingSpace.id >= 0) {
					values.put("space_id", Integer.toString(parkingSpace.id));
				} else {
					values.put("space_id", "");
				}
				
				values.put("license_number", licenseNumberTxtv.getText().toString());
				values.put("license_color", licenseColorSpin.getText().toString());
				values.put("vehicle_make", makeSpin.getText().toString());
				values.put("vehicle_model", modelSpin.getText().toString());
				values.put("vehicle_color", colorSpin.getText().toString());
				values.put("comments", commentsTxtv.getText().toString());
				
				values.put("meter_identifier", meterTxtv.getText().toString());
				
				if (expiryDate != null) {
					// Date.getYear() counts from 1900 and getMonth() from 0, so a January expiry
					// is sent as month 1 of the calendar year.
					values.put("license_expire_year", Integer.toString(expiryDate.getYear() + DATE_PICKER_CORRECTING));
					values.put("license_expire_month", Integer.toString(expiryDate.getMonth() + 1));
				}
				
				// The list has two entries whenever it exists, so both slots can be read; an empty
				// slot is skipped.
				if (photos != null && !photos.isEmpty()) {
				
					Bitmap bitmap = photos.get(0);
					if (bitmap != null) {
						// Both photos use the quality last set by adjustQualityPhoto.
						values.put("photo1", BitmapTools.encodeTobase64(bitmap, COMPRESS_FORMAT_PHOTO, qualityPhoto));
					}
					
					bitmap = photos.get(1);
					if (bitmap != null) {
						values.put("photo2", BitmapTools.encodeTobase64(bitmap, COMPRESS_FORMAT_PHOTO, qualityPhoto));
					}
				}
				
				// Uses the last known location, not a fresh fix. When none is available the user
				// is told, and the ticket is still sent without coordinates.
				if (useCurrentCoordinatesChk.isChecked()) {
					
					if (locationHandler == null && mainActivity != null) {
						locationHandler = mainActivity.getLocationHandler();
					}
				
					Location location = null;
					if (locationHandler != null) {
						location = locationHandler.getLastKnownLocation();
						
						if (location != null) {
							values.put("latitude", Double.toString(location.getLatitude()));
							values.put("longitude", Double.toString(location.getLongitude()));
						}
						
					}
					
					if (location == null) {
						Toast.makeText(mainActivity, context.getString(R.string.cant_determine_position), Toast.LENGTH_LONG).show();
					}
				}
				
				// The delegate unblocks the controls again on a result or an error.
				setBlockControls();
				
				printTicketManager.request(values, "ticket");
			}
		}
	}

	/**
	 * Encodes the photo at the current quality. If the text exceeds MAX_PHOTO_SIZE bytes, the
	 * quality is set in proportion to the overshoot: 128000 bytes gives 64000*100/128000 = 50.
	 * Each new capture recomputes it from the quality current at that moment, and the value
	 * applies to both photos when the ticket is sent.
	 */
	private void adjustQualityPhoto(Bitmap bitmap){
		
		String encodeTobase64 = BitmapTools.encodeTobase64(bitmap, COMPRESS_FORMAT_PHOTO, qualityPhoto);
		int byteCount = encodeTobase64.getBytes().length;
		if (byteCount > MAX_PHOTO_SIZE) {
			qualityPhoto = (MAX_PHOTO_SIZE * 100) / byteCount;
		}
	}
	
	/**
	 * Shows only positive times, so -1 placeholders and zero leave the fields as they are; times
	 * are in seconds and are multiplied by 1000 for Date. Afterwards the license state is
	 * reselected.
	 */
	private void fillTimeParkingInfo(TimeParkingInfo timeParkingInfo) {
		
		if (timeParkingInfo != null && dateFormatter != null) {
			
			if (timeParkingInfo.startedAt > 0) {
				startTimeTxtv.setText(dateFormatter.format(new Date(timeParkingInfo.startedAt * 1000)));
			}
			
			if (timeParkingInfo.endedAt > 0) {
				endTimeTxtv.setText(dateFormatter.format(new Date(timeParkingInfo.endedAt * 1000)));
			}
			
			if (timeParkingInfo.issuedAt > 0) {
				issuedAtTxtv.setText(dateFormatter.format(new Date(timeParkingInfo.issuedAt * 1000)));
			}
		}
		
		setState();
	}
	
	/**
	 * Creates the listener on the first photo click and registers it with the activity. dismiss()
	 * removes it and clears the field, so the next popup life registers a new one.
	 */
	private void initOnActivityResultListener() {
		
		if (onActivityResultListener == null && mainActivity != null) {
			
			onActivityResultListener = new MainActivity.OnActivityResultListener() {
				
				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent data) {
					
					if (currentAddPhotoBtn != null) {
						// 101 is the camera request code used in cameraCapturephoto()
						if(requestCode == 101 && resultCode == Activity.RESULT_OK) {
							// Without an output location the camera app returns a small bitmap in
							// the "data" extra.
							Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				    		
				    		if (bitmap != null){
				    			
				    			if (photos == null) {
				    				photos = new ArrayList<Bitmap>(2);
				    				photos.add(null);
				    				photos.add(null);
				    			}
				    			
				    			int id = currentAddPhotoBtn.getId();
				    			
				    			// The slot follows the button that started the capture: the first
				    			// button fills index 0 and the second index 1.
				    			if (id == R.id.add_photo_btn1) {
				    				photos.set(0, bitmap);
				    			} else if (id == R.id.add_photo_btn2) {
				    				photos.set(1, bitmap);
				    			}
				    			
				    			// The photo replaces the button background as a preview; clearView
				    			// restores the default background.
				    			Drawable d = new BitmapDrawable(bitmap);
				    			currentAddPhotoBtn.setBackgroundDrawable(d);
				    			
				    			// Recomputes qualityPhoto from this photo only.
				    			adjustQualityPhoto(bitmap);
				    			
				            }
				        }
					}
				}
			};
			
			mainActivity.addOnActivityResultListener(onActivityResultListener);
		}
	}
	
	/**
	 * Opens the camera only when the result listener exists and some app can handle the capture
	 * intent; otherwise the click does nothing.
	 */
	private void cameraCapturephoto(View pView){
		
		if (onActivityResultListener != null && mainActivity != null) {
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    if (intent.resolveActivity(context.getPackageManager()) != null) {
		    	mainActivity.startActivityForResult(intent, 101);
		    	// Remembers the pressed button so the result listener knows which slot to fill.
		    	currentAddPhotoBtn = pView;
		    }
		}
	}
	
	/**
	 * Single-space mode. The given parking times are shown unless the space has a session uid, in
	 * which case a server lookup supplies them. A null space shows nothing.
	 */
	public void show(ParkingSpace pParkingSpace, View view, TimeParkingInfo pTimeParkingInfo) {
		
		if (pParkingSpace != null) {
			printTicketAllFlag = false;
			parkingSpace = pParkingSpace;
			timeParkingInfo = pTimeParkingInfo;
			initView(view);
		}
	}
	
	/**
	 * List mode: starts at the first space and shows no times until a session lookup returns. A
	 * null or empty list shows nothing.
	 */
	public void show(List<ParkingSpace> pParkingSpaces, View view) {
		
		if (pParkingSpaces != null && !pParkingSpaces.isEmpty()) {
			printTicketAllFlag = true;
			this.parkingSpaces = pParkingSpaces;
			timeParkingInfo = null;
			initView(view);
		}
	}
	
	/**
	 * Resets inputs, times, photos and photo button backgrounds before another space is shown.
	 */
	private void clearView() {
		
		licenseStateSpin.setSelection(0);
		registrationTypeSpin.setSelection(0);
		violationTypeSpin.setSelection(0);
		bodyTypeSpin.setSelection(0);
		
		// Expire Date
		expiryDate = null;
		expiryDateTxtv.setText("");
		
		expiryDateTxtv.setText("");
		spaceNumberTxtv.setText("N/A");
		issuedAtTxtv.setText("N/A");
		meterTxtv.setText("");
		licenseNumberTxtv.setText("");
		colorSpin.setText("");
		startTimeTxtv.setText("N/A");
		endTimeTxtv.setText("N/A");
		licenseColorSpin.setText("");
		vinSpin.setText("");
		makeSpin.setText("");
		modelSpin.setText("");
		currentTicketTxtv.setText("");
		countTicketTxtv.setText("");
		commentsTxtv.setText("");
		useCurrentCoordinatesChk.setChecked(false);
		// Times and photos belong to the previous space.
		timeParkingInfo = null;
		photos = null;
		addPhotoBtn1.setBackgroundResource(android.R.drawable.btn_default);
		addPhotoBtn2.setBackgroundResource(android.R.drawable.btn_default);
	}
	
	/**
	 * Builds and shows the popup; nothing happens without a parent view and a session token.
	 * Everything is set up again on each show, including the photo quality, the dictionary table
	 * and the controls.
	 */
	private void initView(View view) {
		
		session = Session.getInstance();
		
		if (view != null && session != null && session.token != null) {
		
			qualityPhoto = QUALITY_PHOTO_DEFAULT;
		
			parentView = view;
			
			final Resources res = context.getResources();
			
			// Adding 0.5 rounds the pixel size to the nearest whole pixel.
			width = (int)(res.getDimension(R.dimen.dp_990) + 0.5f);
			height = (int)(res.getDimension(R.dimen.dp_700) + 0.5f);
			
			// Moves from the screen centre by half the popup size so the popup ends up centred.
			setXPos(xPos - (width / 2));
			setYPos(yPos - (height / 2));
			
			dictionaryTable = new DictionaryTable(context);
			initControls();
			initManagers();
			
			if (parkingZonesTable == null) {
				parkingZonesTable = new ParkingZonesTable(context);
			}
			
			// Both modes start at position 1; in list mode parkingSpace becomes the first entry.
			ticketIndex = 1;
			
			if (printTicketAllFlag) {
				parkingSpace = parkingSpaces.get(0);
				refreshCountTicket();
			}
			setCurrentTicket(parkingSpace);
			
			super.show(view);
			// Back to the screen centre, so a later show centres the popup again.
			setXPos(xPos + (width / 2));
			setYPos(yPos + (height / 2));
		}
		
	}
	
	/**
	 * Steps forward through the list and wraps from the last space to the first: with 3 spaces,
	 * index 3 goes to 1. With false it shows the space at the current index again. The form is
	 * cleared only when there is more than one space.
	 */
	private void setNextTicket(boolean pIncrementIndex) {
		
		if (printTicketAllFlag) {
			
			if (parkingSpaces != null && !parkingSpaces.isEmpty()) {
				
				if (parkingSpaces.size() > 1) {
					
					clearView();
				}
				
				if (pIncrementIndex) {
					if (ticketIndex >= parkingSpaces.size()) {
						ticketIndex = 1;
					} else {
						ticketIndex++;
					}
				}
				
				setCurrentTicket(parkingSpaces.get(ticketIndex - 1));
			}
			
		}
		
		refreshCountTicket();
	}
	
	/**
	 * Steps back and wraps from the first space to the last: index 1 with 3 spaces goes to 3.
	 */
	private void setPreviousTicket() {
		
		if (printTicketAllFlag) {
			
			if (parkingSpaces != null && !parkingSpaces.isEmpty()) {
				
				if (parkingSpaces.size() > 1) {
					
					clearView();
				}
				
				if (ticketIndex <= 1) {
					ticketIndex = parkingSpaces.size();
				} else {
					ticketIndex--;
				}
				
				setCurrentTicket(parkingSpaces.get(ticketIndex - 1));
			}
			
		}
		
		refreshCountTicket();
	}
	
	/**
	 * Makes the space current and fills its fields. Issued-at shows the present time until a
	 * session reply supplies the server's value.
	 */
	private void setCurrentTicket(ParkingSpace pParkingSpace) {
		
		parkingSpace = pParkingSpace;
		
		Date date = new Date();
		
		
		issuedAtTxtv.setText(simpleDateFormatIssued.format(date));
		
		
		if (pParkingSpace != null) {
			
			// The zone is looked up only while parkingZone is null, so after the first lookup the
			// same zone is shown for every later space in this popup.
			if (parkingZonesTable != null && parkingZone == null) {
				parkingZone = parkingZonesTable.getById(pParkingSpace.parkingZoneId);
			}
			
			if (parkingZone != null) {
				parkingZoneTxtv.setText(parkingZone.number);
			}
			
			if (pParkingSpace.number != null) {
				spaceNumberTxtv.setText(pParkingSpace.number);
			}
			
			if (pParkingSpace.licNumber != null) {
				licenseNumberTxtv.setText(Utils.toUpCase(pParkingSpace.licNumber));
			}
			
			setState();
			
			// A positive session uid starts a lookup whose reply fills the times, plate and state,
			// and the controls stay blocked until it arrives. Otherwise the times already held are
			// shown directly.
			if (printTicketManager != null && session != null && session.token != null && pParkingSpace.uid > 0) {
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("action", "parking_session_info");
				params.put("token", session.token);
				params.put("parking_session", Integer.toString(pParkingSpace.uid));
				
				setBlockControls();
				
				printTicketManager.request(params, "parking_session_info");
				
			} else {
				
				fillTimeParkingInfo(timeParkingInfo);
			}
		}
		
	}
	
	/**
	 * Selects the space's license state in the spinner by its position in the short state list.
	 */
	private void setState() {
		
		if (parkingSpace.licSate != null && parkingSpace.licSate.length() > 0 && states != null && states.size() > 0) {
			
			int index = states.indexOf(parkingSpace.licSate);
			
			licenseStateSpin.setSelection(index);
		
		}
	}
	
	/**
	 * Builds a new month/year wheel dialog on each tap. Done stores the first day of the chosen
	 * month as expiryDate and shows it.
	 */
	private void showDatePickerWheelDialog() {
		
		datePickerWheelDialog = new DialogAlertLayout(mainActivity, R.layout.date_picker_wheel_dialog);
		
		final AlertDialog alertDialog = datePickerWheelDialog.create();
		
		LinearLayout layout = datePickerWheelDialog.getLayout();
		
		final WheelView monthWheel = (WheelView)layout.findViewById(R.id.month_wheel);
		final WheelView yearWheel = (WheelView)layout.findViewById(R.id.year_wheel);
		
		// getMonths() returns thirteen entries, the last one empty for the Gregorian calendar, so
		// only the first twelve are kept.
		String[] months = Arrays.copyOf(new DateFormatSymbols().getMonths(), 12);
		monthsAdapter = new ArrayWheelAdapter<String>(mainActivity, months);
		
		final Calendar calendar = Calendar.getInstance();
		
		int crruentYear = calendar.get(Calendar.YEAR);
		
		// Years run from the current one to fifty ahead, so the wheel index is the number of years
		// after the current year.
		yearsAdapter = new NumericWheelAdapter(mainActivity, crruentYear, crruentYear + 50);
		
		monthWheel.setCyclic(true);
		monthWheel.setViewAdapter(monthsAdapter);
		yearWheel.setViewAdapter(yearsAdapter);
		
		
		Button doneBtn = (Button)layout.findViewById(R.id.done_btn);

		doneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				int monthIndex = monthWheel.getCurrentItem();
				int yearIndex = yearWheel.getCurrentItem();
				
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.MONTH, monthIndex);
				// The wheel position is added to the current year, so index 2 gives the year two
				// after the current one. The month index maps straight to Calendar.MONTH, since
				// both count January as 0.
				calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + yearIndex);
				
				// The calendar keeps today's time on the first of the month. Only the month and
				// year appear in the "MMMM yyyy" text.
				expiryDate = calendar.getTime();
				expiryDateTxtv.setText(simpleDateFormatExpDate.format(expiryDate));
				
				alertDialog.dismiss();
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * In single mode the count shows 0 and the position shows 1.
	 */
	private void refreshCountTicket() {
		
		int count = 0;
		
		if (parkingSpaces != null && !parkingSpaces.isEmpty()) {
			count = parkingSpaces.size();
		}
		
		countTicketTxtv.setText(Integer.toString(count));
		currentTicketTxtv.setText(Integer.toString(ticketIndex));
	}
	
	/**
	 * Removes the activity result listener and drops the photos so camera results no longer reach
	 * this popup, then closes the window. The manager and activity references are cleared and
	 * rebuilt by the next show.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void dismiss() {
		
		printTicketManager = null;
		
		if (mainActivity != null && onActivityResultListener != null){
			mainActivity.removeOnActivityResultListener(onActivityResultListener);
		}
		
		onActivityResultListener = null;
		mainActivity = null;
		if (photos != null) {
			photos.clear();
		}
		photos = null;
		
		super.dismiss();
	}
	
	/**
	 * Only clickability changes; the buttons stay enabled.
	 */
	private void setBlockControls() {
		createTicketBtn.setClickable(false);
		
		if (printTicketAllFlag) {
			previousTicketBtn.setClickable(false);
			nextTicketBtn.setClickable(false);
		}
	}
	
	/**
	 * Undoes setBlockControls; the delegate calls it on every reply and error path.
	 */
	private void setUnBlockControls() {
		createTicketBtn.setClickable(true);
		
		if (printTicketAllFlag) {
			previousTicketBtn.setClickable(true);
			nextTicketBtn.setClickable(true);
		}
	}
}
