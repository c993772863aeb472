package com.valvibex.iptvauth;

import android.provider.Settings;

/**
 * The app as a device starts it: every device has an ANDROID_ID, which Robolectric's device lacks,
 * so it is set before MyApplicationMain.onCreate runs.
 */
public class DeviceApplication extends MyApplicationMain {
	@Override
	public void onCreate() {
		// Must come before super.onCreate, since the start needs the ID.
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c8a91d3e4b607");
		super.onCreate();
	}
}
