/*
 * Runs PlayActivity, either straight from an Intent or from the catalogue's info dialog, and
 * checks its behaviour during playback. This covers the choice of player backend, the resume
 * prompt and saved position, local buffering, subtitles and their styling, on-screen keys, the
 * session heartbeat and sign-in, ads, downloaded files, audio tracks and bad URLs.
 * ShadowMediaPlayer gives every source the same 20-minute duration, and advance() moves the main
 * looper's clock so MediaPlayer positions move with it. Every controller started is kept in a list
 * so tearDown can close it; tests that start several players call tearDown themselves between
 * players.
 */
package com.valvibex.vodauth;

import static com.valvibex.iptvauth.Device.await;
import static com.valvibex.iptvauth.Device.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ListenerSet;
import com.valvibex.iptvauth.Device;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.dialogs.BufferAskDialog;
import app.dialogs.LiveOptionDialog;
import app.dialogs.ResumeAskDialog;
import standin.Portal;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = VodPlayerTest.App.class)
public class VodPlayerTest {
	/** The app of a signed-up device, with its auth server set to this machine before it starts. */
	public static class App extends DeviceApplication {
		@Override
		public void onCreate() {
			// The auth IP is written before super.onCreate, so it is in place when the app starts;
			// only the user id is saved afterwards.
			getSharedPreferences("iptv", MODE_PRIVATE).edit().putString("authip", "127.0.0.1").commit();
			super.onCreate();
			getIptvAuth().saveAuthId("user1");
		}
	}

