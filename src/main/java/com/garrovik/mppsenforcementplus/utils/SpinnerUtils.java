package com.garrovik.mppsenforcementplus.utils;

import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class SpinnerUtils
{
	/**
	 * Returns the position of the first row whose adapter id equals id, or -1 when no row has it
	 * or the spinner has no adapter.
	 */
	public static int getPositionById(Spinner spinner, long id)
	{
		SpinnerAdapter adapter = spinner.getAdapter();
		if (adapter != null)
		{
			for (int i = 0; i < adapter.getCount(); i++)
			{
				if (adapter.getItemId(i) == id)
				{
					return i;
				}
			}
		}
		return -1;
	}
}
