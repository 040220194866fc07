/*
 * Checks that DialogAlertLayout inflates the given layout and that a dialog built from its builder
 * shows that same view, looking up text1 of the platform's two-line list item in both.
 */
package com.synerex.libs.ctrl.utils.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogAlertLayoutTest {

	@Test
	public void dialogFromTheBuilderShowsTheInflatedLayout() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogAlertLayout dialogAlertLayout = new DialogAlertLayout(activity, android.R.layout.simple_list_item_2);

		AlertDialog dialog = dialogAlertLayout.getBuilder().create();
		dialog.show();

		View text = dialogAlertLayout.getLayout().findViewById(android.R.id.text1);
		assertNotNull(text);
		// assertSame rather than equality: the dialog shows the very view that getLayout returns,
		// not a second inflation.
		assertSame(text, dialog.findViewById(android.R.id.text1));
	}
}
