/*
 * Dialog builder whose content view is inflated from a layout resource id; the resource's root
 * must be a LinearLayout, or the cast throws. getLayout exposes that view so callers can fill it
 * before create.
 */
package com.garrovik.mppsenforcementplus.utils.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class DialogAlertLayout extends AlertDialog.Builder {

	private LinearLayout dialogLayout;


	public DialogAlertLayout(Context context, int id) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogLayout = (LinearLayout) inflater.inflate(id, null);
		setView(dialogLayout);
	}
	
	public LinearLayout getLayout(){
		return dialogLayout;
	}
}
