/*
 * Shows a centred confirmation popup with a parking ticket's details and prints the ticket on a
 * Bluetooth printer. show() requires a session token, then builds the views, fills them from the
 * given data and connects to the saved printer address before the base class displays the window.
 * The print button hands a Runnable to a background thread, which sends the text from
 * getTicketContent(). On success it closes the popup; on failure it re-enables the button and
 * reports the error. dismiss() disconnects the printer and drops the session, data, runnable,
 * alert and activity, so each show rebuilds them.
 */
package com.garrovik.mppsenforcementplus.gui;

import android.bluetooth.BluetoothAdapter;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.PrintTicketConfirmationData;
import com.garrovik.mppsenforcementplus.utils.Utils;
import com.garrovik.mppsenforcementplus.utils.gui.DialogAlert;
import com.garrovik.mppsenforcementplus.utils.gui.UIUtil;
import com.garrovik.mppsenforcementplus.webservice.Session;
import com.garrovik.mppsenforcementplus.zebra.demo.BluetoothConnectivity;
import com.garrovik.mppsenforcementplus.zebra.demo.UIHelper;

public class PrintTicketConfirmationPopup extends PopupWindows {
	private Session session;
	private String bluetoothMsg;
	private MainActivity activity;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothConnectivity bluetoothConnect;
	private UIHelper uIHelper;
	private Button closeBtn;
	private Button printTicketBtn;
	private TextView ticketNumberTxtv;
	private TextView parkingZoneTxtv;
	private TextView spaceNumberTxtv;
	private TextView issuedAtTxtv;
	private TextView licenseNumberTxtv;
	private TextView licenseStateTxtv;
	private TextView expiryDateTxtv;
	private TextView makeTxtv;
	private TextView modelTxtv;
	private TextView colorTxtv;
	private TextView fineTxtv;
	private TextView commentsTxtv;
	private TextView officerTxtv;
	private PrintTicketConfirmationData printTicketData;
	private Runnable printRunnable;
	private Runnable dismissRunnable;
	private DialogAlert dialogAlert;


	public PrintTicketConfirmationPopup(MainActivity activity) {
		super(activity);
		this.activity = activity;
		setContentView(R.layout.print_ticket_confirmation_popup);

		final Display display = windowManager.getDefaultDisplay();

		// With a 1080 by 1920 display, the stored centre is (540, 960).
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// Screen center; shifted by half the popup size when shown
		xPos = (screenWidth / 2);
		yPos = (screenHeight / 2);
	}

