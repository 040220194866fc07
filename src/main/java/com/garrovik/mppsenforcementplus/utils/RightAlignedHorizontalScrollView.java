package com.garrovik.mppsenforcementplus.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Keeps its content against the right edge: content narrower than the view is moved to the
 * right, and wider content is scrolled to its right end each time its width changes, so the
 * item added last stays in sight.
 */
public class RightAlignedHorizontalScrollView extends HorizontalScrollView
{
	private int lastContentWidth = -1;

	public RightAlignedHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		if (getChildCount() == 0)
		{
			return;
		}
		View content = getChildAt(0);
		int right = getWidth() - getPaddingRight()
				- ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).rightMargin;
		if (content.getRight() < right)
		{
			content.offsetLeftAndRight(right - content.getRight());
		}

		// A scroll by the user is kept until the content's width changes again. scrollTo clamps
		// the position to the right end.
		int contentWidth = content.getWidth();
		if (contentWidth != lastContentWidth)
		{
			lastContentWidth = contentWidth;
			scrollTo(contentWidth, 0);
		}
	}
}
