/*
 * Drives the VOD catalogue in MainActivity on a landscape TV-sized screen, for a signed-up device
 * whose auth server is this machine. Each test starts the activity, waits for the catalogue, moves
 * with D-pad keys, then checks the info panel, info dialog, PIN dialog, favmovie table, download
 * service and the Intent that would start PlayActivity. Robolectric runs posted main-thread work
 * only when asked, so the helpers idle the main looper, and real sleeps give background loading
 * time to finish.
 */
package com.valvibex.vodauth;

import static com.valvibex.iptvauth.Device.await;
import static com.valvibex.iptvauth.Device.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvibex.iptvauth.Device;
import com.valvibex.iptvauth.DeviceApplication;
import com.valvibex.iptvauth.MyApplicationMain;
import com.valvibex.iptvauth.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
/** On a TV screen: a view without size takes no focus. */
@Config(application = VodCatalogueTest.App.class, qualifiers = "w1280dp-h720dp-land-mdpi")
public class VodCatalogueTest {
	/** The app of a signed-up device, with its auth server set to this machine. */
	public static class App extends DeviceApplication {
		@Override
		public void onCreate() {
			// authip is written to the preferences before super.onCreate, so it is already there
			// when the app starts up. The save calls after it set the IP and the user id on the
			// created auth object.
			getSharedPreferences("iptv", MODE_PRIVATE).edit().putString("authip", "127.0.0.1").commit();
			super.onCreate();
			getIptvAuth().saveAuthIp("127.0.0.1");
			getIptvAuth().saveAuthId("user1");
		}
	}

	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
	}

	/** The catalogue on its first category, the focus moved from the categories into the grid. */
	void start() throws Exception {
		activity = Device.start(R.string.app_name);
		// The first category holds seven titles; waiting for all of them means the catalogue
		// answer has been applied.
		await(() -> activity.vodItems.size() == 7);
		// Focus starts on the category list; moving it into the grid makes the D-pad keys act on
		// the posters.
		activity.vodGrid.requestFocus();
		settle(100);
	}

	static void settle(int ms) throws InterruptedException {
		// A short idle runs what is already due, and the real sleep leaves background threads time
		// to finish. The final idle then runs the callbacks they posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** OK on the grid item at position: its info dialog, once its details reached the info panel. */
	VodInfoDialog open(int position) throws Exception {
		// Starts from the first item, which start() leaves selected, and moves right once per
		// position.
		for (int i = 0; i < position; i++)
			key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(activity.vodInfoDialog.isShowing());
		// The story arrives after the dialog is shown, so the dialog is only returned once the
		// details are there.
		await(() -> !text(R.id.panelStory).isEmpty());
		return activity.vodInfoDialog;
	}

	Intent nextPlay() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Null when nothing was started; any activity that was started must be PlayActivity.
		if (intent != null)
			assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void browseShowsCategoriesAndPostersAndTheInfoPanelFollowsTheSelection() throws Exception {
		start();
		// Four categories; the first poster counts as loaded once its drawable is a bitmap.
		assertEquals(4, activity.vodCategoryList.getCount());
		View tile = activity.vodGrid.getLayoutManager().findViewByPosition(0);
		await(() -> ((ImageView) tile.findViewById(R.id.poster)).getDrawable() instanceof BitmapDrawable);
		assertTrue(tile.isSelected());
		assertEquals("The Long Harbour", text(R.id.panelTitle));

		key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(activity.vodGrid.getLayoutManager().findViewByPosition(1).isSelected());
		assertEquals("Night Train", text(R.id.panelTitle));
		await(() -> text(R.id.panelStory).startsWith("A night train"));
		// DPAD_DOWN from the second item lands on the title one row below, which the panel then
		// shows.
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("Stone Garden", text(R.id.panelTitle));
		// A click on another poster moves the highlight there: one poster stays highlighted.
		activity.vodGrid.getLayoutManager().findViewByPosition(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The Long Harbour", text(R.id.panelTitle));
		// Counts selected tiles among the grid's laid-out children: after the click, exactly one
		// is selected.
		int highlighted = 0;
		for (int i = 0; i < activity.vodGrid.getChildCount(); i++)
			highlighted += activity.vodGrid.getChildAt(i).isSelected() ? 1 : 0;
		assertEquals(1, highlighted);

		// Choosing the second category replaces the grid's items with its two titles.
		activity.vodCategoryList.performItemClick(null, 1, 1);
		await(() -> activity.vodItems.size() == 2);
		assertEquals("The Old Mill", activity.vodItems.get(0).getTitle());
	}

	@Test
	public void movieInfoShowsTheDetailsAndOneButtonPerStreamThatPlays() throws Exception {
		start();
		VodInfoDialog dialog = open(0);
		assertEquals("Ana Lima", ((TextView) dialog.findViewById(R.id.tvDirector)).getText().toString());
		assertEquals("Drama,Crime", ((TextView) dialog.findViewById(R.id.tvGenre)).getText().toString());
		// One button per stream, labelled with the stream's name. This title has two streams, so
		// the third button row is hidden.
		assertEquals("HD", ((TextView) dialog.findViewById(R.id.btn0)).getText().toString());
		assertEquals("Live mirror", ((TextView) dialog.findViewById(R.id.btn1)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.layerBtn2).getVisibility());
		// subtitlePor is visible for this title.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.subtitlePor).getVisibility());

		dialog.findViewById(R.id.btn0).performClick();
		Intent play = nextPlay();
		// The play Intent carries the first stream's URL, the title, the movie id and the subtitle
		// language.
		assertEquals("http://media.example/vod/movie.mp3", play.getStringExtra("com.valvibex.vod.PlayActivity.PlayUrl"));
		assertEquals("The Long Harbour", play.getStringExtra("com.valvibex.vod.PlayActivity.PlayTitle"));
		assertEquals("m1", play.getStringExtra("com.valvibex.vod.PlayActivity.Mid"));
		assertEquals("eng", play.getStringExtra("com.valvibex.vod.PlayActivity.Subtitle"));
	}

	@Test
	public void aLockedTitlePlaysOnlyAfterThePin() throws Exception {
		start();
		// The second title is locked: its stream button brings up a PinDialog and starts nothing.
		open(1).findViewById(R.id.btn0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog pin = ShadowDialog.getLatestDialog();
		assertTrue(pin instanceof PinDialog);
		assertNull(nextPlay());

		// Four key presses enter the PIN; the dialog closes and playback of m2 starts.
		for (int i = 0; i < 4; i++)
			key(pin, KeyEvent.KEYCODE_0);
		assertFalse(pin.isShowing());
		assertEquals("m2", nextPlay().getStringExtra("com.valvibex.vod.PlayActivity.Mid"));
		// The PIN, its digits and their key codes stay out of the log.
		for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("PinDialog"))
			assertFalse(line.msg, line.msg.matches(".*\\d.*"));
	}

	@Test
	public void favouritesToggleTheTitleInFavmovie() throws Exception {
		start();
		VodInfoDialog dialog = open(0);
		// The favourite toggle writes m1 into favmovie right away, and the activity records that
		// favourites changed.
		dialog.findViewById(R.id.layoutFav).performClick();
		assertTrue(activity.favoritesChanged);
		assertEquals(1, favourites("m1"));
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// After the dialog closes with a change recorded, the side list starts with this title.
		assertEquals("The Long Harbour", activity.sideItems.get(0).getTitle());

		dialog.show();
		dialog.findViewById(R.id.layoutFav).performClick();
		// Toggling again from the reopened dialog deletes the row.
		assertEquals(0, favourites("m1"));
	}

	int favourites(String mid) {
		// Counts favmovie rows with that mid, then closes the cursor.
		Cursor c = activity.dbHelper.readableDb.rawQuery("select mid from favmovie where mid=?", new String[] {mid});
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void downloadQueuesTheStreamIntoTheMediaFolderAndReportsProgress() throws Exception {
		start();
		VodInfoDialog dialog = open(0);
		// The second stream shows no download button.
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.ivbtn1Down).getVisibility());
		dialog.findViewById(R.id.ivbtn0Down).performClick();

		Intent queued = shadowOf(activity.getApplication()).getNextStartedService();
		// Robolectric only records a started service, so the queued Intent is run through a
		// service built by hand.
		Robolectric.buildService(DownloadService.class, queued).create().startCommand(0, 1);
		AuthManager session = MyApplicationMain.getVodAuth();
		File file = new File(session.getMediaDirectory(), "m1.mp3");
		// Waits until the whole file, 10008 bytes, is on disk and the session's progress counter
		// agrees.
		await(() -> file.length() == 10008 && session.getDownloadProgress() == 10008);
		assertEquals(10008, session.getDownloadTotal());

		dialog.findViewById(R.id.btn0).performClick();
		Intent play = nextPlay();
		// Once the file is downloaded, the same play button hands over the local file path with
		// UrlType 3 in place of the network URL, and the session is in source mode 3.
		assertEquals(file.getPath(), new File(play.getStringExtra("com.valvibex.vod.PlayActivity.PlayUrl")).getPath());
		assertEquals(3, play.getIntExtra("com.valvibex.vod.PlayActivity.UrlType", 0));
		assertEquals(3, session.getSourceMode());
	}

	@Test
	public void theAdultSectionAsksThePinOnceAndItsTitlesPlayWithout() throws Exception {
		start();
		// The fourth category is the adult section; choosing it first brings up a PIN dialog.
		activity.vodCategoryList.performItemClick(null, 3, 3);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog pin = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 4; i++)
			key(pin, KeyEvent.KEYCODE_0);
		// After the PIN, the section's own grid and category list fill with its titles.
		await(() -> activity.adultItems.size() == 2);
		assertEquals(View.VISIBLE, activity.adultGrid.getVisibility());
		assertEquals("Late night", activity.adultCategories.get(0).getTitle());

		activity.adultGrid.requestFocus();
		key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(activity.vodInfoDialog.isShowing());
		// Within the section, a title plays straight away without a second PIN.
		activity.vodInfoDialog.findViewById(R.id.btn0).performClick();
		assertEquals("xxx1", nextPlay().getStringExtra("com.valvibex.vod.PlayActivity.Mid"));
	}

	@Test
	public void theDialogLeavesOutMissingDetailsAndMagnetLinks() throws Exception {
		start();
		VodInfoDialog dialog = open(2);
		// This title shows a single stream button; the second row stays hidden.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.layerBtn0).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.layerBtn1).getVisibility());
		dialog.dismiss();

		// From the third item, one step right reaches the fourth title.
		key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		settle(500);
		assertEquals("Paper Moon Road", text(R.id.panelTitle));
		// The panel shows an empty story, not the previous title's.
		assertEquals("", text(R.id.panelStory));
		// Checked through the earlier dialog reference: the director row is hidden and the first
		// stream offers no download button.
		assertEquals(View.GONE, dialog.findViewById(R.id.layoutDirector).getVisibility());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.ivbtn0Down).getVisibility());
	}

	@Test
	public void anUnreachableCatalogueLeavesTheScreenEmpty() throws Exception {
		// With the auth IP moved to another loopback address, both the category list and the grid
		// are still empty after a second.
		MyApplicationMain.getIptvAuth().saveAuthIp("127.0.0.2");
		activity = Device.start(R.string.app_name);
		settle(1000);
		assertEquals(0, activity.vodCategoryList.getCount());
		assertEquals(0, activity.vodGrid.getAdapter().getItemCount());
	}
}
