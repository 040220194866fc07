/*
 * Wraps the app's default SharedPreferences with fixed defaults on read and a synchronous commit
 * on every write. The key constants name the stored settings; getLprHost and getLprPort build
 * connection values from the four address parts and the port kept as strings.
 */
package com.garrovik.mppsenforcementplus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {
	public static final String LOGIN_PREF = "login";
	public static final String PASSWORD_PREF = "password";
	public static final String REMEMBERME_PREF = "remember_me";
	public static final String LAST_PARKING_SPACE_UPDATE_PREF = "last_parking_space_update";
	public static final String LAST_PARKING_ZONES_UPDATE_PREF = "last_parking_zones_update";
	public static final String LAST_LOGIN_PREF = "last_login";
	public static final String LPR_IP1 = "LPR_IP1";
	public static final String LPR_IP2 = "LPR_IP2";
	public static final String LPR_IP3 = "LPR_IP3";
	public static final String LPR_IP4 = "LPR_IP4";
	public static final String LPR_PORT = "LPR_PORT";
	public static final String LPR_LISTENER_STATUS = "LPR_LISTENER_STATUS";
	
	private SharedPreferences preferences;
	
	public Preferences (Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public void registerOnSharedPreferenceChangeListener (SharedPreferences.OnSharedPreferenceChangeListener listener) {
		if (preferences != null)
			preferences.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public void unregisterOnSharedPreferenceChangeListener (SharedPreferences.OnSharedPreferenceChangeListener listener) {
		if (preferences != null)
			preferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	public boolean getBoolean (String name) {
		// A key never stored reads as true through this overload.
		return preferences.getBoolean(name, true);
	}
	
	public boolean getBoolean (String name, boolean defaultState) {
		return preferences.getBoolean(name, defaultState);
	}
	
	public void putBoolean (String name, boolean value) {
		// commit writes to storage at once on the calling thread, like the other put methods.
		preferences.edit().putBoolean(name, value).commit();
	}
	
	public String getString (String name) {
		// A missing string reads as an empty string, which is why the LPR getters test length.
		return preferences.getString(name, "");
	}
	
	public void putString (String name, String value) {
		preferences.edit().putString(name, value).commit();
	}
	
	public long getLong (String name) {
		return preferences.getLong(name, 0);
	}
	
	public void putLong (String name, long value) {
		preferences.edit().putLong(name, value).commit();
	}

	/**
	 * Joins the four parts with dots, so "a", "b", "c" and "d" give "a.b.c.d"; if any part is
	 * empty the result is null, even when the later parts are set.
	 */
	public String getLprHost() {
		String host1 = getString(LPR_IP1);
		if(host1 != null && host1.length() > 0) {
			String host2 = getString(LPR_IP2);
			if(host2 != null && host2.length() > 0) {
				host1 += "." + host2;
				String host3 = getString(LPR_IP3);
				if(host3 != null && host3.length() > 0) {
					host1 += "." + host3;
					String host4 = getString(LPR_IP4);
					if(host4 != null && host4.length() > 0) {
						host1 += "." + host4;
						return host1;
					}
				}
			}
		}
		return null;
	}

	public int getLprPort() {
		String lpr_port = getString(LPR_PORT);
		// Returns -1 when no port is stored; a stored value that is not an integer makes
		// Integer.parseInt throw NumberFormatException.
		return (lpr_port != null && lpr_port.length() > 0) ? Integer.parseInt(lpr_port) : -1;
	}
}
