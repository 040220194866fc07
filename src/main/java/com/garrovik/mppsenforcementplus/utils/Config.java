/*
 * Stores the server address and port in the default shared preferences. When no address has been
 * saved, it falls back to the server_api_address string resource. getServerUrl builds the https
 * base URL of the front-end API from the stored values. setServerAddress writes both values.
 */
package com.garrovik.mppsenforcementplus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrovik.mppsenforcementplus.R;

public class Config
{

	public static String getServerUrl(Context context)
	{
		String baseUrl = "https://" + context.getString(R.string.server_api_address) + "/mp2pgapi/front-end/";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (prefs.contains("server_api"))
		{
			if (prefs.contains("server_port_api") && prefs.getString("server_port_api", "").length() > 0)
			{
				baseUrl = "https://" + prefs.getString("server_api", "") + ":"
						+ prefs.getString("server_port_api", "") + "/mp2pgapi/front-end/";
			} else
			{
				baseUrl = "https://" + prefs.getString("server_api", "") + "/mp2pgapi/front-end/";
			}
		}
		
		return baseUrl;
	}

	public static String getServerAddress(Context context)
	{
		String serverAddress = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Once the key exists, even an empty saved address is returned instead of the resource
		// value.
		if (prefs.contains("server_api"))
		{
			serverAddress = prefs.getString("server_api", "");
		} else
		{
			serverAddress = context.getString(R.string.server_api_address);
		}
		
		return serverAddress;
	}

	public static String getServerPort(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Gives "" when no port has been saved.
		return prefs.getString("server_port_api", "");
	}

	public static void setServerAddress(String address, String port, Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Two separate synchronous commits; an empty port is stored as "" and not removed.
		prefs.edit().putString("server_api", address).commit();
		prefs.edit().putString("server_port_api", port).commit();
	}
}
