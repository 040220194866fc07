/*
 * Checks that ProgressDialogUtils shows a ProgressDialog at the chosen gravity. Showing again
 * dismisses the previous dialog and shows a new one with the new message, and isActive follows the
 * dialog until dismiss.
 */
package com.synerex.libs.ctrl.utils.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogUtilsTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own set-up activity to own
     * the dialogs.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ProgressDialogUtils progress = new ProgressDialogUtils(activity);

    @Test
    public void shownDialogReplacesTheLastOneAtTheGravityUntilDismissed() {
        progress.setGravity(Gravity.BOTTOM);
        progress.show("Ticket", "Sending...", true, false);
        // ShadowDialog.getLatestDialog gives the most recently shown dialog, so each show is
        // captured right after it runs.
        ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.show("Ticket", "Printing...", true, false);
        ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();

        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals("Printing...", shadowOf(second).getMessage().toString());
        assertEquals(Gravity.BOTTOM, second.getWindow().getAttributes().gravity);
        assertTrue(progress.isActive());

        progress.dismiss();
        assertFalse(second.isShowing());
        assertFalse(progress.isActive());
    }
}
