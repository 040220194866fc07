/*
 * Checks that FragmentUtil.replaceFragment swaps one fragment in the activity's content view for
 * another, leaving only the new one in the fragment manager, bearing the container's id.
 */
package com.synerex.libs.ctrl.utils.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FragmentUtilTest {

	@Test
	public void replacedFragmentTakesTheContainerFromTheOld() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FragmentUtil fragmentUtil = new FragmentUtil(activity);
		Fragment first = new Fragment();
		Fragment second = new Fragment();

		fragmentUtil.replaceFragment(android.R.id.content, first);
		// Fragment transactions commit later on the main looper, so it is idled before the next
		// replace and before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		fragmentUtil.replaceFragment(android.R.id.content, second);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Collections.singletonList(second), activity.getSupportFragmentManager().getFragments());
		assertEquals(android.R.id.content, second.getId());
	}
}
