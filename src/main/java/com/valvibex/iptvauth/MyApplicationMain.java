/*
 * Holds process-wide state for the app as an Application subclass. onCreate stores the single
 * instance, loads SQLCipher, installs Conscrypt on older Android, builds the IPTV and VOD
 * AuthManagers and starts watching connectivity. Most helpers are static and read that stored
 * instance, so they need onCreate to have run first. Host-to-IP pairs added through addHostMapping
 * feed both resolveHost and the QUIC hints in initCronetEngine, and shutdownCronetEngine rebuilds
 * the engine from the current pairs. Other helpers derive device identifiers, turn server error
 * codes into messages, decode service flags and move a plaintext database into an encrypted one.
 */
package com.valvibex.iptvauth;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.sqlcipher.database.SQLiteDatabaseHook;

import org.chromium.net.CronetEngine;
import org.chromium.net.RequestFinishedInfo;
import org.conscrypt.Conscrypt;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import base.BaseApplication;

public class MyApplicationMain extends BaseApplication {
	public static boolean proxyStarted = false;
	public static boolean vodReady = false;
	public static boolean iptvReady = false;
	public static int socksPort = 9050;

	public static boolean isProxyMode = false;
	public static boolean isMobile = false;
	public static String proxyHost = "";

	/**
	 * Built once at class load: each of three bytes is the top bits of an integer constant shifted
	 * right, and the bytes become a three-character string in the default charset.
	 */
	public static final String wrapperKey = new Object(){int t;public String toString(){byte[] buf = new byte[3];t=485241002;buf[0]=(byte)(t>>>17);t=921842078;buf[1]=(byte)(t>>>20);t=1690788097;buf[2]=(byte)(t>>>24);return new String(buf);}}.toString();

	/**
	 * Bit mask filled by setServiceFlags: 1 for iptv, 2 for vod, 4 for vodadult.
	 */
	public static int serviceFlags = 0;
	static RequestFinishedInfo.Listener requestListener;
	static String networkTypeName;
	static AuthManager iptvAuth;
	static com.valvibex.vodauth.AuthManager vodAuth;
	private static MyApplicationMain instance;

	static String userAgent = "Mozilla/5.0 (X11; Linux x86_64) " +
			"AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.149 Safari/537.36";

	public static CronetEngine cronetEngine = null;
	public static boolean quicEnabled = true;
	public static boolean debugMode = false;
	public static boolean cacheEnabled = true;

	public static boolean http2Enabled = true;
	public static boolean retryEnabled = true;
	/**
	 * Stays TYPE_MOBILE until the connectivity receiver first reports an active network.
	 */
	public static int networkType = ConnectivityManager.TYPE_MOBILE;

	/**
	 * Kept as two one-way maps so lookups work in either direction; addHostMapping fills them and
	 * clearHostMappings empties both.
	 */
	public static HashMap<String, String> ipToHost = new HashMap<>();
	public static HashMap<String, String> hostToIp = new HashMap<>();

	/**
	 * Stored with a leading colon; initCronetEngine strips it before parsing the number.
	 */
	public static String quicPortPrimary = ":16890";
	public static String quicPortSecondary = ":16891";
	public static String proxyPortPrimary = ":17890";
	public static String proxyPortSecondary = ":17891";

	/**
	 * One thread, so request-finished callbacks from Cronet run one after another.
	 */
	static Executor ioExecutor = Executors.newSingleThreadExecutor();

	public static void setUserAgent(String ua) {
		userAgent = ua;
	}

	public static boolean isProxyEnabled() {
		return isProxyMode;
	}

	public static void addHostMapping(String ip, String host) {
		if (!ipToHost.containsKey(ip))
			ipToHost.put(ip, host);

		if (!hostToIp.containsKey(host))
			hostToIp.put(host, ip);
	}

