/*
 * Reads system properties through MyApplicationMain and writes them by reflectively calling
 * android.os.SystemProperties.set, reporting success as a boolean.
 */
package com.valvibex.iptvauth;

import android.app.Application;

import java.lang.reflect.Method;

/**
 * System properties (android.os.SystemProperties), read and written through reflection.
 */
public class PropertyStore {
	Application application;

	public PropertyStore(Application application) {
		this.application = application;
	}

	public static String getProperty(String key, String defVal) {
		// The default is what MyApplicationMain returns when it has no value.
		return MyApplicationMain.getSystemProperty(key, defVal);
	}

	public static boolean setProperty(String key, String value) {
		try {
			Class<?> sysPropClass = Class.forName("android.os.SystemProperties");
			Method set = sysPropClass.getMethod("set", String.class, String.class);
			set.invoke(null, key, value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
