/*
 * Reports, on each click, whether the clicked radio button holds the id last reported checked. It
 * must be registered both as the group's change listener and as each button's click listener;
 * before any check, the id is -1, so clicks report false.
 */
package com.garrovik.mppsenforcementplus.utils;

import android.view.View;
import android.widget.RadioGroup;

public class RadioGroupOnCheckedListener implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private int checkedIdCurrent = -1;
	private OnCheckedListener onCheckedListener;
	
	public static interface OnCheckedListener {
		public void onCheckedChanged (int id, boolean checked);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		checkedIdCurrent = checkedId;
	}

	@Override
	public void onClick(View v) {
		if (onCheckedListener != null && v != null) {
			int id = v.getId();
			boolean check = checkedIdCurrent == id;
			
			onCheckedListener.onCheckedChanged(id, check);
		}
	}
	
	public void setOnCheckedListener (OnCheckedListener onCheckedListener) {
		this.onCheckedListener = onCheckedListener;
	}

}
