/*
 * Checks CircularPagerAdapter with five pages, where each edge page stands for an inner page.
 * Selecting an edge page makes the pager jump to that inner page, and the delegate hears each
 * selection, including the jump.
 */
package com.synerex.libs.ctrl.utils.gui;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CircularPagerAdapterTest {

	@Test
	public void edgePagesJumpToTheirTwinsAndTheDelegateHearsEverySelection() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewPager pager = new ViewPager(activity);
		List<Fragment> pages = Arrays.asList(new Fragment(), new Fragment(), new Fragment(), new Fragment(), new Fragment());
		CircularPagerAdapter adapter = new CircularPagerAdapter(activity.getSupportFragmentManager(), pager, pages);
		List<Integer> selected = new ArrayList<>();
		adapter.setDelegate(selected::add);
		pager.setAdapter(adapter);

		// Position 4 stands for position 1, and position 0 for position 3, so each jump leaves the
		// pager on an inner page.
		pager.setCurrentItem(4);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(3, pager.getCurrentItem());

		// For each move the delegate hears the jump target before the requested edge position: 1
		// then 4, and 3 then 0.
		assertEquals(Arrays.asList(1, 4, 3, 0), selected);
	}
}
