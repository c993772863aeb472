package com.valvibex.iptvauth;

import android.content.SharedPreferences;

/**
 * The app's settings ("iptv" shared preferences), set up by AuthManager.initialize().
 */
public class AppPrefs {
	/**
	 * Both stay null until assigned, so using either earlier throws a NullPointerException.
	 */
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor editor;
}
