/*
 * Text adapter for a wheel backed by an array, showing each element as text.
 */
package com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T>
  extends AbstractWheelTextAdapter
{
  protected T[] items;
  
  public ArrayWheelAdapter(Context context, T[] items)
  {
    super(context);
    
    this.items = items;
  }

  @Override
  public CharSequence getItemText(int index)
  {
    // An index outside the array gives null instead of throwing; elements that are not
    // CharSequence are shown through toString, so they must be non-null.
    if ((index >= 0) && (index < this.items.length)) {
      T item = this.items[index];
      if ((item instanceof CharSequence)) {
        return (CharSequence)item;
      }
      return item.toString();
    }
    return null;
  }

  @Override
  public int getItemsCount()
  {
    return this.items.length;
  }
}
