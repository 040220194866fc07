/*
 * Tests DialogAlert on a Robolectric activity. create shows an AlertDialog with the given message
 * and title; with the flags true, false the negative button is hidden; a click reports YES or NO
 * to the delegate and closes the dialog. A finishing activity gets no dialog, and create returns
 * false.
 */
package com.synerex.libs.ctrl.utils.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogAlertTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity, DialogAlert
	 * and answer list.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final DialogAlert dialogAlert = new DialogAlert(activity);
	private final List<DialogAlert.Answer> answers = new ArrayList<>();

	/**
	 * Clicks a button on the latest dialog, then idles the main looper so that work posted there
	 * runs before the checks.
	 */
	private AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void shownDialogAnswersYesAndCloses() {
		dialogAlert.setDelegate(answers::add);

		assertTrue(dialogAlert.create("Clear the space?", "Space 12", true, false));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear the space?", shadowOf(dialog).getMessage().toString());
		assertEquals("Space 12", shadowOf(dialog).getTitle().toString());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		assertFalse(click(AlertDialog.BUTTON_POSITIVE).isShowing());
		assertEquals(Collections.singletonList(DialogAlert.Answer.YES), answers);
	}

	@Test
	public void negativeButtonAnswersNo() {
		dialogAlert.setDelegate(answers::add);
		dialogAlert.setNegativeText("Cancel");

		// This overload takes no title; the text set just before it labels the negative button.
		assertTrue(dialogAlert.create("Clear the space?", false, true));
		assertEquals("Cancel", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		assertFalse(click(AlertDialog.BUTTON_NEGATIVE).isShowing());
		assertEquals(Collections.singletonList(DialogAlert.Answer.NO), answers);
	}

	@Test
	public void finishingActivityGetsNoDialog() {
		activity.finish();

		// After finish, create returns false and no dialog was made at all.
		assertFalse(dialogAlert.create("Clear the space?", true, true));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
