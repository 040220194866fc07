/*
 * Keeps at most one progress dialog open: show dismisses the previous one before opening another,
 * placed by the gravity last given to setGravity, and isActive mirrors whether show ran after the
 * last dismiss.
 */
package com.garrovik.mppsenforcementplus.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;

public class ProgressDialogUtils {
	private Context context;
	private ProgressDialog progressDialog;
	private int gravity;
	
	private boolean isActive;
	
	public boolean isActive () {
		return isActive;
	}
	
	public ProgressDialogUtils (Context context) {
		this.context = context;
		gravity = Gravity.CENTER;
	}
	
	public void show (CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		dismiss();
		this.progressDialog = ProgressDialog.show(context, title, message, indeterminate, cancelable);
		this.progressDialog.getWindow().setGravity(gravity);
		
		isActive = true;
	}
	
	/**
	 * Applies only to dialogs opened by later show calls.
	 */
	public void setGravity (int gravity) {
		this.gravity = gravity;
	}
	
	public void dismiss () {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
		
		isActive = false;
	}
}
