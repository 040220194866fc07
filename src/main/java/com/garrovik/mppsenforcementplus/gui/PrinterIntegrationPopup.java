/*
 * Lets the user pick a Zebra Bluetooth printer from a discovery list or type its MAC address, then
 * saves that address through BluetoothConnectivity. show() closes the activity's bookmarks, then
 * sizes and centres the window and builds the controls, which starts discovery on a background
 * thread. Discovery callbacks add entries to the list behind the adapter on the UI thread and
 * report the final count. dismiss() clears the list, adapter, handler and activity, so later
 * callbacks return early.
 */
package com.garrovik.mppsenforcementplus.gui;

import android.content.res.Resources;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.zebra.demo.BluetoothConnectivity;
import com.garrovik.mppsenforcementplus.zebra.demo.UIHelper;
import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.discovery.BluetoothDiscoverer;
import com.zebra.android.discovery.DiscoveredPrinter;
import com.zebra.android.discovery.DiscoveredPrinterBluetooth;
import com.zebra.android.discovery.DiscoveryHandler;

import java.util.ArrayList;

public class PrinterIntegrationPopup extends PopupWindows
{
	private static final int WIDTH = R.dimen.dp_900;
	private static final int HEIDHT = R.dimen.dp_600;
	private MainActivity activity;

	/**
	 * Entries read "address (friendly name)". The list is the adapter's backing store, so it must
	 * exist before setupListAdapter() runs.
	 */
	private ArrayList<String> discoveredPrinters = null;
	private ArrayAdapter<String> mArrayAdapter;
	private EditText macAddressView;
	private TextView noPrintersTxtv;

	private Button saveMacButton;

	private DiscoveryHandler		btDiscoveryHandler		= null;
	private UIHelper		helper;
	private Button cancelBtn;

	public PrinterIntegrationPopup(MainActivity activity)
	{
		super(activity);
		setContentView(R.layout.printer_discovery_results);
		this.activity = activity;

		final Display display = windowManager.getDefaultDisplay();

		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// Screen center; shifted by half the popup size when shown
		xPos = (screenWidth / 2);
		yPos = (screenHeight / 2);
		helper = new UIHelper(this.activity);
	}

	@Override
	protected void show(View anchor)
	{

		// With a null anchor, the sizing and control setup are skipped, but the base show() is
		// still called.
		if(anchor != null) {
			if(activity != null)
				activity.closeAllBookmarks();
			Resources r = context.getResources();
			width = (int) (r.getDimension(WIDTH) + 0.5f);
			height = (int) (r.getDimension(HEIDHT) + 0.5f);
			// With the centre at x 540 and a rounded width of 800 px, the left edge is set to 140.
			setXPos(xPos - width / 2);
			setYPos(yPos - height / 2);
			initControls();
		}
		super.show(anchor);
	}

