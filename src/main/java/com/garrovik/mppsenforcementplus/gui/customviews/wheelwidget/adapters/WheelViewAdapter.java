/*
 * View-based data source for a wheel: it builds item views, may reuse convertView, gives a view
 * for empty slots, reports the count and registers DataSetObserver callbacks for data changes.
 */
package com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract interface WheelViewAdapter
{
  public abstract View getItem(int index, View convertView, ViewGroup parent);

  public abstract int getItemsCount();

  public abstract View getEmptyItem(View convertView, ViewGroup parent);

  public abstract void registerDataSetObserver(DataSetObserver observer);

  public abstract void unregisterDataSetObserver(DataSetObserver observer);
}
