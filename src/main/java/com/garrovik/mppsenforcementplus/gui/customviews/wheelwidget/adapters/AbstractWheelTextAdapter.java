package com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base for adapters whose items are text: each item is a TextView showing getItemText, and an
 * empty item is a TextView without text.
 */
public abstract class AbstractWheelTextAdapter
  implements WheelViewAdapter
{
  private static final int TEXT_SIZE_SP = 24;
  private static final int PADDING_DP = 6;

  protected Context context;

  protected AbstractWheelTextAdapter(Context context)
  {
    this.context = context;
  }

  public abstract CharSequence getItemText(int index);

  @Override
  public View getItem(int index, View convertView, ViewGroup parent)
  {
    if ((index < 0) || (index >= getItemsCount())) {
      return null;
    }
    TextView view = getTextView(convertView);
    view.setText(getItemText(index));
    return view;
  }

  @Override
  public View getEmptyItem(View convertView, ViewGroup parent)
  {
    TextView view = getTextView(convertView);
    view.setText(null);
    return view;
  }

  // The items are fixed when the adapter is made, so there are no changes to report.
  @Override
  public void registerDataSetObserver(DataSetObserver observer)
  {
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer)
  {
  }

  private TextView getTextView(View convertView)
  {
    if ((convertView instanceof TextView)) {
      return (TextView)convertView;
    }
    TextView view = new TextView(this.context);
    view.setGravity(Gravity.CENTER);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
    // Not setSingleLine: the wheel draws its items unattached, and a single-line TextView only
    // scrolls its centred text into view when attached.
    view.setMaxLines(1);
    int padding = (int)(PADDING_DP * this.context.getResources().getDisplayMetrics().density + 0.5f);
    view.setPadding(padding, padding, padding, padding);
    return view;
  }
}
