package com.valvibex.iptvauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the device's launcher does. */
public class Launcher {
	/** The launcher entry with that label, resolved through the package manager and started. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(int label) throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		for (ResolveInfo entry : pm.queryIntentActivities(launcher, 0)) {
			if (entry.loadLabel(pm).toString().equals(context.getString(label))) {
				Intent intent = new Intent(launcher).setClassName(context, entry.activityInfo.name);
				return Robolectric.buildActivity((Class<T>) Class.forName(entry.activityInfo.name), intent).setup().get();
			}
		}
		throw new AssertionError("no launcher entry " + context.getString(label));
	}
}
