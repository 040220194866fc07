/*
 * Horizontal scroll view that passes scroll changes to one optional listener, throttled by uptime
 * to at most one callback per second.
 */
package com.garrovik.mppsenforcementplus.utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewScrollChanged extends HorizontalScrollView
{
	public interface OnScrollChangedListener 
	{
		void onScrollChanged();
	};
	
	private static final int DURATION = 1000;
	
	private OnScrollChangedListener onScrollChangedListener;
	/**
	 * Uptime in milliseconds of the last callback. It starts at 0, so the first scroll fires as
	 * soon as uptime is past one second.
	 */
	private long lastOnScrollChanged;
	
	public HorizontalScrollViewScrollChanged(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);

		if (onScrollChangedListener != null)
		{
			long now = SystemClock.uptimeMillis();
			
			// Events inside the window are dropped, not delayed. With the last callback at 5000
			// ms, a scroll at 5800 is ignored and one at 6001 fires, so the final scroll position
			// may never trigger a callback.
			if(now - lastOnScrollChanged > DURATION)
			{
				onScrollChangedListener.onScrollChanged();
				
				lastOnScrollChanged = now;
			}
		}
	}

	public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener)
	{
		this.onScrollChangedListener = onScrollChangedListener;
	}
}
