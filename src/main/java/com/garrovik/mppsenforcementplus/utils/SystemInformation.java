package com.garrovik.mppsenforcementplus.utils;

import android.content.Context;
import android.provider.Settings;

public class SystemInformation
{
	/**
	 * The device's ANDROID_ID. A device that reports none gives an empty string, because callers
	 * put the value straight into request parameters.
	 */
	public static String getUdid(Context context)
	{
		String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (udid != null) ? udid : "";
	}
}
