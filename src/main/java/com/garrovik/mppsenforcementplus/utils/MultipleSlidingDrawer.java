/*
 * Builds a horizontal strip of bookmark views from a list of ParkingZone objects and slides a
 * panel down from above when a bookmark is clicked or swiped downward, then slides it back up on
 * an upward swipe, a strip scroll or a call to closeSlide. The outer class owns the views and the
 * list; the inner AnimationViewManager runs the open and close animations, and its onAnimationEnd
 * either resets state or opens the panel that openSlide queued behind a close. SwipeViewDetector
 * instances turn touch events into those calls. setBookmarksList must run before
 * openSlide(ParkingZone) can find a view, and an OnSlideListener, if set, fills each panel on open
 * and hears about each close.
 */
package com.garrovik.mppsenforcementplus.utils;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.ParkingZone;

import java.util.HashMap;
import java.util.List;

public class MultipleSlidingDrawer {
	/**
	 * Most characters of a zone number shown on a bookmark; a 20-character number shows only its
	 * first 15.
	 */
	public static final int BOOKMARK_MAX_LENTH = 15;

	private Activity activity;
	private WindowManager windowManager;
	private LinearLayout bookmarksListLayout; // Bookmark list into scrollview
	private List<ParkingZone> bookmarksList;
	private HorizontalScrollViewScrollChanged bookmarksListScroll;
	private LinearLayout slidePanelLayout; // Sliding Panel into linearlayout
	/**
	 * Non-null while a panel is inflated; openSlide uses it to choose between opening at once and
	 * closing first.
	 */
	private ViewGroup currentSlideView;
	private LayoutInflater inflater;
	private TextView bookmarkItemTxtv;
	private int displayWidth;
	private SwipeViewDetector swipeViewDetectorTopToBottom;
	private SwipeViewDetector swipeViewDetectorBottomToTop;
	private View.OnClickListener bookmarkOnClickListener;
	private AnimationViewManager animationViewManager;
	/**
	 * The strip bookmark hidden while its copy is shown in the panel; onAnimationEnd makes it
	 * visible again and restores its listeners.
	 */
	private View lastBookmarkView;
	/**
	 * Maps a ParkingZone id to its strip view so openSlide(ParkingZone) can find it; if two zones
	 * share an id, the later view wins.
	 */
	private HashMap<Integer, View> parkingZoneViewsHash;
	
	private OnSlideListener onSlideListener;

	public static enum ESwipeMode {
		TOP_TO_BOTTOM, BOTTOM_TO_TOP
	}

	public MultipleSlidingDrawer(Activity activity) {
		this.activity = activity;
		this.inflater = this.activity.getLayoutInflater();

		// The activity's layout must already be set, since initControls looks up the strip and
		// panel views by id.
		initControls();
	}

	private void initControls() {
		this.bookmarksListLayout = (LinearLayout) this.activity
				.findViewById(R.id.bookmarks_list);
		this.slidePanelLayout = (LinearLayout) this.activity
				.findViewById(R.id.slide_panel_layout);
		this.bookmarksListScroll = (HorizontalScrollViewScrollChanged) this.activity
				.findViewById(R.id.bookmarks_list_scroll);

		this.swipeViewDetectorTopToBottom = new SwipeViewDetector(
				ESwipeMode.TOP_TO_BOTTOM);
		this.swipeViewDetectorBottomToTop = new SwipeViewDetector(
				ESwipeMode.BOTTOM_TO_TOP);
		this.animationViewManager = new AnimationViewManager();
		// Any horizontal scroll of the strip starts closing an open panel and queues no new one.
		this.bookmarksListScroll
				.setOnScrollChangedListener(new HorizontalScrollViewScrollChanged.OnScrollChangedListener() {

					@Override
					public void onScrollChanged() {
						if (animationViewManager != null)
							animationViewManager.closeSlide(null, false);
					}
				});
		this.windowManager = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);

