package com.valvibex.vodauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.valvibex.iptvauth.DeviceApplication;
import com.valvibex.iptvauth.MyApplicationMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = VodPlayerTest.App.class)
public class VodPlayerTest {
	/** The app with its auth server set to this machine before it starts. */
	public static class App extends DeviceApplication {
		@Override
		public void onCreate() {
			getSharedPreferences("iptv", 0).edit().putString("authip", "127.0.0.1").commit();
			super.onCreate();
		}
	}

	static final int DURATION = 20 * 60 * 1000;
	static final String MEDIA = "http://media.example/vod/movie.mp3";
	ActivityController<PlayActivity> controller;
	PlayActivity activity;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
			info.scheduleInfoAtOffset(0, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
			return info;
		});
	}

	@After
	public void tearDown() {
		if (controller != null && !activity.isDestroyed()) {
			try {
				controller.pause();
			} catch (RuntimeException e) {
			}
			controller.stop().destroy();
		}
	}

	PlayActivity start(String url, String mid, String subtitles) {
		Intent intent = new Intent(MyApplicationMain.getInstance(), PlayActivity.class)
				.putExtra("com.valvibex.vod.PlayActivity.PlayUrl", url)
				.putExtra("com.valvibex.vod.PlayActivity.PlayTitle", "Title " + mid)
				.putExtra("com.valvibex.vod.PlayActivity.Mid", mid)
				.putExtra("com.valvibex.vod.PlayActivity.Subtitle", subtitles);
		controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	/** Runs the main looper (and its clock) until the condition holds, letting worker threads run. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void advance(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsOnTheBackendChosenForTheUrl() throws Exception {
		start(MEDIA, "m0", null);
		assertEquals(1, AuthManager.maxVersion);
		await(() -> activity.isPlaying());
		advance(3000);
		assertTrue(activity.getCurrentPosition() >= 3000);
		assertEquals(DURATION, activity.getDuration());
		tearDown();

		start("http://media.syncusercontent1.com/vod/movie.mp3", "m0", null);
		assertEquals(3, AuthManager.maxVersion);
		await(() -> activity.getDuration() > 9000);
		long before = activity.getExoPosition();
		await(() -> activity.getExoPosition() > before + 1000);
	}

	@Test
	public void aMissingOrFailedUrlEndsWithMinusTwo() {
		start("http://failed.", "m0", null);
		assertTrue(activity.isFinishing());
		assertEquals(-2, shadowOf((Activity) activity).getResultCode());
		start(null, "m0", null);
		assertEquals(-2, shadowOf((Activity) activity).getResultCode());
	}
}
