// Stand-in for com.jess.ui.TwoWayGridView (the TwoWayGridView library is not served by any
// registry): a grid that shows its adapter's items, built on android.widget.GridView, so the
// layout's android:numColumns and the inherited setAdapter / item clicks work as in a GridView.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class TwoWayGridView extends GridView {

	public TwoWayGridView(Context context) {
		super(context);
	}

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
