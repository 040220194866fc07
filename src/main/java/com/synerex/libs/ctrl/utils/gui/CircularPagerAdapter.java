/*
 * Feeds a fixed list of fragments to a ViewPager and keeps scrolling going by jumping, without
 * animation, from an edge page to an inner one whenever an edge page is selected. The constructor
 * attaches the page listener, getCount and getItem serve the list, an optional Delegate is told of
 * each selection, and destroy drops every reference so the count falls to zero afterwards.
 */
package com.synerex.libs.ctrl.utils.gui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Class in charge of provide infinite scroll effect to {@link ViewPager}
 */
public class CircularPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragmentList;
	private ViewPager viewPager;
	private Delegate delegate;

	public CircularPagerAdapter(FragmentManager fm, ViewPager viewPager,
			List<Fragment> fragmentList) {
		super(fm);

		// With a null pager or a null or empty list nothing is stored and no listener is attached,
		// so getCount returns 0.
		if (viewPager != null && fragmentList != null
				&& !fragmentList.isEmpty()) {

			this.fragmentList = fragmentList;
			this.viewPager = viewPager;

			this.viewPager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrolled(int position,
								float positionOffset, int positionOffsetPixels) {
						}

						@Override
						public void onPageSelected(int position) {
							int total = getCount();
							// With five pages, selecting 0 jumps to 3 and selecting 4 jumps to 1,
							// so the first and last pages are only passed through.
							if (position == 0) {
								CircularPagerAdapter.this.viewPager
										.setCurrentItem(total - 2, false);
							} else if (position == total - 1) {
								CircularPagerAdapter.this.viewPager
										.setCurrentItem(1, false);
							}

							if (CircularPagerAdapter.this.delegate != null) {
								CircularPagerAdapter.this.delegate
										.onPageSelected(position);
							}
						}

						@Override
						public void onPageScrollStateChanged(int state) {
						}
					});
		}
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;

		if (null == fragmentList) {
			fragment = new Fragment();
		} else {
			fragment = fragmentList.get(position);
		}

		return fragment;
	}

	@Override
	public int getCount() {
		if (null != fragmentList) {
			return fragmentList.size();
		} else {
			return 0;
		}
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Clear parent references for avoid leaks
	 */
	public void destroy() {
		delegate = null;
		viewPager = null;
		fragmentList = null;
	}

	public interface Delegate {
		public void onPageSelected(int position);
	}
}
