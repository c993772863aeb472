/*
 * Robolectric tests that launch PlayActivity through its launcher entry in non-touch mode, against
 * a local server started once per class. They drive the screen as a remote would: key events,
 * clicks on dialog views, and idling the main looper so timers fire. The helpers find the newest
 * shown dialog of a type, read TextViews, and map a channel's mid to its id. That id is compared
 * as text with currentChannelId.
 */
package com.valvibex.iptvauth;

import static com.valvibex.iptvauth.Device.await;
import static com.valvibex.iptvauth.Device.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.exoplayer2.Player;

import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.channels.RecentWatchStore;
import app.channels.SoccerChannelAdapter;
import app.dialog.ChangePinDialog;
import app.dialog.ChannelNumberDialog;
import app.dialog.ExitConfirmDialog;
import app.dialog.HistoryDialog;
import app.dialog.MenuDialog;
import app.dialog.ReservationAskDialog;
import app.dialog.SearchDialog;
import app.dialog.VodBannerDialog;
import com.valvibex.vodauth.PinDialog;
import model.ChannelItem;
import model.MenuItem2;
import standin.StandInServer;

/** The live-TV screen's jobs, as a set-top box runs them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
// the stand-in's HTTPS (the app's update-API probe) needs the JDK's own TLS
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LiveScreenTest {
	/**
	 * Started once before any test and shared by all of them.
	 */
	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	/**
	 * Advances the main looper's clock by ms and runs the tasks due in that span, such as the
	 * number-entry and reservation timeouts.
	 */
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A set-top box (no touch screen, a remote) opening live TV from its launcher. */
	static PlayActivity start(String authIp) throws Exception {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
		// Saved before launch, so the activity uses this address when it starts.
		MyApplicationMain.getIptvAuth().saveAuthIp(authIp);
		PlayActivity activity = Device.start(R.string.iptv);
		// Returns only once at least one channel has loaded, or fails after the await timeout.
		await(() -> activity.channels.size() > 0);
		return activity;
	}

	/** The newest dialog of that class (the banner may show up in between). */
	static <T extends Dialog> T latest(Class<T> type) {
		// Idling first lets pending show calls finish. The scan runs from newest to oldest and
		// gives null when no dialog of that type was shown.
		shadowOf(Looper.getMainLooper()).idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (type.isInstance(shown.get(i))) {
				return type.cast(shown.get(i));
			}
		}
		return null;
	}

	static String text(Object parent, int id) {
		View v = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/**
	 * Gives -1 when no channel has that mid, so a missing channel compares as "-1".
	 */
	static int idOf(PlayActivity activity, String mid) {
		for (ChannelItem c : activity.channels) {
			if (c.getMid().equals(mid)) {
				return c.getId();
			}
		}
		return -1;
	}

	@Test
	public void watchPlaysTheFirstChannelAndRecordsIt() throws Exception {
		// Ten old entries fill the history. After the start, m101 is newest at index 0, old1 is
		// last at index 9, and old0 has dropped out, so the history holds at most ten entries.
		RecentWatchStore store = new RecentWatchStore(MyApplicationMain.getInstance(), "");
		for (int i = 0; i < 10; i++) {
			store.insert("old" + i, "News", "Old " + i, "http://127.0.0.1:16001/old");
		}
		PlayActivity activity = start("127.0.0.1");
		assertEquals(6, activity.channels.size());
		assertEquals("" + idOf(activity, "m101"), activity.currentChannelId);
		await(() -> activity.player.getPlaybackState() == Player.STATE_READY);
		assertEquals(10, activity.history.getCount());
		assertEquals("m101", activity.history.getMid(0));
		assertEquals("old1", activity.history.getMid(9));
		// The number, two spaces, then the name.
		assertEquals("1  News 24", ((TextView) activity.findViewById(R.id.nowPlaying)).getText().toString());
	}

	@Test
	public void numberKeysTuneByNumber() throws Exception {
		PlayActivity activity = start("127.0.0.1");
		// A digit opens the number dialog, zero-padded to three places and showing the matching
		// name; DPAD_CENTER tunes at once.
		key(activity, KeyEvent.KEYCODE_3);
		Dialog dialog = latest(ChannelNumberDialog.class);
		assertEquals("003", text(dialog, R.id.chNum));
		assertEquals("Sport Two", text(dialog, R.id.chName));
		key(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("" + idOf(activity, "m103"), activity.currentChannelId);

		key(activity, KeyEvent.KEYCODE_4);
		// Without a confirm, the entry tunes by itself within three seconds.
		idle(3000);
		assertEquals("" + idOf(activity, "m104"), activity.currentChannelId);

		// 99 matches no channel: the name stays blank, and after the timeout the dialog closes
		// with the channel unchanged.
		key(activity, KeyEvent.KEYCODE_9);
		key(latest(ChannelNumberDialog.class), KeyEvent.KEYCODE_9);
		assertEquals("099", text(latest(ChannelNumberDialog.class), R.id.chNum));
		assertEquals("", text(latest(ChannelNumberDialog.class), R.id.chName));
		idle(3000);
		assertFalse(latest(ChannelNumberDialog.class).isShowing());
		assertEquals("" + idOf(activity, "m104"), activity.currentChannelId);

		key(activity, KeyEvent.KEYCODE_7);
		assertEquals("Canal Sete", text(latest(ChannelNumberDialog.class), R.id.chName));
		key(latest(ChannelNumberDialog.class), KeyEvent.KEYCODE_DPAD_CENTER);
		// The now-playing number is not padded.
		assertEquals("7  Canal Sete", text(activity.getWindow().getDecorView(), R.id.nowPlaying));
	}

	@Test
	public void historyPlaysAsksThePinAndRemoves() throws Exception {
		PlayActivity activity = start("127.0.0.1");
		activity.history.insert("m102", "Sport", "Sport One", "http://127.0.0.1:16001/iptv_duo/live/stream.mp3?ch=sport1");
		activity.history.insert("m118", "Movies", "Late Movies", "http://127.0.0.1:16001/iptv_duo/live/stream.mp3?ch=movies");
		// The history lists the current channel plus the two added ones; row 1 is Sport One with
		// its current EPG title.
		key(activity, KeyEvent.KEYCODE_LAST_CHANNEL);
		Dialog dialog = latest(HistoryDialog.class);
		ListView list = dialog.findViewById(R.id.historyList);
		assertEquals(3, list.getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Sport One", text(row, R.id.chName));
		assertEquals("Reds v Blues", text(row, R.id.epgNow));

		// Playing from the list leaves the dialog open.
		list.performItemClick(row, 1, 0);
		assertEquals("" + idOf(activity, "m102"), activity.currentChannelId);
		assertTrue(dialog.isShowing());

		// Row 0 is the newest entry, m118, which asks for the PIN. A wrong PIN gives a toast and
		// keeps the channel; the default 0000 closes the PIN dialog and tunes the channel.
		list.performItemClick(null, 0, 0);
		Dialog pin = latest(PinDialog.class);
		for (int k : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4}) {
			key(pin, k);
		}
		assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
		assertEquals("" + idOf(activity, "m102"), activity.currentChannelId);
		for (int i = 0; i < 4; i++) {
			key(pin, KeyEvent.KEYCODE_0);
		}
		assertFalse(pin.isShowing());
		assertEquals("" + idOf(activity, "m118"), activity.currentChannelId);

		// Long-pressing row 2 and confirming removes it from both the list and the stored history;
		// idle(0) runs what the click posted.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		latest(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(2, list.getCount());
		assertEquals(2, activity.history.getCount());

		// This time a click on row 0 closes the history dialog.
		list.performItemClick(null, 0, 0);
		assertFalse(dialog.isShowing());
	}

	/**
	 * Fills the three PIN fields, presses OK and returns the text of the newest toast.
	 */
	static String changePin(Dialog dialog, String current, String pin, String again) {
		((EditText) dialog.findViewById(R.id.current_pin)).setText(current);
		((EditText) dialog.findViewById(R.id.new_pin)).setText(pin);
		((EditText) dialog.findViewById(R.id.new_pin_again)).setText(again);
		dialog.findViewById(R.id.btnOk).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void menuSortsAndChangesThePin() throws Exception {
		PlayActivity activity = start("127.0.0.1");
		// On the channel list the menu has three entries. DPAD_DOWN selects entry 1, and clicking
		// it reorders the channels so Kids Club comes second.
		key(activity, KeyEvent.KEYCODE_MENU);
		ListView entries = latest(MenuDialog.class).findViewById(R.id.menu);
		assertEquals(3, entries.getCount());
		key(latest(MenuDialog.class), KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, entries.getSelectedItemPosition());
		entries.performItemClick(null, 1, 0);
		assertEquals("Kids Club", activity.channels.get(1).getName());

		key(activity, KeyEvent.KEYCODE_MENU);
		// Reopening the menu puts the selection back to 0.
		assertEquals(0, entries.getSelectedItemPosition());
		entries.performItemClick(null, 2, 0);
		ChangePinDialog dialog = latest(ChangePinDialog.class);
		// Rejected in turn: a wrong current PIN, two new PINs that differ, and a three-digit PIN.
		// The fourth try is saved and closes the dialog.
		assertEquals(activity.getString(R.string.current_ping_wrong), changePin(dialog, "1111", "1234", "1234"));
		assertEquals(activity.getString(R.string.check_new_pin), changePin(dialog, "0000", "1234", "4321"));
		assertEquals(activity.getString(R.string.check_new_pin), changePin(dialog, "0000", "123", "123"));
		assertEquals(activity.getString(R.string.pin_changed), changePin(dialog, "0000", "1234", "1234"));
		assertEquals("1234", activity.authManager.getPinCode());
		assertFalse(dialog.isShowing());

		// With the soccer list focused, the menu gains a fourth entry, with the reservation at
		// index 2.
		activity.soccerList.requestFocus();
		key(activity, KeyEvent.KEYCODE_MENU);
		assertEquals(4, entries.getCount());
		assertEquals(activity.getString(R.string.reservation), ((MenuItem2) entries.getItemAtPosition(2)).getTitle());
	}

	@Test
	public void searchShowsTheMatchingChannels() throws Exception {
		PlayActivity activity = start("127.0.0.1");
		// Clicking row 0 of the channel list opens the search dialog.
		activity.channelList.performItemClick(null, 0, 0);
		SearchDialog search = latest(SearchDialog.class);
		EditText keyword = search.findViewById(R.id.searchKeyword);
		// A one-letter keyword is refused with the hint toast, and the dialog stays open.
		keyword.setText("s");
		search.findViewById(R.id.searchButton).performClick();
		assertEquals(activity.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());
		assertTrue(search.isShowing());

		keyword.setText("sport");
		search.findViewById(R.id.searchButton).performClick();
		idle(0);
		// The keyword is kept under lastSearch.brazil, and the list narrows to the three matches.
		assertEquals("sport", AuthManager.prefs.getString("lastSearch.brazil", ""));
		assertEquals(3, activity.channels.size());
		assertEquals("Sport Two", activity.channels.get(2).getName());

		// BACK first restores all six channels instead of asking to exit.
		key(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(6, activity.channels.size());
		assertEquals(null, latest(ExitConfirmDialog.class));
	}

	@Test
	public void bannerControlsTheStream() throws Exception {
		PlayActivity activity = start("127.0.0.1");
		VodBannerDialog banner = activity.banner;
		// The banner shows the playing channel's title and story, then its poster once that has
		// loaded.
		await(() -> banner.isShowing() && activity.player.isPlaying());
		assertEquals("News 24", text(banner, R.id.songTitleView));
		assertEquals("News from around the world.", text(banner, R.id.story));
		await(() -> ((ImageView) banner.findViewById(R.id.poster)).getDrawable() != null);
		idle(3000);
		banner.findViewById(R.id.pause).performClick();
		assertFalse(activity.player.isPlaying());
		// Pausing stores the current position in authManager.savedPosition; a second click resumes
		// playback.
		assertEquals(activity.getCurrentPosition(), activity.authManager.savedPosition);
		banner.findViewById(R.id.pause).performClick();
		assertTrue(activity.player.getPlayWhenReady());

		int position = activity.getCurrentPosition();
		banner.findViewById(R.id.ffwd).performClick();
		// FFWD and REW each move by 10000 ms, checked within 100 ms.
		assertEquals(position + 10000, activity.getCurrentPosition(), 100);
		banner.findViewById(R.id.rew).performClick();
		assertEquals(position, activity.getCurrentPosition(), 100);
		SeekBar bar = banner.findViewById(R.id.mediacontroller_progress);
		// Seek-bar progress counts seconds, so 20 seeks to 20000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20, true);
		assertEquals(20000, activity.getCurrentPosition(), 100);
		activity.seekTo(28000);
		// From 28000 ms, FFWD leaves the position unchanged.
		banner.findViewById(R.id.ffwd).performClick();
		assertEquals(28000, activity.getCurrentPosition(), 100);
		banner.findViewById(R.id.stop).performClick();
		assertEquals(Player.STATE_IDLE, activity.player.getPlaybackState());
	}

	@Test
	public void reservationReminderTunesToTheMatch() throws Exception {
		PlayActivity activity = start("127.0.0.1");
		activity.soccerList.requestFocus();
		// Two DPAD_DOWN presses select match 2, and menu entry 2 reserves it, which shows its
		// reservation mark.
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		key(activity, KeyEvent.KEYCODE_MENU);
		latest(MenuDialog.class).<ListView>findViewById(R.id.menu).performItemClick(null, 2, 0);
		assertEquals(View.VISIBLE, activity.soccerList.getAdapter().getView(2, null, activity.soccerList).findViewById(R.id.reservation).getVisibility());
		// Idles until 100 ms past the match start, since startTime is in seconds. The ask dialog
		// then opens with the title and a countdown of 15.
		idle((int) (activity.matches.get(2).getStartTime() * 1000 - System.currentTimeMillis()) + 100);
		ReservationAskDialog ask = latest(ReservationAskDialog.class);
		assertEquals("Lions v Tigers", text(ask, R.id.tvTitle));
		assertEquals("15", text(ask, R.id.tvAskTimeout));
		// With no answer for 15 s, the dialog closes and tunes the match's channel, m103.
		idle(15000);
		assertFalse(ask.isShowing());
		assertEquals("" + idOf(activity, "m103"), activity.currentChannelId);

		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		key(activity, KeyEvent.KEYCODE_MENU);
		latest(MenuDialog.class).<ListView>findViewById(R.id.menu).performItemClick(null, 2, 0);
		// Reserving the on-air match at row 0 asks at once; No keeps the current channel.
		idle(0);
		latest(ReservationAskDialog.class).findViewById(R.id.no).performClick();
		assertEquals("" + idOf(activity, "m103"), activity.currentChannelId);

		// DPAD_CENTER on that row tunes its channel, m102.
		key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("" + idOf(activity, "m102"), activity.currentChannelId);
	}

	@Test
	public void soccerScheduleShowsTheMatches() throws Exception {
		PlayActivity activity = start("127.0.0.1");
		ListView list = activity.soccerList;
		// Row 0 is on air: the live mark is shown, the reservation mark is hidden, and the time
		// span is in 12-hour form over two lines. Its logos load later.
		View onAir = list.getAdapter().getView(0, null, list);
		assertEquals("Sport One", text(onAir, R.id.chname));
		assertEquals(View.VISIBLE, onAir.findViewById(R.id.live).getVisibility());
		assertEquals(View.INVISIBLE, onAir.findViewById(R.id.reservation).getVisibility());
		assertTrue(text(onAir, R.id.date).matches("\\d+:\\d\\d [AP]M\n ~ \\d+:\\d\\d [AP]M"));
		await(() -> ((ImageView) onAir.findViewById(R.id.chicon)).getDrawable() != null
				&& ((ImageView) onAir.findViewById(R.id.competition_icon)).getDrawable() != null);
		View kickoff = list.getAdapter().getView(1, null, list);
		// Row 1 shows the score with a penalties note and is also live; row 2 is not live.
		assertEquals("Eagles 1-1 Hawks (won on penalties)", text(kickoff, R.id.title));
		assertEquals(View.VISIBLE, kickoff.findViewById(R.id.live).getVisibility());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.live).getVisibility());

		// Under the 24-hour setting, a newly built adapter shows the span as HH:mm.
		Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
		View later = new SoccerChannelAdapter(activity, activity.matches).getView(2, null, list);
		assertTrue(text(later, R.id.date).matches("\\d\\d:\\d\\d\n ~ \\d\\d:\\d\\d"));
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		PlayActivity activity = start("127.0.0.1");
		// BACK asks first. No closes the dialog and the activity stays; Yes finishes it.
		key(activity, KeyEvent.KEYCODE_BACK);
		ExitConfirmDialog exit = latest(ExitConfirmDialog.class);
		exit.findViewById(R.id.no).performClick();
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());
		key(activity, KeyEvent.KEYCODE_BACK);
		latest(ExitConfirmDialog.class).findViewById(R.id.yes).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutTheServerNothingPlays() throws Exception {
		PlayActivity activity = start("127.0.0.2");
		assertEquals(1, activity.channels.size());
		assertEquals("", activity.currentChannelId);
		assertEquals(Player.STATE_IDLE, activity.player.getPlaybackState());
		key(activity, KeyEvent.KEYCODE_MENU);
		assertEquals(1, latest(MenuDialog.class).<ListView>findViewById(R.id.menu).getCount());
	}
}
