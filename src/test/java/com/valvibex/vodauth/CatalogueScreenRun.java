/*
 * Renders the VOD catalogue screen once for inspection. It waits until the first category's items
 * and the selected item's story are loaded, draws the window at 1280×720 into a PNG, and prints
 * every visible non-empty text. Nothing is asserted beyond those waits.
 */
package com.valvibex.vodauth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvibex.iptvauth.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * Starts the VOD catalogue with the stand-in server, prints the texts of its screen and writes it
 * to target/catalogue-screen.png (mvn -B test -Dtest=CatalogueScreenRun).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VodCatalogueTest.App.class, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueScreenRun {
	// typed Activity: JUnit reads the test's fields outside Robolectric, where AppCompat is not loaded
	Activity activity;

	@Test
	public void run() throws Exception {
		StandInServer.start();
		activity = Device.start(com.valvibex.iptvauth.R.string.app_name);
		// Items arrive first; the story only fills in once focus in the grid selects an item.
		Device.await(() -> ((MainActivity) activity).vodItems.size() > 0);
		((MainActivity) activity).vodGrid.requestFocus();
		Device.await(() -> ((TextView) activity.findViewById(com.valvibex.iptvauth.R.id.panelStory)).length() > 0);
		// Gives background work 1.5 s of real time, with the looper idled around it, before the
		// screen is drawn.
		VodCatalogueTest.settle(1500);

		View decor = activity.getWindow().getDecorView();
		// The decor view is measured and laid out at the bitmap's exact size, so the drawing
		// covers all of it.
		decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1280, 720);
		Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/catalogue-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(decor);
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	/**
	 * A view that is not visible is skipped together with its whole subtree. Texts come out depth
	 * first, in child order, with empty ones left out.
	 */
	static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
