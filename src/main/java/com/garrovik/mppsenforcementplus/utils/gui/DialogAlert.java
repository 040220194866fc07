/*
 * Builds and shows a yes/no alert dialog and reports the tapped button to a Delegate as an Answer.
 * Button texts must be set before create, because create reads them when it builds the buttons.
 * The delegate is read at click time, so it can be set before or after create. destroy drops all
 * references and dismisses the last shown dialog.
 */
package com.garrovik.mppsenforcementplus.utils.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogAlert {

	public interface Delegate{
		void onAnswer(Answer answer);
	}

	public enum Answer{
		YES,
		NO;
	}

	private Context context;
	private String positiveText = "Yes";
	private String negativeText = "No";
	private AlertDialog.Builder builder;
	private AlertDialog alert;
	private Delegate delegate;


	public DialogAlert(Context context ) {
		this.context = context;
	}
	public void setPositiveText(String positiveText) {
		this.positiveText = positiveText;
	}
	public void setNegativeText(String negativeText) {
		this.negativeText = negativeText;
	}

	/**
	 * Each call builds and shows a new dialog and keeps only the latest one in alert. With
	 * isNegativeVisible false only the positive button exists. When the dialog is cancelable,
	 * dismissing it with back press reports no Answer.
	 */
	public void create(String text, boolean isCancelable, boolean isNegativeVisible){
		builder = new AlertDialog.Builder(context);
		builder.setMessage(text)
		.setCancelable(isCancelable);
		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(delegate != null) delegate.onAnswer(Answer.YES);
				dialog.cancel();
			}
		});

		if(isNegativeVisible){
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(delegate != null) delegate.onAnswer(Answer.NO);
					dialog.cancel();
				}
			});
		}
		alert = builder.create();
		alert.show();
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	public void destroy(){
		context = null;
		delegate = null;
		builder = null;
		if(alert != null)
			alert.dismiss();
		alert = null;
	}
}
