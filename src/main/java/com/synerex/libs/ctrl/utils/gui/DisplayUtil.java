package com.synerex.libs.ctrl.utils.gui;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayUtil {

	/**
	 * Size of the default display in pixels, as x (width) and y (height).
	 */
	public static Point getSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		windowManager.getDefaultDisplay().getSize(size);
		return size;
	}
}