	/**
	 * Initialize controls
	 */
	private void initControls() {
		// Runs on every show. dismiss() destroys and nulls the alert and the activity, so the
		// alert is recreated here for the current activity, and the views and listeners are bound
		// again.
		dialogAlert = new DialogAlert(activity);
		closeBtn = (Button)rootView.findViewById(R.id.close_btn);
		ticketNumberTxtv = (TextView)rootView.findViewById(R.id.ticket_number_txtv);
		parkingZoneTxtv = (TextView)rootView.findViewById(R.id.parking_zone_txtv);
		spaceNumberTxtv = (TextView)rootView.findViewById(R.id.space_number_txtv);
		issuedAtTxtv = (TextView)rootView.findViewById(R.id.issued_at_txtv);
		licenseNumberTxtv = (TextView)rootView.findViewById(R.id.license_number_txtv);
		licenseStateTxtv = (TextView)rootView.findViewById(R.id.license_state_txtv);
		expiryDateTxtv = (TextView)rootView.findViewById(R.id.expiry_date_txtv);
		makeTxtv = (TextView)rootView.findViewById(R.id.make_txtv);
		modelTxtv = (TextView)rootView.findViewById(R.id.model_txtv);
		colorTxtv = (TextView)rootView.findViewById(R.id.color_txtv);
		fineTxtv = (TextView)rootView.findViewById(R.id.fine_txtv);
		commentsTxtv = (TextView)rootView.findViewById(R.id.comments_txtv);
		officerTxtv = (TextView)rootView.findViewById(R.id.officer_txtv);
		printTicketBtn = (Button)rootView.findViewById(R.id.print_ticket_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		printTicketBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(printRunnable != null) {
					// Printing runs off the UI thread so printer I/O does not block it. As a
					// daemon thread it does not keep the process alive. The button stays disabled
					// while a print runs, so one ticket is printed once.
					UIUtil.setEnabledView(printTicketBtn, false, 0.7f);
					Thread t = new Thread(printRunnable);
					t.setDaemon(true);
					t.start();
				}
			}
		});
		// A close that does not go through dismiss() is routed here to the override, so the
		// printer is disconnected and the state is cleared; dismiss() removes this listener before
		// closing.
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				dismiss();
			}
		});
	}

	/**
	 * Initialize printer
	 */
	private void initPrinter() {
		// The adapter is fetched once and kept. getDefaultAdapter() returns null on a device
		// without Bluetooth, which falls to the else branch just as a switched-off adapter does.
		if(bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			// The connection and the helper are reused while they exist; dismiss() nulls the
			// connection, so the next show makes a new one and reconnects.
			if(bluetoothConnect == null) {
				bluetoothConnect = new BluetoothConnectivity();
			}
			if(uIHelper == null) {
				uIHelper = new UIHelper(activity);
			}
			// connect() returns null when the printer is ready. A non-empty string is the error
			// text, and an empty string means no detail.
			bluetoothMsg = bluetoothConnect.connect(BluetoothConnectivity.getBluetoothAddress(context));
			if (bluetoothMsg != null) {
				// On failure the print button is disabled, so no print thread can start without a
				// connection.
				UIUtil.setEnabledView(printTicketBtn, false, 0.7f);
				if (bluetoothMsg.length() > 0)
					uIHelper.showErrorDialogOnGuiThread("Init Printer: " + bluetoothMsg);
				else
					uIHelper.showErrorDialogOnGuiThread("Init Printer: undefined error");
			} else {
				UIUtil.setEnabledView(printTicketBtn, true, 1.0f);
				// Created only when absent; dismiss() nulls it, so each show after a dismissal
				// builds a new one.
				if(printRunnable == null) {
					printRunnable = new Runnable() {
						@Override
						public void run() {
						    try {
								bluetoothConnect.printText(getTicketContent());
								// The popup closes only when printText() returns normally. After
								// an exception it stays open, says why and can print again.
								if(activity != null && dismissRunnable != null)
									activity.runOnUiThread(dismissRunnable);
							}
							catch (Exception e) {
								e.printStackTrace();
								// The error dialog goes through UIHelper, and the button is
								// re-enabled inside runOnUiThread because Android views may only
								// be changed on the UI thread.
								if(activity != null) {
									uIHelper.showErrorDialogOnGuiThread("Print: " + e.getLocalizedMessage());
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											UIUtil.setEnabledView(printTicketBtn, true, 1.0f);
										}
									});
								}
							}
						}
					};
				}
				// Unlike printRunnable, this is never cleared, so it is built once per popup
				// object.
				if(dismissRunnable == null) {
					dismissRunnable = new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					};
				}
			}
		} else {
			UIUtil.setEnabledView(printTicketBtn, false, 0.7f);
			// The popup still opens, but printing stays disabled until it is shown again with
			// Bluetooth on.
			dialogAlert.create("Please, Switch On Bluetooth", true, false);
		}
	}

	/**
	 * Builds the text sent to the printer.
	 * @return ticket text, or null if no ticket data is set
	 */
	private String getTicketContent() {
		// Each field is written as "Label: value" followed by CRLF; a null field prints as the
		// text null through Java string concatenation. The printed text also carries start and end
		// times that the screen does not show.
		String content = null;
		if(printTicketData != null){
			content = "Ticket number: " + printTicketData.ticketNumber + "\r\n"
					+ "Parking zone: " + printTicketData.parkingZone + "\r\n"
					+ "Space number: " + printTicketData.spaceNumber + "\r\n"
					+ "Issued at: " + printTicketData.issuedAt + "\r\n"
					+ "Started at: " + printTicketData.startedAt + "\r\n"
					+ "Ended at: " + printTicketData.endedAt + "\r\n"
					+ "License number: " + printTicketData.licenseNumber + "\r\n"
					+ "License state: " + printTicketData.licenseState + "\r\n"
					+ "Expiry date: " + printTicketData.expiryDate + "\r\n"
					+ "Make: " + printTicketData.make + "\r\n"
					+ "Model: " + printTicketData.model + "\r\n"
					+ "Color: " + printTicketData.color + "\r\n"
					+ "Fine: " + printTicketData.fine + "\r\n"
					+ "Comments: " + printTicketData.comments + "\r\n"
					+ "Officer: " + printTicketData.officer + "\r\n";
		}
		return content;
	}


	/**
	 * Needs printTicketData set and the views bound by initControls(); show() calls it only for
	 * non-null data. License number and state pass through Utils.toUpCase, and the fine gets a
	 * dollar sign, so 25 shows as $25.
	 */
	private void fillControls(){
		ticketNumberTxtv.setText(printTicketData.ticketNumber);
		parkingZoneTxtv.setText(printTicketData.parkingZone);
		spaceNumberTxtv.setText(printTicketData.spaceNumber);
		issuedAtTxtv.setText(printTicketData.issuedAt);
		licenseNumberTxtv.setText(Utils.toUpCase(printTicketData.licenseNumber));
		licenseStateTxtv.setText(Utils.toUpCase(printTicketData.licenseState));
		expiryDateTxtv.setText(printTicketData.expiryDate);
		makeTxtv.setText(printTicketData.make);
		modelTxtv.setText(printTicketData.model);
		colorTxtv.setText(printTicketData.color);
		fineTxtv.setText("$" + printTicketData.fine);
		commentsTxtv.setText(printTicketData.comments);
		officerTxtv.setText(printTicketData.officer);
	}

	public void show(PrintTicketConfirmationData data, View anchor) {
		session = Session.getInstance();
		// dismiss() released the activity; a popup shown again takes it back from its context.
		activity = (MainActivity) context;
		// Without a session or a token nothing is built and the popup is not shown.
		if(session != null && session.token != null) {
			// Sizes are rounded to whole pixels. Subtracting half the size moves the stored centre
			// to the top-left corner, so a centre at x 540 with a width of 990 px puts the left
			// edge at 45.
			width = (int) (context.getResources().getDimension(R.dimen.dp_990) + 0.5f);
			height = (int) (context.getResources().getDimension(R.dimen.dp_700) + 0.5f);
			setXPos(xPos - width / 2);
			setYPos(yPos - height / 2);
			// The views must be bound before fillControls() writes into them and before
			// initPrinter() enables or disables the print button.
			initControls();
			if(data != null)
			{
				this.printTicketData = data;
				fillControls();
			}
			initPrinter();
			super.show(anchor);
			// Back to the screen centre, so a later show centres the popup again.
			setXPos(xPos + (width / 2));
			setYPos(yPos + (height / 2));
		}
	}

	@Override
	public void dismiss() {
		// Clears per-show state so a stale ticket or a closed connection is not reused;
		// dismissRunnable and uIHelper are kept.
		session = null;
		printRunnable = null;
		printTicketData = null;
		if(bluetoothConnect != null)
			bluetoothConnect.disconnect();
		bluetoothConnect = null;
		activity = null;
		if(dialogAlert != null)
			dialogAlert.destroy();
		dialogAlert = null;
		// Removing the listener before super.dismiss() keeps the dismissal listener from calling
		// back into this method.
		setOnDismissListener(null);
		super.dismiss();
	}
}