	/**
	 * Builds the engine only once. Later calls do nothing until shutdownCronetEngine clears the
	 * field, so hints added afterward take effect only after a rebuild. It needs instance and
	 * iptvAuth, which onCreate sets.
	 */
	public static void initCronetEngine() {
		if (cronetEngine == null) {

			// ":16891" becomes 16891 and ":17891" becomes 17891; only the secondary ports are used
			// for hints.
			int quic_port = Integer.parseInt(quicPortSecondary.replace(":", ""));
			int proxy_port = Integer.parseInt(proxyPortSecondary.replace(":", ""));

			CronetEngine.Builder cronetEngineBuilder = new CronetEngine.Builder(instance);

			cronetEngineBuilder.enableQuic(true);
			cronetEngineBuilder.enableHttp2(http2Enabled);

			// Each mapped hostname gets two QUIC hints, one per port, with the same number as both
			// server and alternate port.
			for (String hostname : ipToHost.values()) {
				cronetEngineBuilder.addQuicHint(hostname, quic_port, quic_port);
				cronetEngineBuilder.addQuicHint(hostname, proxy_port, proxy_port);
			}
			cronetEngine = cronetEngineBuilder.build();
			requestListener = new RequestMetricsListener(ioExecutor,
					iptvAuth.networkStats,
					null, true);

			cronetEngine.addRequestFinishedListener(requestListener);
		}
	}

