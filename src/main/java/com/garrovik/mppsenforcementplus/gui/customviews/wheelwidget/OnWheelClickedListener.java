/*
 * Callback a wheel invokes with the index of the clicked item.
 */
package com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget;

public abstract interface OnWheelClickedListener
{
  public abstract void onItemClicked(WheelView wheel,
                                     int itemIndex);
}
