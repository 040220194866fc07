package com.synerex.libs.ctrl.utils.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;

/**
 * Utility class used to create ProgressDialog
 */
public class ProgressDialogUtils {

    private Context context;
    private ProgressDialog progressDialog;
    private boolean isActive;
    private int gravity;

    public boolean isActive() {
        return isActive;
    }

    public ProgressDialogUtils(Context context) {
        this.context = context;

        this.gravity = Gravity.CENTER;
    }

    /**
     * Create and show a ProgressDialog
     *
     * @param title title of the dialog
     * @param progressMessage message of the dialog
     * @param indeterminate whether the progress is indeterminate
     * @param cancelable whether the dialog can be cancelled
     */
    public void show(CharSequence title, CharSequence progressMessage,
                     boolean indeterminate, boolean cancelable) {
        // Dismisses any previous dialog first, so only one is shown at a time.
        dismiss();
        progressDialog = ProgressDialog.show(context, title, progressMessage,
                indeterminate, cancelable);
        // Gravity is applied only when the dialog is shown. Calling setGravity afterwards affects
        // the next show.
        progressDialog.getWindow().setGravity(gravity);
        isActive = true;
    }

        /**
         * Set the gravity for the ProgressDialog
         *
         * @param gravity like what you can find
         *                {@link android.view.Gravity#CENTER},
         *                {@link android.view.Gravity#BOTTOM}
         */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Dismiss the ProgressDialog, only if the current ProgressDialog is not null
     */
    public void dismiss() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // isActive follows only show and dismiss calls. A user cancelling the dialog does not
        // clear it.
        isActive = false;
    }
}
