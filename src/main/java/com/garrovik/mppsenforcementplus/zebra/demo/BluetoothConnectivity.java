/*
 * Opens a Bluetooth link to a Zebra printer, uses the Zebra SDK to check that the printer answers
 * in a known control language and is ready, then sends raw text or a bitmap over that same link.
 * connect stores the connection and the printer in fields that printText, printPhotoFromExternal
 * and disconnect then use, so connect has to have succeeded before printing. The printer's
 * Bluetooth address is kept in private shared preferences between runs.
 */
package com.garrovik.mppsenforcementplus.zebra.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.zebra.android.comm.BluetoothPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.printer.PrinterStatus;
import com.zebra.android.printer.ZebraPrinter;
import com.zebra.android.printer.ZebraPrinterFactory;
import com.zebra.android.printer.ZebraPrinterLanguageUnknownException;

public class BluetoothConnectivity {

	/**
	 * Set by connect once the printer language is detected. It stays set when the printer answers
	 * but is paused, has its head open or is out of paper. It is cleared when the language cannot
	 * be read or the state is unrecognized.
	 */
	private ZebraPrinter printer;

	private static final String BLUETHOOTH_ADDTESS_KEY = "zebra_bluetooth_address_key";
	private static final String PREFS_PRINTER_MAC = "OurSavedAddress";
	public static final String TAG = "MPay2ParkEnforcement";

	private ZebraPrinterConnection zebraPrinterConnection;

	/**
	 * Returns null when the printer is ready to print, the reason printing cannot proceed when the
	 * printer answers but is not ready or not recognized, and an empty string when the link did
	 * not open.
	 */
	public String connect(String theBluetoothAddress) {
		// Default reason, returned unchanged when the printer state matches none of the known
		// faults or when the language or status lookup throws.
		String errorMessage = "Cannot Print. Might be wrong device.";

		Log.d(TAG, "Printer Connecting...");

		zebraPrinterConnection = null;
		// A new connection object is made on each call and replaces the field, so disconnect and
		// the print methods act on this address.
		zebraPrinterConnection = new BluetoothPrinterConnection(
				theBluetoothAddress);

		try {
			zebraPrinterConnection.open();
			Log.d(TAG, "Connected");
		} catch (ZebraPrinterConnectionException e) {
			Log.e(TAG, "Comm Error: " + e);
			disconnect(); // closes the connection that failed to open
		}

		printer = null;

		// If open threw, this is false and the method falls through to return the empty string.
		if (zebraPrinterConnection.isConnected()) {

			try {
				printer = ZebraPrinterFactory
						.getInstance(zebraPrinterConnection);
				Log.d(TAG, "Determining Printer Language ");
				Log.d(TAG, "Printer Language: "
						+ printer.getPrinterControlLanguage());

				PrinterStatus printerStatus = printer.getCurrentStatus();

				if (printerStatus.isReadyToPrint) {
					Log.e(TAG, "Ready To Print");
					return null;

				} else {

					// Faults are checked in this order, so a printer that is both paused and out
					// of paper reports paused.
					if (printerStatus.isPaused) {
						errorMessage = "Cannot Print because the printer is paused.";
						Log.e(TAG, errorMessage);
					} else if (printerStatus.isHeadOpen) {
						errorMessage = "Cannot Print because the printer head is open.";
						Log.e(TAG, errorMessage);
					} else if (printerStatus.isPaperOut) {
						errorMessage = "Cannot Print because the paper is out.";
						Log.e(TAG, errorMessage);
					} else {
						// Unknown state: most likely not a supported printer
						Log.e(TAG, errorMessage);
						printer = null;
						disconnect();
					}

					return errorMessage;
				}

			} catch (ZebraPrinterConnectionException e) {
				Log.e(TAG, "Unknown Printer Language: " + e);
				printer = null;
				disconnect();
				return errorMessage;

			} catch (ZebraPrinterLanguageUnknownException e) {
				Log.e(TAG, "Unknown Printer Language: " + e);
				printer = null;
				disconnect();
				return errorMessage;
			}
		}

		// Reached only when the link did not open, and distinct from null, which means ready.
		return "";

	}

	public void disconnect() {
		try {
			Log.d(TAG, "Disconnecting...");
			if (zebraPrinterConnection != null) {
				zebraPrinterConnection.close();
			}
			Log.d(TAG, "Not Connected.");
		} catch (ZebraPrinterConnectionException e) {
			Log.e(TAG, "COMM error.", e);
		}

	}

	// Printing methods
	public void printPhotoFromExternal(final Bitmap bitmap, final int x,
			final int y, final int width, final int height) throws Exception {

		// Writes CPCL utility commands on the raw connection ahead of the image, so they reach the
		// printer before the graphic.
		String cpclConfigLabel = "! U1 JOURNAL\r\n" + "! U1 SETFF 50 2\r\n";
		byte[] configLabel = null;
		configLabel = cpclConfigLabel.getBytes();

		zebraPrinterConnection.write(configLabel);

		printer.getGraphicsUtil().printImage(bitmap, x, y, width, height, false);

	}

	public void printText(String printText) throws Exception {

		byte[] configLabel = null;

		// Null or empty text sends nothing. Otherwise the string's bytes in the platform default
		// charset are written unchanged.
		if (printText != null && printText.length() > 0) {
			configLabel = printText.getBytes();
			zebraPrinterConnection.write(configLabel);
		}
	}

	public static String getBluetoothAddress(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_PRINTER_MAC, Context.MODE_PRIVATE);
		// Returns an empty string when no address has been saved.
		return settings.getString(BLUETHOOTH_ADDTESS_KEY, "");
	}

	public static void saveBluetoothAddress(Context context, String printerMac) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_PRINTER_MAC, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(BLUETHOOTH_ADDTESS_KEY, printerMac);
		// commit writes synchronously, so a following getBluetoothAddress sees the new value.
		editor.commit();
	}

}
