package com.garrovik.mppsenforcementplus.zebra.demo;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows error and information dialogs over an activity.
 */
public class UIHelper {

	private Activity activity;

	public UIHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * May be called from any thread; the dialog is shown on the activity's UI thread.
	 */
	public void showErrorDialogOnGuiThread(final String errorMessage) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				showDialog("Error", errorMessage);
			}
		});
	}

	/**
	 * Must be called on the UI thread.
	 */
	public void showInfoDialog(String infoMessage) {
		showDialog("Info", infoMessage);
	}

	private void showDialog(String title, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}
}
