/*
 * Callback for a wheel value change, given the wheel and two ints.
 */
package com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget;

public interface OnWheelChangedListener 
{
	public abstract void onChanged(WheelView paramWheelView, int paramInt1,
			int paramInt2);
}