	private void initControls() {
		// Routes any close to the dismiss() override so that the list, adapter and activity are
		// always released.
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				dismiss();
			}
		});
		macAddressView = (EditText) rootView.findViewById(R.id.macInput);
		// Prefills the field with the saved address, so pressing Save without changes keeps it.
		macAddressView.setText(BluetoothConnectivity.getBluetoothAddress(activity));
		deviceList = (ListView) rootView.findViewById(android.R.id.list);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Clicking on any item in the list sets the MAC ID for the connectivity.
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long index) {
				// For the entry "00:11:22:33:44:55 (Printer)" the field receives
				// "00:11:22:33:44:55"; it is stored only when Save is pressed.
				macAddressView.setText(discoveredPrinters.get(position).substring(0, 17)); // MAC address is the first 17 chars
				helper.showInfoDialog("Click \"Save\" button to save printer address.");
			}
		});
		saveMacButton = (Button) rootView.findViewById(R.id.saveMacButton);
		saveMacButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves whatever the field holds, typed or picked, then closes the popup.
				saveMacAddress();
				dismiss();
			}
		});
		cancelBtn = (Button) rootView.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		noPrintersTxtv = (TextView) rootView.findViewById(R.id.no_printers_txtv);
		// The handler, the list and the adapter must all exist before searchForDevices() starts,
		// since the callbacks use all three.
		btDiscoveryHandler = discoveryHendler();

		// The progress indicator is turned off again in discoveryFinished().
		activity.setProgressBarIndeterminateVisibility(true);
		discoveredPrinters = new ArrayList<String>();
		setupListAdapter();
		searchForDevices();
	}

	private ListView deviceList;

	private DiscoveryHandler discoveryHendler(){
		return new DiscoveryHandler() {

			public void foundPrinter(final DiscoveredPrinter printer) {
				// The list backs the adapter, so it is changed only on the UI thread. Discovery
				// may outlive the popup: after dismiss() the activity and the list are null.
				final MainActivity host = activity;
				if (host == null) return;
				host.runOnUiThread(new Runnable() {

					public void run() {
						if (discoveredPrinters == null) return;
						DiscoveredPrinterBluetooth bluetoothPrinter = (DiscoveredPrinterBluetooth)printer;
						discoveredPrinters.add(bluetoothPrinter.address + " (" + bluetoothPrinter.friendlyName + ")");
						mArrayAdapter.notifyDataSetChanged();
					}
				});
			}

			public void discoveryFinished() {
				final MainActivity host = activity;
				if (host == null) return;
				host.runOnUiThread(new Runnable() {

					public void run() {
						// Reports the count; the "no printers" text is hidden only when at least
						// one printer was found.
						if (discoveredPrinters == null) return;
						Toast.makeText(host,
								" Discovered " + discoveredPrinters.size() + " devices", Toast.LENGTH_SHORT)
								.show();

						host.setProgressBarIndeterminateVisibility(false);
						if((discoveredPrinters != null) && (discoveredPrinters.size() > 0))
							noPrintersTxtv.setVisibility(View.GONE);
					}
				});
			}

			public void discoveryError(String message) {
				// Returns silently once the popup has been dismissed.
				if (activity == null) return;
				UIHelper helper = new UIHelper(activity);
				helper.showErrorDialogOnGuiThread(message);
			}
		};
	}

	private void searchForDevices(){
		new Thread(new Runnable() {
			public void run() {
				// Looper.prepare() gives this worker thread a message loop for the discovery call;
				// the finally block quits it whether discovery ends normally or throws.
				Looper.prepare();
				try {
					BluetoothDiscoverer.findPrinters(activity, btDiscoveryHandler);
				} catch (ZebraPrinterConnectionException e) {
					UIHelper helper = new UIHelper(activity);
					helper.showErrorDialogOnGuiThread(e.getMessage());
				}  catch (InterruptedException e) {
					UIHelper helper = new UIHelper(activity);
					helper.showErrorDialogOnGuiThread(e.getMessage());
				} finally {
					Looper.myLooper().quit();
				}
			}
		}).start();
	}

	private void saveMacAddress() {
		// Stores the field's text as entered; no format check happens here.
		BluetoothConnectivity.saveBluetoothAddress(activity, macAddressView.getText().toString());
		helper.showInfoDialog("MAC address has been saved.");
	}

	private void setupListAdapter() {
		// simple_list_item_1 shows each entry's string as a single text row.
		mArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, discoveredPrinters);
		deviceList.setAdapter(mArrayAdapter);
	}

	@Override
	public void dismiss()
	{
		// The listener is removed first so the base dismissal does not call this method again.
		if(popup != null)
			popup.setOnDismissListener(null);
		if(mArrayAdapter != null)
			mArrayAdapter.clear();
		mArrayAdapter = null;
		if(discoveredPrinters != null)
			discoveredPrinters.clear();
		discoveredPrinters = null;
		btDiscoveryHandler = null;
		helper = null;
		// With the activity null, pending discovery callbacks return without touching the cleared
		// list.
		activity = null;
		super.dismiss();
	}
}
