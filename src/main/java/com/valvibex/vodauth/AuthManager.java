package com.valvibex.vodauth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import com.valvibex.iptvauth.AppPrefs;
import com.valvibex.iptvauth.LibLoader;
import com.valvibex.iptvauth.MyApplicationMain;

import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import app.media.MainDbHelper;

/**
 * The VOD side's session: its settings, databases and player state. Sign-in tokens, TLS and
 * credentials are those of the app's account, kept by the IPTV AuthManager.
 */
public class AuthManager {
    /**
     * Static, so it is set by the most recently constructed session and shared by all of them.
     */
    static Application appContext;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    // 1 = MediaPlayer, 3 = ExoPlayer
    public static int playerType;
    public static boolean debugEnabled;
    public static String portalServerUrl;
    public static String mainServerUrl;
    // the movie API's lookup by IMDb id (only the series dialog's unused SD lookup reads it)
    public static String movieIdApiUrl = "http://vod-update.example/VodAPI/movie/";
    public static int refreshIntervalSec = 30;
    public static long pausedAt;
    public static long resumedAt;
    public static long pauseDuration;

    MainDbHelper dbHelper;
    public SQLiteDatabase readDb;
    public SQLiteDatabase writeDb;
    // paused ExoPlayer position in ms, -1 = none
    public int pausedPosition = -1;
    public HashMap<String, String> languageNames = new HashMap<>();
    // source mode: 3 = a downloaded file, 17 = the local buffer
    int sourceMode;
    // buffered part of the local buffer in per mille
    long bufferSize;
    long downloadProgress;
    long downloadTotal;
    // the voddown row (mid) of the downloaded file that plays in mode 3
    String downloadMid = "";

    public AuthManager(Application application) {
        appContext = application;
    }

    /**
     * Must run before the rest of the session is used, because prefs, prefsEditor and both
     * databases are null until then. Both databases open with the same LibLoader key.
     */
    public void initialize() {
        AuthManager.prefs = appContext.getSharedPreferences("vod", Context.MODE_PRIVATE);
        AuthManager.prefsEditor = AuthManager.prefs.edit();
        dbHelper = new MainDbHelper(appContext);
        writeDb = dbHelper.getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(appContext));
        readDb = dbHelper.getReadableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(appContext));
        // Both servers use the saved authip, or the default address when none is saved: the portal
        // over https on port 16000 and the main server over http on 16001.
        String authIp = AppPrefs.prefs.getString("authip", "203.0.113.10");
        portalServerUrl = "https://" + authIp + ":16000";
        mainServerUrl = "http://" + authIp + ":16001";
        // Maps each ISO language code to its name in the device's default language, for example
        // "de" to "German" on an English device.
        for (String code : Locale.getISOLanguages())
            languageNames.put(code, new Locale(code).getDisplayLanguage());
    }

    /**
     * TLS, hostname checks, user agent and credentials all come from the IPTV side. This class
     * keeps none of them.
     */
    public static SSLContext getSslContext() {
        return com.valvibex.iptvauth.AuthManager.getTlsContext();
    }

    public static HostnameVerifier getHostnameVerifier() {
        return com.valvibex.iptvauth.AuthManager.getHostnameVerifier();
    }

    public static String getUserAgent() {
        return MyApplicationMain.buildUserAgentString();
    }

    public static String getAuthKeyName(int authType, byte[] authData) {
        return com.valvibex.iptvauth.AuthManager.describeAuthType(authType, authData);
    }

    public String getLibKey() {
        return com.valvibex.iptvauth.AuthManager.getAuthCredentials();
    }

    public String decodeError(String code) {
        return MyApplicationMain.getIptvAuth().translateErrorCode(code);
    }

    public String getMediaDirectory() {
        return MyApplicationMain.getIptvAuth().getMediaDirectory();
    }

    /**
     * Tokens are read and saved through the IPTV session, so both sides always use the same pair.
     */
    public String getAccessToken() {
        return MyApplicationMain.getIptvAuth().getAccessToken();
    }

    public String getRefreshToken() {
        return MyApplicationMain.getIptvAuth().getRefreshToken();
    }

    public void setAccessToken(String token) {
        MyApplicationMain.getIptvAuth().saveAccessToken(token);
    }

    public void setRefreshToken(String token) {
        MyApplicationMain.getIptvAuth().saveRefreshToken(token);
    }

    public String getAuthId() {
        return MyApplicationMain.getIptvAuth().getAuthId();
    }

    public void setAuthXml(String xml) {
        MyApplicationMain.getIptvAuth().saveAuthXml(xml);
    }

    public void setAuthExpire(long expire) {
        MyApplicationMain.getIptvAuth().saveAuthExpire(expire);
    }

    public int getSourceMode() {
        return sourceMode;
    }

    public void setSourceMode(int mode) {
        sourceMode = mode;
    }

    /**
     * The part that can play, in per mille: in mode 3 the download's (1000 once its voddown row is
     * finished, else the running download's share), otherwise the local buffer's.
     */
    public long getBufferSize() {
        // In any mode other than 3, the value is the one LocalBuffer last set.
        if (sourceMode != 3)
            return bufferSize;
        // If there is no row for downloadMid, the download counts as not finished.
        Cursor c = readDb.rawQuery("select status from voddown where mid=?", new String[] {downloadMid});
        boolean finished = c.moveToFirst() && c.getInt(0) == 1;
        c.close();
        // For example, 30,000,000 of 120,000,000 bytes gives 250. An unknown total (0, or -1 when
        // the server sends no length) gives 0.
        return finished ? 1000 : downloadTotal > 0 ? downloadProgress * 1000 / downloadTotal : 0;
    }

    public long getDownloadProgress() {
        return downloadProgress;
    }

    public long getDownloadTotal() {
        return downloadTotal;
    }

    /** The app has one parental PIN: the live side's pin_code. */
    public String getPinCode() {
        return MyApplicationMain.getIptvAuth().getPinCode();
    }

    public void setPinCode(String pinCode) {
        MyApplicationMain.getIptvAuth().savePinCode(pinCode);
    }

    /** A series' episode list (<IPTVList><Item .../></IPTVList>) on the catalogue's server. */
    public String getEpisodeListUrl(String seriesMid) {
        // Built from the current auth IP on every call, so a changed server takes effect at once.
        return "http://" + MyApplicationMain.getIptvAuth().getAuthIp() + ":16001/VodAPI/series/" + seriesMid + ".xml";
    }
}
