/*
 * Checks that ActivityResultController passes onActivityResult to each listener still registered,
 * skips a removed one, and passes nothing after destroy. The listeners write their name, both
 * codes and the intent action into a shared list.
 */
package com.synerex.libs.ctrl.utils.gui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultControllerTest {

	private final ActivityResultController controller = new ActivityResultController();
	private final List<String> heard = new ArrayList<>();

	private ActivityResultController.OnActivityResultListener listener(final String name) {
		// Each entry is the name, request code, result code and intent action; RESULT_OK is -1,
		// which gives "7 -1".
		return (requestCode, resultCode, data) -> heard.add(name + " " + requestCode + " " + resultCode + " " + data.getAction());
	}

	@Test
	public void resultReachesEveryListenerStillAddedUntilDestroyed() {
		ActivityResultController.OnActivityResultListener gone = listener("gone");
		controller.addResultListener(listener("map"));
		controller.addResultListener(listener("list"));
		controller.addResultListener(gone);
		controller.removeResultListener(gone);

		controller.onActivityResult(7, Activity.RESULT_OK, new Intent("photo"));

		// Compared as a set because the test does not check the order of listeners; size 2 shows
		// each listener heard the result once and the removed one not at all.
		assertEquals(new HashSet<>(Arrays.asList("map 7 -1 photo", "list 7 -1 photo")), new HashSet<>(heard));
		assertEquals(2, heard.size());

		controller.destroy();
		controller.onActivityResult(7, Activity.RESULT_OK, new Intent("photo"));
		// Still two entries, so no listener was called after destroy.
		assertEquals(2, heard.size());
	}
}