	/**
	 * Reads the auth_id row from the old plaintext database through the platform SQLite and writes
	 * it to pref.csv in the files directory. It returns early if the database file is absent, and
	 * any failure is swallowed, which can leave a partly written file.
	 */
	private static void exportPrefsToCsv(Context context, String oldDbName) {
		File dbPath = context.getDatabasePath(oldDbName);
		File csvFile = new File(context.getFilesDir(), "pref.csv");

		if (!dbPath.exists()) return;

		SQLiteDatabase db = null;
		Cursor cursor = null;
		FileWriter writer = null;

		try {
			db = SQLiteDatabase.openDatabase(
					dbPath.getPath(),
					null,
					SQLiteDatabase.OPEN_READONLY
			);

			String sql = "SELECT * FROM pref WHERE _key = 'auth_id'";
			cursor = db.rawQuery(sql, null);

			writer = new FileWriter(csvFile);
			String[] columnNames = cursor.getColumnNames();

			while (cursor.moveToNext()) {
				List<String> rowData = new ArrayList<>();

				for (String columnName : columnNames) {
					// Each value is wrapped in double quotes with inner quotes doubled, so a"b is
					// written as "a""b". A null column comes out as the text null in quotes.
					String value = cursor.getString(cursor.getColumnIndex(columnName));

					// 値がnullでない場合、CSVエスケープ処理を行う
					if (value != null) {
						value = value.replace("\"", "\"\"");
					}

					// 値をダブルクォートで囲む
					rowData.add("\"" + value + "\"");
				}

				// 行を出力
				writer.write(TextUtils.join(",", rowData));
				writer.write("\n");
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
			if (writer != null) try { writer.close(); } catch (IOException ignored) {}
		}
	}

	/**
	 * Rewrites the ERROR_ prefix to E- and then swaps known codes for localized strings. For
	 * example, ERROR_10 becomes E-10 and then the another-device message. Codes not listed, such
	 * as ERROR_5, come back as E-5.
	 */
	public static String getErrorMessage(String error) {
		error = error.replace("ERROR_", "E-");

		if (error.equals("E-0")) {
			error = instance.getString(R.string.auth_fail_wrong_id);
		} else if (error.equals("E-1")) {
			error = instance.getString(R.string.auth_fail_unregistered_id);
		} else if (error.equals("E-3")) {
			error = instance.getString(R.string.auth_fail_expired);
		} else if (error.equals("E-9")) {
			error = instance.getString(R.string.auth_fail_msg_retry_later);
		} else if (error.equals("E-10")) {
			error = instance.getString(R.string.auth_fail_another_device_logged_in);
		} else if (error.equals("E-11")) {
			// For E-11 the message is prefixed with the device kind, chosen by isMobile.
			error = (isMobile ? instance.getString(R.string.device_mobile) : instance.getString(R.string.device_stb)) + ":" + instance.getString(R.string.auth_fail_device_not_allowed);
		} else if (error.equals("E-13")) {
			error = instance.getString(R.string.auth_fail_id_not_compatible);
		} else if (error.equals("E-14")) {
			error = instance.getString(R.string.auth_fail_upgrade_app);
		} else if (error.equals("E-22")) {
			error = instance.getString(R.string.auth_fail_id_blocked);
		} else if (error.equals("E-24")) {
			error = instance.getString(R.string.auth_fail_id_device_cannot_use);
		} else if (error.equals("E-25")) {
			error = instance.getString(R.string.auth_fail_id_already_used);
		} else if (error.equals("E-35")) {
			error = instance.getString(R.string.auth_fail_stb_not_registered);
		} else if (error.equals("E-37")) {
			error = instance.getString(R.string.auth_fail_e37);
		}
		return error;
	}

	public static synchronized MyApplicationMain getInstance() {
		return instance;
	}

	public static synchronized AuthManager getIptvAuth() {
		return iptvAuth;
	}

	public static synchronized com.valvibex.vodauth.AuthManager getVodAuth() {
		return vodAuth;
	}

	/**
	 * With a null name it returns the first interface the system lists. With a name, it returns
	 * the first interface whose name matches, ignoring case. If that interface has no hardware
	 * address, or on any exception, it returns an empty string rather than trying the next one.
	 */
	public static String getMacAddress(String interfaceName) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName))
						continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					return "";
				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx < mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				return buf.toString();
			}
		} catch (Exception ex) {  }
		return "";
	}

	public static String fetchPublicIpFromCheckip() throws IOException {
		final org.jsoup.nodes.Document doc = Jsoup.connect("https://www.checkip.org")
				.userAgent(getUserAgent())
				.timeout(5000)
				.get();
		// If the page has no element with id yourip or no h1 inside it, the lookup yields null and
		// the next call throws.
		final Element subDoc = doc.getElementById("yourip");
		final Element headLine = subDoc.select("h1").first();
		return headLine.select("span").text();
	} 

	/**
	 * Tries each service in order and stops at the first whose page text matches the IP_ADDRESS
	 * pattern. If none matches, it returns the text of the last page that loaded, or an empty
	 * string if every request failed.
	 */
	public static String lookupPublicIp()
	{
		List<String> services = new ArrayList<>();
		services.add("https://icanhazip.com/");
		services.add("https://ipinfo.io/ip");
		services.add("https://ifconfig.me/ip");
		services.add("https://ident.me/");

		String result = "";
		for (int i = 0; i < services.size(); i++) {
			String url = services.get(i);
			try {
				org.jsoup.nodes.Document doc = Jsoup.connect(url)
						.userAgent(getUserAgent())
						.timeout(5000)
						.get();
				result = doc.text();
				if (Patterns.IP_ADDRESS.matcher(result).matches()) {
					break;
				}
			}catch(Exception e){

			}
		}
		services.clear();
		return result;
	}

	/**
	 * Returns the mapped IP when one exists; otherwise it returns the input unchanged.
	 */
	public static String resolveHost(String host) {
		String ip = hostToIp.get(host);
		if (ip != null) {
			return ip;
		} else {
			return host;
		}
	}

	/**
	 * android.os.SystemProperties is reached through reflection; any failure, such as the class or
	 * method not being found, returns defVal.
	 */
	public static String getSystemProperty(String key, String defVal) {
		try {
			Class<?> sysPropClass = Class.forName("android.os.SystemProperties");
			Method get = sysPropClass.getMethod("get", String.class, String.class);
			return (String) get.invoke(null, key, defVal);
		} catch (Exception e) {
			return defVal;
		} 
	}

	public static String getUserAgent() {
		return userAgent;
	}

	/**
	 * The Wi-Fi MAC without colons, lowercased. For example, AA:BB:CC:DD:EE:FF gives aabbccddeeff.
	 * If no MAC is found it falls back to ANDROID_ID with non-hex characters removed, cut to 16
	 * characters. If ANDROID_ID is null, the exception is caught and the result is empty.
	 */
	@SuppressLint("HardwareIds")
	public static String getStbId() {
		String mac = getMacAddress("wlan0");
		mac = mac.replace(":", "");

		if (mac.equals("")) {
			try {
				mac = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
				mac = mac.replaceAll("[^0-9a-fA-F]", "");
			} catch (Exception e) {

			}
		}

		if (mac.length() > 16) {
			mac = mac.substring(0, 16);
		}
		return mac.toLowerCase();
	}

	/**
	 * The two strings differ only by the Proxy segment, chosen by isProxyMode. The local variable
	 * shadows the static field, so the stored user agent is left as it was.
	 */
	public static String buildUserAgentString() {
		String userAgent;
		if (isProxyMode)
			userAgent = "com.valvibex.iptvauth/Proxy/1.9.7(26013001)/DUOSTBAUTH/26013001/" + Build.MODEL + "/" + Build.MANUFACTURER + "/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.INCREMENTAL;
		else
			userAgent = "com.valvibex.iptvauth//1.9.7(26013001)/DUOSTBAUTH/26013001/" + Build.MODEL + "/" + Build.MANUFACTURER + "/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.INCREMENTAL;
		return userAgent;
	}

	public static boolean isIptvAllowed() {
		return isIptvFlagSet();
	}

	public static boolean isIptvFlagSet() {
		return (serviceFlags & 1) == 1;
	}

	public static boolean isHostMapped(String ip) {
		if (ipToHost.containsKey(ip)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reflects the last type recorded by the connectivity receiver, not a fresh query.
	 */
	public static boolean isWifiOrEthernet() {
		return networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_ETHERNET;
	}

	public static String hashString(String data) {
		return sha256Hex(data.getBytes());
	} 

	/**
	 * Returns 64 uppercase hex characters. Adding 0x100 forces three hex digits, and substring(1)
	 * drops the leading 1 to zero-pad each byte; 0x0A gives 266, then "10a", then "0a". If SHA-256
	 * is unavailable, it returns a non-hash string ending in the current time.
	 */
	public static String sha256Hex(byte[] data) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			return data + "-" + System.currentTimeMillis();
		}
		try {
			md.update(data);
		} catch (Exception ex) {
		}
		byte[] byteData = md.digest();

		int len = byteData.length;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}

		return sb.toString().toUpperCase();
	}

	/**
	 * Copies the plaintext database name.db into an encrypted name_v2.db keyed with password, then
	 * deletes the old file and its journal, WAL and shm files. On any failure it closes and
	 * deletes the new file, so the old one stays and a later call can try again.
	 */
	public static void migrateDatabase(Context context, String oldDbName, int newVersion, String password) {
		File oldDbPath = context.getDatabasePath(oldDbName + ".db");
		File newDbPath = context.getDatabasePath(oldDbName + "_v2.db");

		if (!oldDbPath.exists()) {
			return;
		}

		// Sets the KDF iteration count to 32000 both as the default before keying and on the
		// connection after keying, so the file is written with that count.
		SQLiteDatabaseHook altKeyHook = new SQLiteDatabaseHook() {
			@Override
			public void postKey(net.sqlcipher.database.SQLiteDatabase database) {
				database.execSQL("PRAGMA kdf_iter = 32000");
			}

			@Override
			public void preKey(net.sqlcipher.database.SQLiteDatabase database) {
				database.execSQL("PRAGMA cipher_default_kdf_iter = 32000");
			}
		};

		net.sqlcipher.database.SQLiteDatabase newDb = null;
		try {

			// For athiptv only, the auth_id row is first saved to pref.csv from the plaintext
			// file, before it is deleted.
			if (oldDbName.equals("athiptv")) {
				exportPrefsToCsv(context, "athiptv.db");
			} 

			// An existing target is only logged; it is then opened with the same password and the
			// export runs into it.
			if (newDbPath.exists()) {
				Log.e("MyApplicationMain", newDbPath.getAbsolutePath() + " exists alreay!!");
			}

			newDb = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(
					newDbPath,
					password,
					null,
					altKeyHook
			);

			// Attaching with an empty key opens the old file as an unencrypted database, which
			// sqlcipher_export then copies into the encrypted main database.
			String attachSql = "ATTACH DATABASE '" + oldDbPath.getAbsolutePath() + "' AS plaintext KEY '';";
			newDb.rawExecSQL(attachSql);

			newDb.rawExecSQL("SELECT sqlcipher_export('main', 'plaintext');");
			newDb.rawExecSQL("DETACH DATABASE plaintext;");

			newDb.rawExecSQL("PRAGMA journal_mode=WAL;");
			// Stamps newVersion so the open helper sees the schema as current.
			newDb.rawExecSQL("PRAGMA user_version = " + newVersion + ";");
			newDb.close();

			String[] suffixes = {"", "-journal", "-wal", "-shm"};

			for (String suffix : suffixes) {
				File oldFile = new File(oldDbPath.getPath() + suffix);
				if (oldFile.exists()) { 
					oldFile.delete(); 
				}
			} 
		} catch (Exception e) { 
			try {
				if (newDb != null) {
					newDb.close();
				}
				if (newDbPath.exists()) {
					newDbPath.delete();
				}
			} catch (Exception e2) {

			}
		} 
	} 

	/**
	 * Synchronized, unlike initCronetEngine. The listener is removed before shutdown. An
	 * IllegalStateException from shutdown returns early and leaves the current engine in place;
	 * any other exception drops the engine, and a rebuild follows.
	 */
	public static synchronized void shutdownCronetEngine() {

		if (cronetEngine != null && requestListener != null) {
			try {
				cronetEngine.removeRequestFinishedListener(requestListener);
			} catch (Exception e) {
			}
			requestListener = null;
		}

		try {
			if (cronetEngine != null) {
				cronetEngine.shutdown();
				cronetEngine = null;
			}
		} catch (IllegalStateException ise) {
			return;
		} catch (Exception e) {
			cronetEngine = null;
		}
		initCronetEngine();
	}

	public static void clearHostMappings() {
		ipToHost.clear();
		hostToIp.clear();
	}

	/**
	 * Resets the mask and sets one bit per recognised comma-separated name. For example, iptv,vod
	 * gives 3. Items are not trimmed, so " vod" sets nothing.
	 */
	public static void setServiceFlags(String services) {
		serviceFlags = 0;
		String[] items = services.split(",");
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals("iptv")) {
				serviceFlags |= 1;
			} 
			if (items[i].equals("vod")) {
				serviceFlags |= 2;
			} 
			if (items[i].equals("vodadult")) {
				serviceFlags |= 4;
			}
		}
	}

	ConnectivityManager connectivityManager = null;
	/**
	 * On each connectivity change it records the active network's type and name. With no active
	 * network, it falls back to TYPE_MOBILE with an empty name and shows a centered disconnected
	 * toast.
	 */
	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (connectivityManager == null) {
					connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				}

				if (connectivityManager != null) {
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
					if (networkInfo != null) {
						networkType = networkInfo.getType();
						networkTypeName = networkInfo.getTypeName();

						if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
							networkInfo.getType();
						}
					} else {
						networkType = ConnectivityManager.TYPE_MOBILE;
						networkTypeName = "";
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.network_disconnected), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because the static helpers and the AuthManager constructors below read it.
		instance = this;

		// SQLCipher native libraries must be loaded before any encrypted database is opened.
		net.sqlcipher.database.SQLiteDatabase.loadLibs(instance);

		// Below Android 10, Conscrypt is put at highest priority, only if not already registered,
		// and becomes the default TLS socket factory for HttpsURLConnection.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			Provider conscryptProvider = Conscrypt.newProvider();
			if (Security.getProvider(conscryptProvider.getName()) == null) {
				Security.insertProviderAt(conscryptProvider, 1);
				try {
					SSLContext sslCtx = SSLContext.getInstance("TLS", conscryptProvider.getName());
					sslCtx.init(null, null, null);
					HttpsURLConnection.setDefaultSSLSocketFactory(sslCtx.getSocketFactory());
				} catch (Exception ex) {
				}
			} 
		}

		// The IPTV manager must exist before initCronetEngine, which reads its networkStats.
		iptvAuth = new AuthManager(instance);
		iptvAuth.initialize();

		vodAuth = new com.valvibex.vodauth.AuthManager(instance);
		vodAuth.initialize();

		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, intentFilter);
	} 

	public void onBootHook() {
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Frees Glide's in-memory image cache when the system reports low memory.
		Glide.get(instance).clearMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Glide.get(instance).trimMemory(level);
	}
}