	/**
	 * 20 × 60 × 1000 = 1,200,000 ms, matching the 1200 s duration of the resumelist rows below.
	 */
	static final int DURATION = 20 * 60 * 1000;
	static final String MEDIA = "http://media.example/vod/movie.mp3";
	/** Where a saved position of 700 s resumes: 5 s earlier. */
	static final int RESUMED = 695_000;
	final List<ActivityController<PlayActivity>> started = new ArrayList<>();
	ActivityController<PlayActivity> controller;
	PlayActivity activity;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		// Every source gets DURATION plus a rendering-start event at 0 and another 100 ms after
		// RESUMED, where resumed playback begins.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
			info.scheduleInfoAtOffset(0, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
			info.scheduleInfoAtOffset(RESUMED + 100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
			return info;
		});
	}

	@After
	public void tearDown() {
		for (ActivityController<PlayActivity> c : started) {
			// Controllers whose activity is already destroyed are skipped. A pause that throws is
			// ignored, so stop and destroy still run.
			if (!c.get().isDestroyed()) {
				try {
					c.pause();
				} catch (RuntimeException e) {
				}
				c.stop().destroy();
			}
		}
		started.clear();
		// Some tests lower the refresh interval to 1 s; it goes back to 30 here for the next test.
		AuthManager.refreshIntervalSec = 30;
	}

	PlayActivity start(String url, String mid, String subtitles) {
		Intent intent = new Intent(MyApplicationMain.getInstance(), PlayActivity.class)
				.putExtra("com.valvibex.vod.PlayActivity.PlayUrl", url)
				.putExtra("com.valvibex.vod.PlayActivity.PlayTitle", "Title " + mid)
				.putExtra("com.valvibex.vod.PlayActivity.Mid", mid)
				.putExtra("com.valvibex.vod.PlayActivity.Subtitle", subtitles);
		// setup() takes the activity through create, start and resume, so playback begins without
		// further calls.
		controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
		started.add(controller);
		activity = controller.get();
		return activity;
	}

	static void advance(int ms) {
		// Moves the main looper's clock forward, running every task that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsOnTheBackendChosenForTheUrl() throws Exception {
		// A plain http URL on this host picks player type 1, the MediaPlayer path, whose position
		// and duration come from the shadow.
		start(MEDIA, "m0", null);
		assertEquals(1, AuthManager.playerType);
		await(() -> activity.isPlaying());
		advance(3000);
		assertTrue(activity.getCurrentPosition() >= 3000);
		assertEquals(DURATION, activity.getDuration());
		tearDown();

		// This host gives player type 3; its position is read through getExoPosition, and the wait
		// needs more than a second of real progress.
		start("http://media.syncusercontent1.com/vod/movie.mp3", "m0", null);
		assertEquals(3, AuthManager.playerType);
		await(() -> activity.getDuration() > 9000);
		long before = activity.getExoPosition();
		await(() -> activity.getExoPosition() > before + 1000);
	}

	/** Starts m1, whose resumelist row asks to resume, and answers the prompt with the given button. */
	void answerResume(int button) {
		start(MEDIA, "m1", null);
		// The resume prompt is up after the first 100 ms.
		advance(100);
		ResumeAskDialog dialog = (ResumeAskDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(button).performClick();
	}

	static int savedPosition(String mid) {
		Cursor c = MyApplicationMain.getVodAuth().readDb.rawQuery("select position from resumelist where mid=?", new String[]{mid});
		// -1 when the mid has no resumelist row.
		int position = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return position;
	}

	@Test
	public void aSavedPositionAsksToResume() throws Exception {
		// A row at 700 s of 1200 s makes the player ask whether to resume.
		MyApplicationMain.getVodAuth().writeDb.execSQL("insert into resumelist(mid,position,duration) values('m1',700,1200)");
		answerResume(R.id.yes);
		// Answering yes makes the position reach RESUMED and grow from there.
		await(() -> activity.getCurrentPosition() >= RESUMED);
		tearDown();
		answerResume(R.id.no);
		await(() -> activity.isPlaying());
		// Answering no starts from the beginning, so the position stays under 5 s.
		assertTrue(activity.getCurrentPosition() < 5000);
		tearDown();
		start(MEDIA, "m1", null);
		// Left unanswered, playback still reaches the saved point once 15 s of looper time have
		// passed.
		advance(15000);
		await(() -> activity.getCurrentPosition() >= RESUMED);
	}

	@Test
	public void theLastPositionIsWrittenBackOnExit() throws Exception {
		// Uses insert or replace because the first exit rewrites the same row.
		String row = "insert or replace into resumelist(mid,position,duration) values('m1',700,1200)";
		MyApplicationMain.getVodAuth().writeDb.execSQL(row);
		answerResume(R.id.yes);
		await(() -> activity.getCurrentPosition() >= RESUMED);
		advance(11000);
		controller.pause();
		int saved = savedPosition("m1");
		// The position is saved in seconds: resumed at 695 s plus about 11 s of play gives a value
		// above 700 and at most 706.
		assertTrue(saved > 700 && saved <= 706);

		MyApplicationMain.getVodAuth().writeDb.execSQL(row);
		answerResume(R.id.yes);
		await(() -> activity.getCurrentPosition() >= RESUMED);
		advance(200);
		// 1,192,000 ms is 8 s before the end, and 6 s later the position is about 1,198 s. Pausing
		// there deletes the row instead of saving it.
		activity.seekTo(1_192_000);
		advance(6000);
		controller.pause();
		assertEquals(-1, savedPosition("m1"));
	}

	@Test
	public void aSlowHostIsBufferedLocallyFirst() throws Exception {
		// An https URL on this host brings up a BufferAskDialog before playback starts.
		start("https://iptv.cool/vod/movie.mp3", "m2", null);
		BufferAskDialog ask = (BufferAskDialog) ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.checkbox).performClick();
		ask.findViewById(R.id.yes).performClick();
		// Ticking the checkbox and answering yes stores 3 as buffer_size_ask. Playback then uses
		// source mode 17 with a buffer size of 1000.
		assertEquals(3, AuthManager.prefs.getInt("buffer_size_ask", 0));
		assertEquals(17, activity.session.getSourceMode());
		await(() -> activity.isPlaying());
		assertEquals(1000, activity.session.getBufferSize());
		byte[] served = Files.readAllBytes(new File(StandInServer.DATA, "vod/movie.mp3").toPath());
		byte[] read = new byte[served.length];
		// Reading the whole length from offset 0 through the activity's data source returns
		// exactly the bytes of the served file.
		assertEquals(read.length, activity.dataSource.readAt(0, read, 0, read.length));
		assertArrayEquals(served, read);
		// A read across the end gives the bytes that are there.
		assertEquals(10, activity.dataSource.readAt(read.length - 10, new byte[100], 0, 100));
	}

	@Test
	public void subtitlesOfTheChosenLanguageShowAtTheirTimes() throws Exception {
		// English is set as the subtitle language before start, and the Intent passes a
		// comma-separated list of two subtitle files.
		AuthManager.prefsEditor.putString("subtitle_lang", "eng").commit();
		start(MEDIA, "m1", "eng.srt,por.srt");
		await(() -> activity.getString(R.string.subtitle_msg).equals(ShadowToast.getTextOfLatestToast()));
		advance(2000);
		// The first cue shows by 2 s of looper time and the second by 6 s.
		assertEquals("First line", activity.subtitleView.getText().toString());
		advance(4000);
		assertEquals("Second line", activity.subtitleView.getText().toString());
		tearDown();

		AuthManager.prefsEditor.putString("subtitle_lang", "spa").commit();
		// With spa set and only an English file listed, a toast names the missing language.
		start(MEDIA, "m1", "eng.srt");
		await(() -> activity.isPlaying());
		assertEquals("No subtitles for this language (spa)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theOptionsDialogLoadsALocalFileAndStylesSubtitles() throws Exception {
		File srt = new File(Environment.getExternalStorageDirectory(), "mine.srt");
		// One SRT cue running from 0.5 s to 30 s, so it is on screen during the first half minute.
		Files.write(srt.toPath(), "1\n00:00:00,500 --> 00:00:30,000\nMy own line\n".getBytes("UTF-8"));
		start(MEDIA, "m3", null);
		await(() -> activity.isPlaying());
		press(KeyEvent.KEYCODE_MENU);
		LiveOptionDialog options = activity.controlDialog;
		assertTrue(options.isShowing());
		((Spinner) options.findViewById(R.id.option_subtitle_size_spinner)).setSelection(3);
		((Spinner) options.findViewById(R.id.option_subtitle_color_spinner)).setSelection(1);
		((Spinner) options.findViewById(R.id.option_subtitle_lang_spinner)).setSelection(8);
		// The spinner choices take effect: size item 3 gives 25 × density pixels, and colour item
		// 1 gives white. Language item 8 brings up a list of files to pick a subtitle from.
		advance(100);
		ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Walks the list until it reaches the entry of the file written above.
		int item = 0;
		while (!"mine.srt".equals(files.getItemAtPosition(item))) item++;
		files.performItemClick(null, item, item);
		advance(1000);
		assertEquals("My own line", activity.subtitleView.getText().toString());
		assertEquals(25 * activity.getResources().getDisplayMetrics().density, activity.subtitleView.getTextSize(), 0.01);
		assertEquals(Color.WHITE, activity.subtitleView.getCurrentTextColor());
	}

	void press(int keyCode) {
		// Down then up, like a remote's key press, followed by 100 ms of looper time for the
		// reaction.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		advance(100);
	}

	@Test
	public void theBannerShowsTheTitleAndTheKeysControlPlayback() throws Exception {
		start(MEDIA, "m1", null);
		await(() -> activity.isPlaying());
		// A minute in, so a 10 s rewind stays inside the movie.
		advance(60_000);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		PlaybackOverlay overlay = activity.mediaController;
		assertTrue(overlay.isShowing());
		assertEquals("Title m1", ((TextView) overlay.findViewById(R.id.songTitleView)).getText().toString());
		await(() -> ((TextView) overlay.findViewById(R.id.story)).getText().toString().startsWith("A quiet town"));
		overlay.findViewById(R.id.pause).performClick();
		assertFalse(activity.isPlaying());
		overlay.findViewById(R.id.pause).performClick();
		assertTrue(activity.isPlaying());
		int at = activity.getCurrentPosition();
		overlay.findViewById(R.id.rew).performClick();
		advance(100);
		// Rewind steps back 10 s and fast-forward steps ahead 10 s; the tolerances absorb play
		// during the 100 ms advances.
		assertEquals(at - 10_000, activity.getCurrentPosition(), 200);
		overlay.findViewById(R.id.ffwd).performClick();
		advance(100);
		assertEquals(at, activity.getCurrentPosition(), 300);
		overlay.findViewById(R.id.mediacontroller_progress).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		advance(100);
		// DPAD_RIGHT on the progress bar jumps DURATION / 20 = 60,000 ms, allowed to be off by
		// DURATION / 100 = 12,000 ms.
		assertEquals(at + DURATION / 20, activity.getCurrentPosition(), DURATION / 100);
		overlay.hide();

		at = activity.getCurrentPosition();
		// With the overlay hidden, the left and right keys seek 10 s themselves and show the
		// rewind or forward indicator.
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(at - 10_000, activity.getCurrentPosition(), 300);
		assertTrue(activity.findViewById(R.id.layoutRewind).isShown());
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(at, activity.getCurrentPosition(), 400);
		assertTrue(activity.findViewById(R.id.layoutFoward).isShown());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(activity.isPlaying());
		press(KeyEvent.KEYCODE_MENU);
		assertTrue(activity.controlDialog.isShowing());
		activity.controlDialog.dismiss();
		// Back asks before stopping, and the positive button finishes the activity.
		press(KeyEvent.KEYCODE_BACK);
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.exit_stop), ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		advance(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theHeartbeatKeepsTheSessionAndSignsInAgain() throws Exception {
		// A one-second interval lets the heartbeat run several times within the waits.
		AuthManager.refreshIntervalSec = 1;
		Portal.log.clear();
		com.valvibex.iptvauth.AuthManager auth = MyApplicationMain.getIptvAuth();
		start(MEDIA, "m4", null);
		// a new device has no tokens: the hello fails, the reissue asks to sign in again
		await(() -> Portal.log.contains("hit:m4"));
		assertTrue(Portal.log.containsAll(Arrays.asList("hello:expired", "reissue:ERROR_5", "login:user1")));
		String token = auth.getAccessToken();
		assertTrue(token.startsWith("at-"));
		// After the new sign-in, the session holds an access token starting with "at-" and an auth
		// XML naming user1 and the vod service.
		assertEquals("<auth><id>user1</id><service>vod</service></auth>", auth.getAuthXml());
		await(() -> Portal.log.contains("hello:ok"));
		// Expiring the tokens makes the heartbeat's reissue succeed with a different token, and
		// the play is still counted only once.
		Portal.expireAccessTokens();
		await(() -> Portal.log.contains("reissue:success") && !auth.getAccessToken().equals(token));
		assertEquals(1, Collections.frequency(Portal.log, "hit:m4"));
	}

	@Test
	public void anotherSignInErrorShowsTheErrorAndEnds() throws Exception {
		// An empty auth id makes the sign-in end in the wrong-id error. The error layout shows its
		// message, and the activity then finishes by itself.
		MyApplicationMain.getIptvAuth().saveAuthId("");
		start(MEDIA, "m5", null);
		await(() -> activity.findViewById(R.id.layoutErrMsg).isShown());
		assertEquals(activity.getString(R.string.auth_fail_wrong_id), ((TextView) activity.findViewById(R.id.errMsg)).getText().toString());
		await(() -> activity.isFinishing());
	}

	@Test
	public void adsShowTheirImageOrQrCodeOnceForTheirTime() throws Exception {
		AuthManager.refreshIntervalSec = 1;
		start(MEDIA, "ad-img", null);
		// The ad box has to show its image and text, then hide once its time is up.
		View box = activity.findViewById(R.id.layoutAds);
		ImageView image = activity.findViewById(R.id.ivAds);
		await(() -> box.isShown() && image.getDrawable() != null);
		assertEquals("Now on VOD", ((TextView) activity.findViewById(R.id.tvAds)).getText().toString());
		await(() -> !box.isShown());
		// Counting the ad requests first, then waiting for at least two more, shows the ads keep
		// being asked for. Meanwhile the box stays hidden for the following second of checks.
		int asked = Collections.frequency(Portal.log, "ads:ad-img:1001,");
		await(() -> Collections.frequency(Portal.log, "ads:ad-img:1001,") > asked + 1);
		for (int i = 0; i < 10; i++) {
			advance(100);
			Thread.sleep(50);
			assertFalse(box.isShown());
		}

		start(MEDIA, "ad-qr", null);
		ImageView qr = activity.findViewById(R.id.ivAds);
		await(() -> activity.findViewById(R.id.layoutAds).isShown());
		Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		// The QR bitmap is 100 dp wide, converted to pixels at this density.
		assertEquals(Math.round(100 * activity.getResources().getDisplayMetrics().density), code.getWidth());
	}

	/** From the catalogue (on a TV screen): OK on the category's title of that name. */
	static MainActivity openTitle(int category, String name) throws Exception {
		// The catalogue needs its auth IP set to this machine, so it is saved again before every
		// start.
		MyApplicationMain.getIptvAuth().saveAuthIp("127.0.0.1");
		MainActivity catalogue = Device.start(R.string.app_name);
		await(() -> catalogue.vodCategoryList.getCount() == 4);
		catalogue.vodCategoryList.performItemClick(null, category, category);
		// Waits for the title and for every item to have a view in the grid, so the key presses
		// below can reach any item.
		await(() -> catalogue.vodItems.stream().anyMatch(item -> item.getTitle().equals(name))
				&& catalogue.vodGrid.getChildCount() == catalogue.vodItems.size());
		catalogue.vodGrid.requestFocus();
		TextView selected = catalogue.findViewById(R.id.panelTitle);
		// Moves right until the panel shows the wanted title, at most once per item.
		for (int i = 0; i < catalogue.vodItems.size() && !selected.getText().toString().equals(name); i++)
			key(catalogue, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(catalogue, KeyEvent.KEYCODE_DPAD_CENTER);
		// Returns once the dialog's first stream button is shown.
		await(() -> catalogue.vodInfoDialog.findViewById(R.id.btn0).isShown());
		return catalogue;
	}

	/** The player that the info dialog's first stream button starts. */
	void play(MainActivity catalogue) {
		catalogue.vodInfoDialog.findViewById(R.id.btn0).performClick();
		// The Intent the button started becomes a real activity through a controller that tearDown
		// will close.
		controller = Robolectric.buildActivity(PlayActivity.class, shadowOf(catalogue).getNextStartedActivity()).setup();
		started.add(controller);
		activity = controller.get();
	}

	/**
	 * The TV-sized screen is needed because openTitle navigates with D-pad keys.
	 */
	@Test
	@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
	public void aDownloadedTitlePlaysFromItsFile() throws Exception {
		MainActivity catalogue = openTitle(0, "The Long Harbour");
		// The first stream is downloaded through a service built by hand, since Robolectric only
		// records the start.
		catalogue.vodInfoDialog.findViewById(R.id.ivbtn0Down).performClick();
		Robolectric.buildService(DownloadService.class, shadowOf(catalogue.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		await(() -> {
			// The download counts as complete when voddown has exactly one row with status 1.
			Cursor c = MyApplicationMain.getVodAuth().readDb.rawQuery("select status from voddown where status=1", null);
			boolean done = c.getCount() == 1;
			c.close();
			return done;
		});
		play(catalogue);
		// Playback from the file uses source mode 3 and still gets past 4 s.
		assertEquals(3, activity.session.getSourceMode());
		await(() -> activity.getCurrentPosition() >= 4000);
	}

	@Test
	@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
	@SuppressWarnings("unchecked")
	public void theOptionsDialogSwitchesTheAudioTrack() throws Exception {
		play(openTitle(1, "Harbour Lights"));
		assertEquals(3, AuthManager.playerType);
		// The title's stream has two track groups.
		await(() -> activity.exoPlayer.getCurrentTracks().getGroups().size() == 2);
		// what the device's video renderer reports once the first frame shows (Robolectric has none)
		java.lang.reflect.Field listeners = activity.exoPlayer.getClass().getDeclaredField("listeners");
		listeners.setAccessible(true);
		((ListenerSet<Player.Listener>) listeners.get(activity.exoPlayer)).sendEvent(Player.EVENT_RENDERED_FIRST_FRAME, Player.Listener::onRenderedFirstFrame);
		// The first-frame event brings up a question with a list; the choice is confirmed with the
		// positive button.
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		question.getListView().performItemClick(null, 1, 1); // English at the start
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		press(KeyEvent.KEYCODE_MENU); // the first key closes the jump hint
		press(KeyEvent.KEYCODE_MENU);
		Spinner audio = activity.controlDialog.findViewById(R.id.option_audio_lang_spinner);
		// The spinner lists both tracks. Item 1, labelled with lang_eng and "(1,0)", is selected.
		assertEquals(2, audio.getCount());
		assertEquals(activity.getString(R.string.lang_eng) + " (1,0)", audio.getItemAtPosition(1));
		assertEquals(1, audio.getSelectedItemPosition()); // the track that plays
		audio.setSelection(0);
		advance(100);
		// Choosing item 0 puts a track-selection override on the first group.
		assertTrue(activity.exoPlayer.getTrackSelectionParameters().overrides
				.containsKey(activity.exoPlayer.getCurrentTracks().getGroups().get(0).getMediaTrackGroup()));
	}

	@Test
	public void aMissingOrFailedUrlEndsWithMinusTwo() {
		// A URL that fails ends the activity at once with result -2, and a missing URL does the
		// same.
		start("http://failed.", "m0", null);
		assertTrue(activity.isFinishing());
		assertEquals(-2, shadowOf(activity).getResultCode());
		start(null, "m0", null);
		assertEquals(-2, shadowOf(activity).getResultCode());
	}
}
