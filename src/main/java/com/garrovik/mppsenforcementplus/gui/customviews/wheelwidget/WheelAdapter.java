/*
 * Text data source for a wheel: items by index, count and maximum length.
 */
package com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget;

public abstract interface WheelAdapter
{
  public abstract String getItem(int index);

  public abstract int getItemsCount();

  public abstract int getMaximumLength();
}
