package com.valvibex.iptvauth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The device as its user drives it: the launcher, the remote's keys, and waiting for the screen. */
public class Device {
	/** The launcher entry with that label, resolved through the package manager and started. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(int label) throws ClassNotFoundException {
		// The label text must equal a launcher entry's label exactly; the first match is started.
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		for (ResolveInfo entry : pm.queryIntentActivities(launcher, 0)) {
			if (entry.loadLabel(pm).toString().equals(context.getString(label))) {
				Intent intent = new Intent(launcher).setClassName(context, entry.activityInfo.name);
				// setup() drives the activity through to resumed and visible before it is
				// returned.
				return Robolectric.buildActivity((Class<T>) Class.forName(entry.activityInfo.name), intent).setup().get();
			}
		}
		throw new AssertionError("no launcher entry " + context.getString(label));
	}

	/** Runs the main looper (and its clock) until the condition holds, letting worker threads run. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 15 s of wall time. idleFor moves the main looper's clock 50 ms per pass,
		// and the sleep lets worker threads post their results.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// Fails the test when the time ran out before the condition held.
		assertTrue(condition.getAsBoolean());
	}

	/** A key of the remote, pressed on the screen or on a dialog. */
	public static void key(Window.Callback target, int keyCode) {
		// Both down and up, as a real press, so listeners acting on either event see it.
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// Idles so whatever the key posted has run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
