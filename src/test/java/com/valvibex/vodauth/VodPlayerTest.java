package com.valvibex.vodauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;

import com.valvibex.iptvauth.DeviceApplication;
import com.valvibex.iptvauth.MyApplicationMain;
import com.valvibex.iptvauth.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.dialogs.ResumeAskDialog;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = VodPlayerTest.App.class)
public class VodPlayerTest {
	/** The app of a signed-up device, with its auth server set to this machine before it starts. */
	public static class App extends DeviceApplication {
		@Override
		public void onCreate() {
			getSharedPreferences("iptv", 0).edit().putString("authip", "127.0.0.1").commit();
			super.onCreate();
			getIptvAuth().saveAuthId("user1");
		}
	}

	static final int DURATION = 20 * 60 * 1000;
	static final String MEDIA = "http://media.example/vod/movie.mp3";
	/** Where a saved position of 700 s resumes: 5 s earlier. */
	static final int RESUMED = 695_000;
	ActivityController<PlayActivity> controller;
	PlayActivity activity;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
			info.scheduleInfoAtOffset(0, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
			info.scheduleInfoAtOffset(RESUMED + 100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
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

	/** Starts m1, whose resumelist row asks to resume, and answers the prompt with the given button. */
	void answerResume(int button) {
		start(MEDIA, "m1", null);
		advance(100);
		ResumeAskDialog dialog = (ResumeAskDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(button).performClick();
	}

	static int savedPosition(String mid) {
		Cursor c = MyApplicationMain.getVodAuth().readDb.rawQuery("select position from resumelist where mid=?", new String[]{mid});
		int position = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return position;
	}

	@Test
	public void aSavedPositionAsksToResume() throws Exception {
		MyApplicationMain.getVodAuth().writeDb.execSQL("insert into resumelist(mid,position,duration) values('m1',700,1200)");
		answerResume(R.id.yes);
		await(() -> activity.getCurrentPosition() >= RESUMED);
		tearDown();
		answerResume(R.id.no);
		await(() -> activity.isPlaying());
		assertTrue(activity.getCurrentPosition() < 5000);
		tearDown();
		start(MEDIA, "m1", null);
		advance(15000);
		await(() -> activity.getCurrentPosition() >= RESUMED);
	}

	@Test
	public void theLastPositionIsWrittenBackOnExit() throws Exception {
		String row = "insert or replace into resumelist(mid,position,duration) values('m1',700,1200)";
		MyApplicationMain.getVodAuth().writeDb.execSQL(row);
		answerResume(R.id.yes);
		await(() -> activity.getCurrentPosition() >= RESUMED);
		advance(11000);
		controller.pause();
		int saved = savedPosition("m1");
		assertTrue(saved > 700 && saved <= 706);

		MyApplicationMain.getVodAuth().writeDb.execSQL(row);
		answerResume(R.id.yes);
		await(() -> activity.getCurrentPosition() >= RESUMED);
		advance(200);
		activity.seekTo(1_192_000);
		advance(6000);
		controller.pause();
		assertEquals(-1, savedPosition("m1"));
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
