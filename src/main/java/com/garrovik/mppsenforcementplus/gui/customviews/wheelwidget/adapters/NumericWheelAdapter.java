/*
 * Turns each wheel index into the text of minValue plus that index, so the numbers are computed on
 * demand and never stored.
 */
package com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget.adapters;

import android.content.Context;

/**
 * Items are the whole numbers from minValue to maxValue, both included; index 0 is minValue.
 */
public class NumericWheelAdapter
  extends AbstractWheelTextAdapter
{
  private int minValue;
  private int maxValue;

  public NumericWheelAdapter(Context context, int minValue, int maxValue)
  {
    super(context);

    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  @Override
  public CharSequence getItemText(int index)
  {
    // With minValue 5, index 2 gives "7". Any index outside 0 to count minus one gives null, and
    // so does every index when maxValue is below minValue.
    if ((index >= 0) && (index < getItemsCount())) {
      return Integer.toString(this.minValue + index);
    }
    return null;
  }

  @Override
  public int getItemsCount()
  {
    return this.maxValue - this.minValue + 1;
  }
}
