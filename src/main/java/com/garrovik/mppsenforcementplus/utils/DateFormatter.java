/*
 * Turns durations in seconds into short text, and converts between date strings, Date values and
 * epoch milliseconds with SimpleDateFormat in the US locale. The constructor needs a Context only
 * to load the "free" label shown for zero. The static getTime overloads return null instead of
 * throwing when the input or pattern is null or parsing fails.
 */
package com.garrovik.mppsenforcementplus.utils;

import android.content.Context;

import com.garrovik.mppsenforcementplus.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter
{
	/**
	 * hh is the 12-hour clock and needs the a marker to be unambiguous; HH is the 24-hour clock.
	 */
	public static final String DATE_FORMAT_GUI_1 = "MM/dd/yyyy hh:mma";
	public static final String DATE_FORMAT_GUI_2 = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT_GUI_3 = "yyyy-MM-dd";
	public static final String DATE_FORMAT_GUI_4 = "hhmm";
	public static final String DATE_FORMAT_GUI_5 = "MM/dd/yyyy hh:mm a";
	public static final String DATE_FORMAT_GUI_6 = "hh:mm a";
	public static final String DATE_FORMAT_GUI_7 = "hhmm";
	public static final String DATE_FORMAT_GUI_8 = "MM/dd/yyyy";
	public static final String DATE_FORMAT_GUI_9 = "hh:mma";
	public static final String DATE_FORMAT_GUI_10 = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Zone with zero UTC offset, for use with the three-argument getTime.
	 */
	public static final TimeZone INTELLAPAY_TIME_ZONE = TimeZone.getTimeZone("GMT+0:00");
	public static final Locale LOCALE = Locale.US;

	public static final int TIME_MS = 1000;

	private String free;
	private Date oneHour = new Date(60 * 60 * TIME_MS);
	private Date oneDay;

	@SuppressWarnings("deprecation")
	public DateFormatter(Context context)
	{
		oneHour.setYear(0);
		oneDay = new Date(60 * 60 * 24 * TIME_MS);
		oneDay.setYear(0);
		free = context.getString(R.string.free);
	}

	/**
	 * Treats the argument as seconds and truncates its absolute value to whole minutes. Examples:
	 * 90 gives "1 min", 5400 (90 min) gives "1h 30m", 7200 gives "2h", exactly 1440 min gives
	 * "24h", and 90000 (1500 min) gives "1d 1h".
	 */
	@SuppressWarnings("deprecation")
	public String getFormattedTimeDurection(int timeParamInt)
	{
		if (timeParamInt == 0)
		{
			return free;
		}

		String durection;
		int min = Math.abs(timeParamInt) / 60;

		durection = String.format(Locale.US, "%d min", min);

		if (min >= 60 && min <= 24 * 60)
		{
			int h = min / 60;
			int m = min % 60;

			durection = m == 0 ? (String.format(Locale.US, "%dh", h)) : String.format(Locale.US, "%dh %dm", h, m);
		} else if (min > 24 * 60)
		{
			int d = min / (60 * 24);
			int h = (min % (60 * 24)) / 60;

			if (h > 0)
			{
				durection = String.format(Locale.US, "%dd %dh", d, h);
			} else
			{
				durection = String.format(Locale.US, "%dd", d);
			}
		}

		// Every value under 59 gets a leading "- ", negatives included, e.g. -3600 gives "- 1h"
		// and 30 gives "- 0 min".
		durection = timeParamInt < 59 ? (String.format(Locale.US, "- %s", durection)) : durection;

		return durection;
	}

	public static Date getTime(String dateString, String pattern)
	{
		// Without an explicit zone, parsing uses the device's default time zone.
		return getTime(dateString, new SimpleDateFormat(pattern, LOCALE));
	}

	public static Date getTime(String dateString, String pattern, TimeZone tz)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, LOCALE);
		sdf.setTimeZone(tz);
		return getTime(dateString, sdf);
	}

	private static Date getTime(String dateString, SimpleDateFormat sdf)
	{
		if (dateString != null && sdf != null)
		{
			try
			{
				// parse reads from the start of the string and ignores anything after the matched
				// date.
				return sdf.parse(dateString);
			} catch (ParseException e1)
			{
				e1.printStackTrace();
			}
		}
		return null;
	}

	public static String getTime(long time, String pattern)
	{
		String text = null;
		// Formats in the device's default time zone; a null pattern gives null.
		if (pattern != null)
			text = new SimpleDateFormat(pattern, LOCALE).format(new Date(time));
		return text;
	}

}
