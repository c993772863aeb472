/*
 * Waits until every channel row shows its logo, then lays the window's decor view out at exactly
 * 1280×720. It draws the view into an ARGB bitmap of the same size, saves that as PNG, and then
 * prints the texts of the visible view tree depth-first.
 */
package com.valvibex.iptvauth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * Not a test: starts the app on the live-TV screen with the stand-in server, prints the screen's
 * visible texts and writes it to target/live-screen.png (mvn -B test -Dtest=LiveScreenRun).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LiveScreenRun {
	@Test
	public void run() throws Exception {
		StandInServer.start();
		// No touch mode, as on a box driven by a remote.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
		MyApplicationMain.getIptvAuth().saveAuthIp("127.0.0.1");
		PlayActivity activity = Device.start(R.string.iptv);
		ListView channels = activity.findViewById(R.id.chList);
		Device.await(() -> logosShown(channels));
		View screen = activity.getWindow().getDecorView();
		// Measure and layout use the bitmap's size, so the drawn view fills it.
		screen.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1280, 720);
		Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/live-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(screen);
		System.out.println("wrote target/live-screen.png");
	}

	/**
	 * Skips child 0 and counts the rows from index 1 whose icon has a drawable. It is true only if
	 * at least one row counts and all of them do: 4 children with 3 icons gives true, and 1 child
	 * gives false.
	 */
	static boolean logosShown(ListView list) {
		int shown = 0;
		for (int i = 1; i < list.getChildCount(); i++) {
			shown += ((ImageView) list.getChildAt(i).findViewById(R.id.icon)).getDrawable() != null ? 1 : 0;
		}
		return shown > 0 && shown == list.getChildCount() - 1;
	}

	static void printTexts(View view) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Newlines become spaces so each text prints on one line; a TextView with no text
			// prints nothing.
			System.out.println(((TextView) view).getText().toString().replace('\n', ' '));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
