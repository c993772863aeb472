package com.valvibex.vodauth;

import static com.valvibex.iptvauth.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvibex.iptvauth.Device;
import com.valvibex.iptvauth.MyApplicationMain;
import com.valvibex.iptvauth.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.EpisodeDialog;
import app.dialogs.SeriesMoreDialog;
import model.MediaItem2;
import standin.StandInServer;

/** The VOD side's other screens, from the catalogue's start (on a TV's screen). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class VodScreensTest {
	/**
	 * Category URL that showGrid hands to the category browser; showGrid expects three tiles from
	 * it.
	 */
	static final String PAGE = "http://vod-update.example/VodAPI/more/series.xml";
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Server and saved address come before Device.start, which runs last.
		StandInServer.start();
		MyApplicationMain.getIptvAuth().saveAuthIp("127.0.0.1");
		activity = Device.start(R.string.app_name);
	}

	static String text(Dialog dialog, int id) {
		// Throws if the id is missing from the dialog or is not a TextView.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Clicks a list's row as a user does (the row's view is the click's anchor). */
	static void click(ListView list, int position) {
		// Idling first lets the list lay out its children; idling after runs whatever the click
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt takes an index among the laid-out rows, so the first visible position is
		// subtracted: position 2 with first visible 0 is child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads only the laid-out children, so rows scrolled off screen are not returned.
	 */
	static List<String> rows(ListView list, int textId) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		return texts;
	}

	int count(String sql, String... args) {
		return count(activity.authManager.readDb, sql, args);
	}

	static int count(net.sqlcipher.database.SQLiteDatabase db, String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** "more" on a category, as the home rows (VodAdapter) open it. */
	RecyclerView showGrid() throws Exception {
		// The URL is set before the dialog is shown under the same title.
		activity.categoryBrowser.setTitleAndUrl("Series", PAGE);
		activity.categoryBrowser.showWithTitle("Series");
		RecyclerView grid = activity.categoryBrowser.findViewById(R.id.series);
		// Waits until the grid is visible and has laid out its three tiles.
		await(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 3);
		return grid;
	}

	@Test
	public void aChannelTileSwitchesToLiveTv() {
		RecyclerView row = new RecyclerView(activity);
		row.setLayoutManager(new LinearLayoutManager(activity));
		// A one-item row is built directly on VodAdapter. A click on it stores channel id "3" as
		// lastChId, hides vodRoot and starts the iptvauth PlayActivity.
		row.setAdapter(new VodAdapter(activity, new ArrayList<>(List.of(
				new MediaItem2(5, "3", "Sport Two", false, "", "", "", "", "", "", "", 0, false)))));
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(row, 400, 200);
		// Lays out the row, so getChildAt(0) has a tile to click.
		shadowOf(Looper.getMainLooper()).idle();
		row.getChildAt(0).performClick();
		assertEquals("3", com.valvibex.iptvauth.AuthManager.prefs.getString("lastChId", ""));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.vodRoot).getVisibility());
		assertEquals(com.valvibex.iptvauth.PlayActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSeriesCategoryOpensInTheCategoryGridAndASeriesShowsItsEpisodes() throws Exception {
		await(() -> activity.vodCategoryList.getCount() == 4);
		// Position 2 of the four catalogue categories is the series category.
		click(activity.vodCategoryList, 2);
		await(() -> activity.categoryBrowser.isShowing());
		RecyclerView grid = activity.categoryBrowser.findViewById(R.id.series);
		// This category has two tiles, whereas showGrid's page has three.
		await(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 2);
		assertEquals("Series", text(activity.categoryBrowser, R.id.title));
		// Opening the category in the grid leaves the activity's own vodItems empty.
		assertEquals(0, activity.vodItems.size());
		grid.getChildAt(1).performClick();
		ListView seasons = activity.seriesDialog.findViewById(R.id.season);
		await(() -> activity.seriesDialog.isShowing() && seasons.getAdapter().getCount() == 1);
		click(seasons, 0);
		assertEquals(List.of("Take Off"), rows(activity.seriesDialog.findViewById(R.id.episode), R.id.title));
	}

	@Test
	public void categoryGridShowsItsTitlesPagesAndLetters() throws Exception {
		RecyclerView grid = showGrid();
		SeriesMoreDialog dialog = activity.categoryBrowser;
		assertEquals("Series", text(dialog, R.id.title));
		int span = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
		// The page count is the tile count divided by the span and rounded up: span 4 gives
		// (3+3)/4 = 1, so "1 / 1"; span 2 gives (3+1)/2 = 2, so "1 / 2".
		assertEquals("1 / " + (3 + span - 1) / span, text(dialog, R.id.tvPage));
		assertEquals("Paper Moons", ((TextView) grid.getChildAt(2).findViewById(R.id.genre)).getText().toString());
		ListView letters = dialog.findViewById(R.id.listviewLetter);
		assertEquals(View.VISIBLE, letters.getVisibility());
		assertEquals(List.of("H"), rows(letters, R.id.tvTitle));

		// Choosing "H" narrows the grid to the one title starting with it.
		click(letters, 0);
		await(() -> grid.getAdapter().getItemCount() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Harbour Lights", ((TextView) grid.getChildAt(0).findViewById(R.id.genre)).getText().toString());
		// The letter page's own letters leave the list as it is.
		assertEquals(1, letters.getAdapter().getCount());
	}

	@Test
	public void seriesShowsSeasonsAndEpisodesPlaysDownloadsAndKeepsAFavourite() throws Exception {
		RecyclerView grid = showGrid();
		grid.getChildAt(0).performClick();
		EpisodeDialog series = activity.seriesDialog;
		assertTrue(series.isShowing());
		ListView seasons = series.findViewById(R.id.season);
		// Both values come from the series load, so waiting for both ensures the episodes are
		// stored; the episode table then holds three rows.
		await(() -> seasons.getAdapter().getCount() == 2 && text(series, R.id.tvDirector).equals("Ana Lima"));
		assertEquals(3, count("select count(*) from episode"));
		assertEquals("The Long Road", text(series, R.id.genre));
		assertEquals("Two brothers drive across the country.", text(series, R.id.infoStory));
		assertEquals(List.of("Season 1", "Season 2"), rows(seasons, R.id.genreName));

		ListView episodes = series.findViewById(R.id.episode);
		click(seasons, 0);
		assertEquals(List.of("Departure", "Crossroads"), rows(episodes, R.id.title));

		// Play: the entry with a text plays, the one without is left out; download beside it.
		click(episodes, 0);
		// The popup has two entries here: play, and download beside it.
		ListPopupWindow menu = popup(series);
		assertEquals(2, menu.getListView().getAdapter().getCount());
		menu.performItemClick(0);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://media.example/vod/movie.mp3", play.getStringExtra("com.valvibex.vod.PlayActivity.PlayUrl"));
		assertEquals("s100e1", play.getStringExtra("com.valvibex.vod.PlayActivity.Mid"));
		assertEquals("Departure", play.getStringExtra("com.valvibex.vod.PlayActivity.PlayTitle"));
		assertEquals("s100e1", AuthManager.prefs.getString("playingEpisodeMid", ""));
		// The stored database id must match the _id of the played episode's row.
		assertEquals(count("select _id from episode where mid='s100e1'"), AuthManager.prefs.getInt("playingEpisodeDbId", -1));

		click(episodes, 0);
		popup(series).performItemClick(1);
		// The download entry adds a voddown row with the episode's mid and URL.
		assertEquals(1, count("select count(*) from voddown where mid='s100e1' and url='http://media.example/vod/movie.mp3'"));

		// Season 2 holds only the locked episode: its stream (m3u8) has no download entry, and it plays after the PIN.
		click(seasons, 1);
		assertEquals(List.of("Homecoming"), rows(episodes, R.id.title));
		click(episodes, 0);
		menu = popup(series);
		// The m3u8 episode's menu has only its play entry.
		assertEquals(1, menu.getListView().getAdapter().getCount());
		menu.performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog pin = ShadowDialog.getLatestDialog();
		assertTrue(pin instanceof PinDialog && pin.isShowing());
		// Nothing starts until the PIN is entered.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Four presses of 0 enter "0000", the PIN that
		// changePinChecksTheCurrentAndNewPinThenUnlocks finds set. Each press sends key down and
		// key up and then idles.
		for (int i = 0; i < 4; i++) {
			pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
			pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("s100e3", shadowOf(activity).getNextStartedActivity().getStringExtra("com.valvibex.vod.PlayActivity.Mid"));

		View heart = series.findViewById(R.id.layoutFav);
		heart.performClick();
		// A favourite is stored by the series title and its id, and favoritesChanged is set.
		assertEquals(1, count("select count(*) from favlist where genre='The Long Road' and genreUrl='s100'"));
		assertTrue(activity.favoritesChanged);
		// Listed beside the grid once the dialog closes; choosing it there opens its episodes.
		series.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// The favourite reaches sideItems after the dismiss has been idled.
		assertEquals("The Long Road", activity.sideItems.get(0).getTitle());
		click(activity.sideList, 0);
		await(() -> series.isShowing() && seasons.getAdapter().getCount() == 2);
		// A second click on the heart removes the favourite again, leaving favlist empty.
		heart.performClick();
		assertEquals(0, count("select count(*) from favlist"));

		// A series whose episode list is cut off lists nothing, not the last series' episodes.
		series.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// The third tile's episode list is cut off. After the progress bar hides, the season list
		// must be empty rather than still showing The Long Road's seasons.
		grid.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> series.findViewById(R.id.pbHeaderProgress).getVisibility() == View.GONE);
		assertEquals(0, seasons.getAdapter().getCount());
	}

	static ListPopupWindow popup(EpisodeDialog dialog) throws Exception {
		// Reads the private field episodeMenu by name, so renaming that field breaks this helper.
		java.lang.reflect.Field f = EpisodeDialog.class.getDeclaredField("episodeMenu");
		f.setAccessible(true);
		ListPopupWindow menu = (ListPopupWindow) f.get(dialog);
		assertTrue(menu.isShowing());
		return menu;
	}

	Dialog menu() {
		// Only the MENU key-down is sent; the dialog it opens is taken as the latest shown dialog.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		return menu;
	}

	void favourite(String mid) {
		// Writes a favourite straight into favmovie with only mid and title set. loadFavorites
		// must then be called before the side list shows it.
		activity.dbHelper.writableDb.execSQL("insert into favmovie(mid, name, url, url2, srt, pg, genre, urlmap) values(?,?,'','','',0,'','')",
				new Object[] {mid, "Title " + mid});
	}

	@Test
	public void menuActionsDoWhatTheirCodesSay() throws Exception {
		await(() -> activity.vodGrid.getChildCount() == 7);
		Dialog menu = menu();
		// A click on a grid tile while the menu is open closes the menu.
		activity.vodGrid.getChildAt(0).performClick();
		assertFalse(menu.isShowing());
		assertFalse(activity.isMenuOpen());

		menu = menu();
		ListView list = menu.findViewById(R.id.menu);
		// With the grid focused, the menu holds three entries; position 1 is Search and position 2
		// is Settings.
		assertEquals(List.of("Favorites", "Search", "Settings"), rows(list, R.id.menu));
		click(list, 1);
		assertFalse(menu.isShowing());
		assertTrue(activity.categoryBrowser.isShowing());
		assertEquals("Search", text(activity.categoryBrowser, R.id.title));
		activity.categoryBrowser.dismiss();

		click(menu().findViewById(R.id.menu), 2);
		// Settings is guarded by a PIN prompt.
		assertTrue(ShadowDialog.getLatestDialog() instanceof app.dialogs.PinDialog);
		ShadowDialog.getLatestDialog().dismiss();

		favourite("f1");
		favourite("f2");
		favourite("f3");
		activity.loadFavorites();
		click(menu().findViewById(R.id.menu), 0);
		// Favorites moves focus to the side list, which adds entries to the menu.
		assertTrue(activity.sideList.hasFocus());

		// On the favourites: Remove (the selected one) and Remove all.
		activity.sideList.setSelection(1);
		list = menu().findViewById(R.id.menu);
		assertEquals(List.of("Favorites", "Remove", "Remove all", "Search", "Settings"), rows(list, R.id.menu));
		click(list, 1);
		assertEquals(0, count("select count(*) from favmovie where mid='f2'"));
		assertEquals(2, activity.sideItems.size());

		// BACK reports -1: nothing happens.
		menu = menu();
		// Closing the menu with BACK removes nothing. In the five-entry menu, position 2 is then
		// Remove all.
		menu.onBackPressed();
		assertFalse(menu.isShowing());
		assertEquals(2, count("select count(*) from favmovie"));
		click(menu().findViewById(R.id.menu), 2);
		assertEquals(0, count("select count(*) from favmovie"));
		assertEquals(0, activity.sideItems.size());
	}

	@Test
	public void linkTreeShowsTheCataloguesRowsWithThumbnailAndQrCode() throws Exception {
		await(() -> activity.vodCategoryList.getCount() == 4);
		// a second start loads the catalogue again, in place of the first load's rows
		activity = Device.start(R.string.app_name);
		await(() -> activity.vodCategoryList.getCount() == 4);
		assertEquals(1, count(activity.dbHelper.db, "select count(*) from linktree"));
		// The red key opens the link tree dialog.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
		Dialog tree = ShadowDialog.getLatestDialog();
		ListView list = tree.findViewById(R.id.listView);
		await(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals("Our site", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.thumb).getVisibility());
		// The QR code is 100 dp wide in pixels: at density 2 that is 200 px.
		int side = (int) (100 * activity.getResources().getDisplayMetrics().density);
		assertEquals(side, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.qr)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void mobileCodeShowsTheCataloguesKeyAsTextAndQrCode() throws Exception {
		await(() -> activity.vodCategoryList.getCount() == 4);
		// The green key opens the mobile code dialog.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog code = ShadowDialog.getLatestDialog();
		assertEquals("PROMO-42", text(code, R.id.tvCode));
		assertNotNull(((ImageView) code.findViewById(R.id.ivCode)).getDrawable());
	}

	void changePin(Dialog dialog, String current, String newPin, String again) {
		((TextView) dialog.findViewById(R.id.current_pin)).setText(current);
		((TextView) dialog.findViewById(R.id.new_pin)).setText(newPin);
		((TextView) dialog.findViewById(R.id.new_pin_again)).setText(again);
		// Fills the three PIN fields and confirms; the dialog stays open unless the change
		// succeeds.
		dialog.findViewById(R.id.btnOk).performClick();
	}

	@Test
	public void changePinChecksTheCurrentAndNewPinThenUnlocks() {
		click(menu().findViewById(R.id.menu), 2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		changePin(dialog, "1111", "4321", "4321");
		assertEquals(activity.getString(R.string.current_ping_wrong), ShadowToast.getTextOfLatestToast());
		changePin(dialog, "0000", "4321", "4322");
		assertEquals(activity.getString(R.string.check_new_pin), ShadowToast.getTextOfLatestToast());
		// Both failures give the same message, so toasts are cleared to prove that the next
		// attempt shows its own toast.
		ShadowToast.reset();
		changePin(dialog, "0000", "432", "432");
		assertEquals(activity.getString(R.string.check_new_pin), ShadowToast.getTextOfLatestToast());
		// Rejected attempts leave the PIN at "0000".
		assertEquals("0000", activity.authManager.getPinCode());

		changePin(dialog, "0000", "4321", "4321");
		assertEquals(activity.getString(R.string.pin_changed), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());

		// The PIN prompt of a locked title now takes the new PIN.
		boolean[] unlocked = {false};
		// A fresh prompt checks that the stored PIN is now the new one: "0000" fails, while "4321"
		// calls onSuccess once the looper is idled.
		PinDialog prompt = new PinDialog(activity).setResultListener(new PinDialog.PinResultListener() {
			public void onSuccess() {
				unlocked[0] = true;
			}

			public void onFailed(int keyCode) {
			}
		});
		prompt.show();
		shadowOf(Looper.getMainLooper()).idle();
		prompt.verifyPin("0000");
		assertFalse(unlocked[0]);
		prompt.verifyPin("4321");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(unlocked[0]);
	}
}
