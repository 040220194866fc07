/*
 * Pair of callbacks marking when a wheel's scrolling starts and finishes.
 */
package com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget;

public abstract interface OnWheelScrollListener
{
  public abstract void onScrollingStarted(WheelView wheel);

  public abstract void onScrollingFinished(WheelView wheel);
}
