/*
 * Enables or disables a view and skips null views; the alpha is applied only when it is above
 * zero.
 */
package com.garrovik.mppsenforcementplus.utils.gui;

import android.view.View;

public class UIUtil {

	public static void setEnabledView(View view, boolean isEnabled, float alpha){
		if(view != null){
			view.setEnabled(isEnabled);
			if(alpha > 0) view.setAlpha(alpha);
		}
	}
}
