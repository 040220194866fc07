/*
 * Inflates a layout and sets it as the content view of an AlertDialog.Builder; callers fill the
 * returned ViewGroup, then create and show the dialog from the builder.
 */
package com.synerex.libs.ctrl.utils.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * DialogAlert Builder with layout
 */
public class DialogAlertLayout {

	private ViewGroup dialogView;
	private AlertDialog.Builder builder;


	public DialogAlertLayout(Context context, int layoutId) {
		builder = new AlertDialog.Builder(context);
		LayoutInflater dialogInflater =
				(LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		// The cast requires the layout's root view to be a ViewGroup; with a null parent no
		// container layout params are applied.
		dialogView = (ViewGroup) dialogInflater.inflate(layoutId, null);

		builder.setView(dialogView);
	}

	public ViewGroup getLayout() {
		return dialogView;
	}

	public AlertDialog.Builder getBuilder() {
		return builder;
	}
}