		// Screen width in pixels, used by onTouchFilter to reject bookmarks that are partly off
		// screen.
		this.displayWidth = this.windowManager.getDefaultDisplay().getWidth();
		// A click opens the panel only when onTouchFilter finds the bookmark fully on screen.
		this.bookmarkOnClickListener = new View.OnClickListener() {
			public void onClick(View currentBookmarkView) {
				if (animationViewManager != null
						&& swipeViewDetectorTopToBottom != null) {
					if (swipeViewDetectorTopToBottom
							.onTouchFilter(currentBookmarkView))
						animationViewManager.openSlide(currentBookmarkView);
				}
			}
		};
	}
	
	public List<ParkingZone> getBookmarksList() {
		return this.bookmarksList;
	}

	public void setBookmarksList(List<ParkingZone> bookmarksList) {
		// The close animation finishes later in onAnimationEnd, which by then reads the new list.
		closeSlide();
		
		// The old list object is emptied in place, not just dropped, unless it is the one given again.
		if (this.bookmarksList != null && this.bookmarksList != bookmarksList) this.bookmarksList.clear();
		this.bookmarksList = bookmarksList;
		this.bookmarksListLayout.removeAllViews();
		if (this.parkingZoneViewsHash != null) this.parkingZoneViewsHash.clear();

		if (bookmarksList != null && !bookmarksList.isEmpty()) {
			if (this.parkingZoneViewsHash == null) this.parkingZoneViewsHash = new HashMap<Integer, View>();
			else this.parkingZoneViewsHash.clear();
			
			for (int bookmarkPos = 0; bookmarkPos < bookmarksList.size(); bookmarkPos++) {
				LinearLayout currentBookmarkView = (LinearLayout) this.inflater
						.inflate(R.layout.bookmark_item_layout,
								this.bookmarksListLayout, false);
				this.bookmarksListLayout.addView(currentBookmarkView);
				// The tag is the bookmark's index in bookmarksList; the panel and the listener
				// callbacks use it to fetch the ParkingZone.
				currentBookmarkView.setTag(bookmarkPos);
				this.bookmarkItemTxtv = (TextView) currentBookmarkView
						.findViewById(R.id.bookmark_item_txtv);
				
				ParkingZone pz = bookmarksList.get(bookmarkPos);
				
				String txt = pz.number;
				
				if (txt.length() > BOOKMARK_MAX_LENTH) txt = txt.substring(0, BOOKMARK_MAX_LENTH);
				
				this.bookmarkItemTxtv.setText(txt);
				// Every strip bookmark gets the downward-swipe detector and the click listener;
				// the panel's copy gets the upward one instead.
				currentBookmarkView
						.setOnTouchListener(this.swipeViewDetectorTopToBottom);
				currentBookmarkView.setOnClickListener(this.bookmarkOnClickListener);

				if (pz != null)
					this.parkingZoneViewsHash.put(pz.id, currentBookmarkView);
			}
		}
	}
	
	public void openSlide (ParkingZone pz) {
		if (this.bookmarksListScroll != null && pz != null && this.parkingZoneViewsHash != null && this.animationViewManager != null) {
			// Returns null when setBookmarksList held no zone with this id, and then nothing
			// opens.
			View view = this.parkingZoneViewsHash.get(pz.id);
			if (view != null) {
				// Scrolls the strip so the bookmark's x sits at the left edge; this can fire the
				// scroll listener, which starts a close, and the openSlide that follows then turns
				// that close into one that reopens for this bookmark.
				this.bookmarksListScroll.setScrollX((int) view.getX());
				this.animationViewManager.openSlide(view);
			}
		}
	}
	
	public void closeSlide () {
		// Passing false means that when the close ends, no new panel opens.
		if (this.animationViewManager != null)
			this.animationViewManager.closeSlide(null, false);
	}
	
	public void setOnSlideListener (OnSlideListener onSlideListener) {
		this.onSlideListener = onSlideListener;
	}
	
	/**
	 * Also empties, in place, the list object that was given to setBookmarksList.
	 */
	public void destroy () {
		closeSlide();
		
		if (this.bookmarksList != null) {
			this.bookmarksList.clear();
			this.bookmarksList = null;
		}
		
		this.windowManager = null;
		this.bookmarksListLayout = null;
		this.bookmarksListScroll = null;
		this.slidePanelLayout = null;
		this.currentSlideView = null;
		this.bookmarkItemTxtv = null;
		this.inflater = null;
		this.swipeViewDetectorTopToBottom = null;
		this.swipeViewDetectorBottomToTop = null;
		this.bookmarkOnClickListener = null;
		this.animationViewManager = null;
		this.lastBookmarkView = null;
		this.onSlideListener = null;
	}

	/**
	 * Runs the panel's open and close animations. It is registered as the animator listener only
	 * by closeSlide, and onAnimationEnd removes it, so onAnimationEnd runs after closes and never
	 * after opens.
	 */
	private class AnimationViewManager implements Animator.AnimatorListener {
		private static final int DURATION = 500;
		private LinearLayout bookmarksLayout; // Bookmark list into slidepanel
												// scrollview
		private LinearLayout currentBookmarkLayout;
		private View currentBookmarkView;
		private Interpolator interpolator;
		private ViewPropertyAnimator viewPropertyAnimator;
		/**
		 * Set by each closeSlide call; when true, onAnimationEnd opens a panel for
		 * currentBookmarkView once the close ends.
		 */
		private boolean needNewOpen;

		public AnimationViewManager() {
			this.interpolator = AnimationUtils.loadInterpolator(activity,
					android.R.anim.accelerate_interpolator);
		}

		public void closeSlide(View bookmarkView, boolean needNewOpen) {
			// needNewOpen is recorded even when no panel is open, in which case no animation
			// starts and onAnimationEnd does not run.
			this.needNewOpen = needNewOpen;

			// On an upward swipe the panel's bookmark copy loses its listeners, so it cannot
			// trigger another close while this one runs.
			if (bookmarkView != null && !needNewOpen) {
				bookmarkView.setOnTouchListener(null);
				bookmarkView.setOnClickListener(null);
			}

			// Slides the panel up by its own height, which moves it fully out of view.
			if (slidePanelLayout != null && currentSlideView != null) { // Close
																		// current
																		// slide
				this.viewPropertyAnimator = slidePanelLayout.animate();
				this.viewPropertyAnimator.setListener(this);
				this.viewPropertyAnimator
						.setInterpolator(this.interpolator)
						.setDuration(DURATION)
						.translationY(
								-slidePanelLayout.getHeight());
			}

		}

		public void openSlide(View currentBookmarkView) {
			// Stored even when a panel is already open, so that onAnimationEnd can open this
			// bookmark after the close.
			this.currentBookmarkView = currentBookmarkView;
			if (currentSlideView == null && currentBookmarkView != null) {
				// The tapped bookmark is hidden and detached while its copy is shown in the panel.
				lastBookmarkView = currentBookmarkView;
				
				lastBookmarkView.setOnTouchListener(null);
				lastBookmarkView.setOnClickListener(null);
				lastBookmarkView.setVisibility(View.INVISIBLE);
				
				openSlideNew();
			} else { // Have active slide(close it an open new after that)
				// A panel is open, so it is closed with needNewOpen true and this bookmark opens
				// from onAnimationEnd.
				closeSlide(slidePanelLayout, true);
			}
		}

		private void openSlideNew() {
			// The panel starts one height above its place and animates down to translationY 0 at
			// the end of this method.
			slidePanelLayout
					.setTranslationY(-slidePanelLayout.getHeight());
			inflater.inflate(R.layout.slide_layout, slidePanelLayout);
			currentSlideView = (ViewGroup) slidePanelLayout
					.findViewById(R.id.slide_layout);

			Integer currentViewPos = null;

			// The listener fills the freshly inflated panel before the bookmark copy is added to
			// it.
			if (this.currentBookmarkView != null && onSlideListener != null && currentSlideView != null) {
				currentViewPos = (Integer) this.currentBookmarkView.getTag();
				if (currentViewPos != null && bookmarksList != null) {
					ParkingZone pz = bookmarksList.get(currentViewPos);
					onSlideListener.onSlideOpen(pz, currentSlideView);
				}
			}
			
			this.bookmarksLayout = (LinearLayout) currentSlideView
					.findViewById(R.id.bookmarks_layout);
			// Adds a copy of the bookmark item to the panel; its touch listener is the
			// upward-swipe detector, so swiping it up closes the panel.
			inflater.inflate(R.layout.bookmark_item_layout,
					bookmarksLayout);

			this.currentBookmarkLayout = (LinearLayout) this.bookmarksLayout
					.findViewById(R.id.bookmark_item_layout);
			this.currentBookmarkLayout
					.setOnTouchListener(swipeViewDetectorBottomToTop);

			if (this.currentBookmarkView != null) {
				int[] locations = new int[2];
				// The copy is shifted to the original's window x, so a bookmark at x = 300 gets a
				// copy translated by 300 pixels.
				this.currentBookmarkView.getLocationInWindow(locations);
				this.currentBookmarkLayout
						.setTranslationX(locations[0]);

				if (currentViewPos != null && bookmarksList != null && !bookmarksList.isEmpty()) {
					TextView txtv = (TextView) this.bookmarksLayout
							.findViewById(R.id.bookmark_item_txtv);
					String txt = bookmarksList.get(currentViewPos).number;
					if (txt.length() > BOOKMARK_MAX_LENTH) txt = txt.substring(0, BOOKMARK_MAX_LENTH);
					txtv.setText(txt);
				}

			}

			// No listener is set here, so the end of an open animation does not go through
			// onAnimationEnd.
			this.viewPropertyAnimator = slidePanelLayout.animate();
			this.viewPropertyAnimator.setInterpolator(this.interpolator)
					.setDuration(DURATION).translationY(0);
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// Reports the zone whose panel just closed, found through the hidden bookmark's tag.
			if (onSlideListener != null && lastBookmarkView != null) {
				Integer currentViewPos = (Integer) lastBookmarkView.getTag();
				// The list may have been replaced since the panel opened; a tag of 5 with a new
				// 3-item list skips the callback.
				if (currentViewPos != null && bookmarksList != null && bookmarksList.size() > currentViewPos) {
					ParkingZone pz = bookmarksList.get(currentViewPos);
					onSlideListener.onSlideClose(pz);
				}
			}
			
			// Removed before openSlideNew below, so the next open animation does not call back
			// here.
			if (this.viewPropertyAnimator != null)
				this.viewPropertyAnimator.setListener(null);
			
			if (lastBookmarkView != null) {
				lastBookmarkView.setVisibility(View.VISIBLE);
				lastBookmarkView.setOnTouchListener(swipeViewDetectorTopToBottom);
				lastBookmarkView.setOnClickListener(bookmarkOnClickListener);
			}
			
			if (currentSlideView != null)
				currentSlideView.removeAllViews();
			
			if (slidePanelLayout != null)
				slidePanelLayout.removeAllViews();

			// A close queued by openSlide: the queued bookmark is hidden and its panel opened
			// right away.
			if (this.needNewOpen && this.currentBookmarkView != null) { // Open
																		// new
																		// slide
				lastBookmarkView = this.currentBookmarkView;
				
				lastBookmarkView.setVisibility(View.INVISIBLE);
				lastBookmarkView.setOnTouchListener(null);
				lastBookmarkView.setOnClickListener(null);
				
				openSlideNew();
			} else {
				// No panel remains, so the next openSlide opens at once instead of closing first.
				currentSlideView = null;
			}
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}
		
		

	}

	/**
	 * Turns a vertical swipe on a fully visible view into an open or a close, depending on the
	 * mode it was built with.
	 */
	private class SwipeViewDetector implements View.OnTouchListener {
		private ESwipeMode eSwipeMode;
		private float downY, upY;
		private Resources res = activity.getApplicationContext().getResources();
		/**
		 * Dimension resources are read in pixels, so both distances scale with screen density.
		 */
		private final int MIN_DISTANCE = (int) res.getDimension(R.dimen.dp_40);
		private final int STOCK_DISTANCE = (int) res.getDimension(R.dimen.dp_5);

		public SwipeViewDetector(ESwipeMode eSwipeMode) {
			this.eSwipeMode = eSwipeMode;
		}

		public void onTopToBottomSwipe(View currentView) {
			if (animationViewManager != null)
				animationViewManager.openSlide(currentView);
		}

		public void onBottomToTopSwipe(View currentView) {
			if (animationViewManager != null)
				animationViewManager.closeSlide(currentView, false);
		}

		/**
		 * True only when the view lies within the screen, give or take STOCK_DISTANCE. With a
		 * 1080-pixel screen, a 10-pixel tolerance and a 200-pixel view, x must be above -10 and
		 * below 890.
		 */
		public boolean onTouchFilter(View currentView) {
			int currentBookMarkViewXLocale;

			int viewWidth = currentView.getWidth();
			int[] locations = new int[2];
			currentView.getLocationInWindow(locations);
			currentBookMarkViewXLocale = locations[0];

			return currentBookMarkViewXLocale + STOCK_DISTANCE > 0
					&& currentBookMarkViewXLocale + viewWidth - STOCK_DISTANCE < displayWidth;
		}

		@Override
		public boolean onTouch(View currentView, MotionEvent event) {
			if (onTouchFilter(currentView)) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					downY = event.getY();
					break;
				}
				case MotionEvent.ACTION_UP: {
					upY = event.getY();
					// Positive when the finger moved up. A touch down at y = 200 and up at y = 350
					// gives -150, a downward swipe once it exceeds MIN_DISTANCE.
					float deltaY = downY - upY;
					// vertical swipe long enough
					if (Math.abs(deltaY) > MIN_DISTANCE) {
						if (this.eSwipeMode == ESwipeMode.TOP_TO_BOTTOM) {
							if (deltaY < 0) {
								onTopToBottomSwipe(currentView);
								return false;
							}
						} else if (this.eSwipeMode == ESwipeMode.BOTTOM_TO_TOP) {
							if (deltaY > 0) {
								onBottomToTopSwipe(currentView);
							}
						}

					}
				}
				}
			}
			// The event is never consumed, so the view's own touch handling, including its click
			// listener, still runs.
			return false;
		}
	}

	/**
	 * onSlideOpen gets the inflated panel to fill for the zone; onSlideClose is called after the
	 * close animation ends.
	 */
	public static interface OnSlideListener {
		public void onSlideOpen (ParkingZone pz, View parentView);
		public void onSlideClose (ParkingZone pz);
	}
}
