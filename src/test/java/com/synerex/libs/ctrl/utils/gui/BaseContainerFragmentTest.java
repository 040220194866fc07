/*
 * Checks BaseContainerFragment's child navigation: replaceFragment puts a child into a given
 * container view, and popFragment goes back only over replacements added to the back stack. A
 * small subclass supplies a FrameLayout with a generated id as that container.
 */
package com.synerex.libs.ctrl.utils.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BaseContainerFragmentTest {

	/**
	 * generateViewId returns an id suitable for setId that does not clash with ids generated for
	 * resources, such as android.R.id.content.
	 */
	private static final int CHILD_CONTAINER = View.generateViewId();

	public static class Container extends BaseContainerFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
			FrameLayout view = new FrameLayout(inflater.getContext());
			view.setId(CHILD_CONTAINER);
			return view;
		}
	}

	@Test
	public void replacedChildIsInTheContainerAtOnceAndPopReturnsToTheOneBeforeTheStackedReplace() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Container container = new Container();
		// commitNow attaches the container and creates its view at once, so the child container
		// exists before replaceFragment is called.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, container).commitNow();
		Fragment first = new Fragment();
		Fragment second = new Fragment();

		container.replaceFragment(CHILD_CONTAINER, first, false);
		// The child is present right after the call with no pending transactions run by hand,
		// which shows the replacement is applied at once.
		assertEquals(Collections.singletonList(first), container.getChildFragmentManager().getFragments());
		assertEquals(CHILD_CONTAINER, first.getId());
		// The first replace did not go on the back stack, so there is nothing to pop.
		assertFalse(container.popFragment());

		container.replaceFragment(CHILD_CONTAINER, second, true);
		assertEquals(Collections.singletonList(second), container.getChildFragmentManager().getFragments());
		// True because the second replace went on the back stack. The pop is applied only after
		// executePendingTransactions, and then first is back.
		assertTrue(container.popFragment());
		container.getChildFragmentManager().executePendingTransactions();
		assertEquals(Collections.singletonList(first), container.getChildFragmentManager().getFragments());
	}
}
