/*
 * Robolectric tests of the application's start and the stores it shares. Each test gets the
 * application the runner builds, with the static state of MyApplicationMain set up by its
 * onCreate. The tests check the auth managers, the preference provider, PIN and token storage, the
 * error texts, the upgrade of an older EPG database, and the toast shown when the network is lost.
 */
package com.valvibex.iptvauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/** The app as installed over an old version: a plain athiptvepg.db is left before the start. */
	public static class UpgradedApp extends DeviceApplication {
		/**
		 * Writes an epg table with two rows under the old file name before the start runs, so the
		 * start sees a device that already has that file.
		 */
		@Override
		public void onCreate() {
			File old = getDatabasePath("athiptvepg.db");
			old.getParentFile().mkdirs();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
			db.execSQL("create table epg(chid text, type int, start int, stop int, title text, descr text)");
			db.execSQL("insert into epg values('ch1', 0, 100, 200, 'News', 'Evening news')");
			db.execSQL("insert into epg values('ch2', 0, 200, 300, 'Film', '')");
			db.close();
			// Any -journal file the test finds later then comes from the start, not from this
			// setup.
			new File(old.getPath() + "-journal").delete();
			// Called last, so ANDROID_ID is already set and the old file already exists when
			// MyApplicationMain.onCreate runs.
			super.onCreate();
		}
	}

	@Test
	public void startInitialisesBothAuthManagers() {
		MyApplicationMain app = (MyApplicationMain) RuntimeEnvironment.getApplication();
		assertEquals(app, MyApplicationMain.getInstance());
		assertNotNull(AuthManager.prefDatabase);
		assertNotNull(MyApplicationMain.getIptvAuth().epgDatabase);
		assertNotNull(MyApplicationMain.getIptvAuth().settingsDatabase);
		assertNotNull(MyApplicationMain.getVodAuth().writeDb);
		assertNotNull(AuthManager.apiClient);
		// The port must fall in [16100, 24292) and must be the one kept in the iptv preferences.
		assertTrue(AuthManager.bindPort >= 16100 && AuthManager.bindPort < 16100 + 8192);
		assertEquals(AuthManager.bindPort, app.getSharedPreferences("iptv", Context.MODE_PRIVATE).getInt("bindPort", 0));
		assertNotNull(AuthManager.getTlsContext());
	}

	@Test
	public void providerSharesTheAuthStore() {
		RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MyContentProvider.class, "com.valvibex.iptvauth.MyContentProvider");
		Context context = RuntimeEnvironment.getApplication();
		Uri uri = Uri.parse("content://com.valvibex.iptvauth.MyContentProvider/pref");
		ContentValues values = new ContentValues();
		values.put("auth_ip", "127.0.0.1");
		values.put("auth_id", "user1");
		values.put("pin_code", "4321");
		values.put("favourite", "x");
		// Four values go in but only three rows are written, because favourite is not a stored
		// key.
		assertEquals(3, context.getContentResolver().update(uri, values, null, null));

		Cursor c = context.getContentResolver().query(uri, new String[]{"_key", "_value"}, null, null, null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(c.getString(0)).append('=').append(c.getString(1)).append(';');
		}
		c.close();
		// Rows come back ordered by key, not in the order they were put.
		assertEquals("auth_id=user1;auth_ip=127.0.0.1;pin_code=4321;", rows.toString());
		// The provider writes the same store that the IPTV auth manager reads.
		assertEquals("127.0.0.1", MyApplicationMain.getIptvAuth().getAuthIp());
	}

	@Test
	public void pinAndTokensAreStored() {
		RuntimeEnvironment.getApplication();
		AuthManager auth = MyApplicationMain.getIptvAuth();
		// With nothing saved, the PIN is 0000.
		assertEquals("0000", auth.getPinCode());
		auth.savePinCode("2580");
		assertEquals("2580", auth.getPinCode());
		assertFalse(auth.isAuthActivated());
		auth.saveAuthStatus(true);
		assertTrue(auth.isAuthActivated());
		auth.saveAuthStatus(false);
		assertFalse(auth.isAuthActivated());
		// The apostrophe checks that a quote inside a value is stored and read back unchanged.
		auth.saveAccessToken("it's-a-token");
		assertEquals("it's-a-token", auth.getAccessToken());
	}

	@Test
	public void errorCodesGiveTheirTexts() {
		MyApplicationMain app = (MyApplicationMain) RuntimeEnvironment.getApplication();
		assertEquals(app.getString(R.string.auth_fail_expired), MyApplicationMain.getErrorMessage("ERROR_3"));
		// With isMobile false, the message starts with the device_stb text and a colon.
		MyApplicationMain.isMobile = false;
		assertEquals(app.getString(R.string.device_stb) + ":" + app.getString(R.string.auth_fail_device_not_allowed),
				MyApplicationMain.getErrorMessage("ERROR_11"));
		// A code with no text of its own comes back as E- followed by its number.
		assertEquals("E-99", MyApplicationMain.getErrorMessage("ERROR_99"));
	}

	@Test
	@Config(application = UpgradedApp.class)
	public void startUpgradesThePlainEpgDatabase() {
		Context app = RuntimeEnvironment.getApplication();
		File old = app.getDatabasePath("athiptvepg.db");
		// After the start, the old file and its journal and WAL files are gone, and
		// athiptvepg_v2.db holds both rows, with News first by start time.
		assertFalse(old.exists());
		assertFalse(new File(old.getPath() + "-journal").exists());
		assertFalse(new File(old.getPath() + "-wal").exists());
		assertTrue(app.getDatabasePath("athiptvepg_v2.db").exists());
		Cursor c = MyApplicationMain.getIptvAuth().epgDatabase.rawQuery("select chid, title from epg order by start", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("News", c.getString(1));
		c.close();
	}

	@Test
	public void lostNetworkShowsToast() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the broadcast's receiver runs only once the main looper is
		// idled, and it then posts the toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());
	}
}
