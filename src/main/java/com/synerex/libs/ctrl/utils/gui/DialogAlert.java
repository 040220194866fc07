package com.synerex.libs.ctrl.utils.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * DialogAlert creator
 */
public class DialogAlert {

	private Activity context;
	private AlertDialog.Builder builder;
	private AlertDialog alert;
	/**
	 * Default button labels, used unless changed before create is called.
	 */
	private String positiveText = "Ok";
	private String negativeText = "No";

	private Delegate delegate;

	public DialogAlert(Activity context) {
		this.context = context;
	}

	/**
	 * Set Positive text
	 *
	 * @param positive text of the positive button
	 */
	public void setPositiveText(String positive) {
		positiveText = positive;
	}

	/**
	 * Set Negative text
	 *
	 * @param negative text of the negative button
	 */
	public void setNegativeText(String negative) {
		negativeText = negative;
	}

	/**
	 * Create and show the Dialog
	 *
	 * @param msgString message of the dialog
	 * @param title title of the dialog
	 * @param cancelable whether the dialog can be cancelled
	 * @param showNegative whether the negative button is shown
	 * @return true if the dialog was shown
	 */
	public boolean create(String msgString, String title, boolean cancelable, boolean showNegative) {

		boolean isSuccess = false;
		// No dialog is shown for a null or finishing activity, and false is returned.
		if (this.context != null && !this.context.isFinishing()) {
			builder = new AlertDialog.Builder(context);

			//Set the message and title of the Alert
			builder.setMessage(msgString)
					.setTitle(title)
					//Set whether it can be cancelled or not
					.setCancelable(cancelable);

			//Set the positive button
			builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The delegate is read at click time, so one set after create still receives
					// the answer.
					if (delegate != null) {
						delegate.onAnswer(Answer.YES);
					}

					// When the dialog is cancelable, closing it with back or an outside touch
					// calls no delegate answer.
					dialog.cancel();
				}
			});

			//Set the negative button if this is allowed
			if (showNegative) {
				builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (delegate != null) {
							delegate.onAnswer(Answer.NO);
						}
						//Cancel the dialog
						dialog.cancel();
					}

				});
			}

			//Create the Alert dialog
			alert = builder.create();

			//Show the Alert Dialog box
			alert.show();

			isSuccess = true;
		}

		return isSuccess;
	}

	/**
	 * Shows the dialog with an empty title.
	 */
	public boolean create(String msgString, boolean cancelable, boolean showNegative) {
		return create(msgString, "", cancelable, showNegative);
	}


	/**
	 * Set the delegate to the current instance of Dialog Alert
	 * @param delegate the answer callback
	 */
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public interface Delegate {
		void onAnswer(Answer answer);
	}

    public enum Answer {
        YES,
        NO
    }

}
