package com.garrovik.mppsenforcementplus.utils;

import android.app.AlertDialog;
import android.content.Context;

import java.util.Locale;

public class Utils
{
	/**
	 * Shows a dialog with the title, the message and an OK button that closes it.
	 */
	public static void showSimpleMessage(String title, String message, Context context)
	{
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}

	/**
	 * Upper case with US rules, so the result does not depend on the device's language. Null stays
	 * null.
	 */
	public static String toUpCase(String text)
	{
		if (text == null)
		{
			return null;
		}
		return text.toUpperCase(Locale.US);
	}
}
