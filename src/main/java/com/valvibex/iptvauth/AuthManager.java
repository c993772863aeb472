/*
 * Holds the process-wide authentication and networking state for the IPTV client: server URLs,
 * timeout and retry tuning, TLS trust managers and SSL contexts built from bundled certificates,
 * and handles to SQLCipher databases. initialize() must run before the rest is used, because it
 * creates the shared preferences, picks a persistent bind port, builds the trust managers and SSL
 * contexts from assets, and opens the settings, pin and EPG databases; until then prefs,
 * prefDatabase and the contexts are null. Each outgoing URL is matched by selectSslContext or
 * selectTrustManager against the stored auth IP and the update API host to pick its context.
 * Tokens, PIN and auth status live as key/value rows of the pref table, written with insert or
 * replace and read back with a default when the row is missing. Most fields are static, so all
 * instances share them.
 */
package com.valvibex.iptvauth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Patterns;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.FileUtils;

import data.EpgDbHelper;
import app.channels.NetworkStats;
import app.channels.PinDbHelper;
import app.channels.SettingsDbHelper;
import tls.CertEntry;

/**
 * The constructor stores the Application in a static field, so static helpers such as
 * getAuthCredentials always use the application passed to the most recently constructed instance.
 */
public class AuthManager {
    public static long lastLoginTime;
    public static boolean certCheckEnabled = true;
    public static String primaryApiUrl = "https://203.0.113.10:16000/";
    public static String secondaryApiUrl = "https://203.0.113.10:8283";
    public static String httpApiUrl = "http://203.0.113.10:16001/";
    public static String fallbackUrl = "http://203.0.113.10:16001/";
    public static boolean authorized;
    public static long cacheTimeoutSeconds = 600L;
    public static boolean supported;
    public static int playerType = 1;
    public static boolean updatesChecked;
    public static boolean networkReady;
    /**
     * Built in initialize from the same asset certificate as the primary pair; it stays null if
     * loading that certificate fails.
     */
    static SSLContext tlsContext;
    static X509TrustManager rootTrustManager;
    public static boolean forceOffline;
    public static SSLContext updateSslContext;
    public static long totalSessions;
    public static boolean debugMode;
    static Application appContext;
    public static SharedPreferences prefs;
    public static SQLiteDatabase prefDatabase;
    public static SharedPreferences.Editor prefsEditor;
    static X509TrustManager primaryTrustManager;
    public static X509TrustManager secondaryTrustManager;
    static HostnameVerifier hostnameVerifier;
    public static long lastNetworkTime;
    public static int pendingCount;
    public static int sleepInterval;
    public static int flowCount;
    public static int streamIndex;
    public static int loginErrorCount;
    public static int pollCount;
    public static int queueSize;
    public static int serverIndex;
    public static long uptimeStart;
    /**
     * Both locks are reentrant, so each successful tryLock must be matched by one unlock on the
     * same thread; unlocking from another thread throws IllegalMonitorStateException.
     */
    private static Lock fetchLock = new ReentrantLock();
    private static Lock configLock = new ReentrantLock();
    /**
     * Stays -1 until initialize replaces it with the stored port or a newly resolved one.
     */
    public static int bindPort = -1;
    /**
     * Empty until initialize builds it from the set-top-box id.
     */
    public static String deviceTag = "";
    static SSLContext primarySslContext = null;
    static SSLContext secondarySslContext = null;
    static ArrayList<String> excludedHosts = new ArrayList<>();
    public static long pollIntervalMs = 5000L;
    public static long timeoutMultiplier = 12L;
    /**
     * Derived once at class load from the defaults: 12 * 5000 = 60000 ms; setPollInterval
     * recomputes it.
     */
    public static long baseTimeoutMs = pollIntervalMs * timeoutMultiplier;
    /**
     * 60000 + 5000 * 2 = 70000 ms with the defaults.
     */
    public static long totalTimeout = baseTimeoutMs + pollIntervalMs * 2L;
    /**
     * One retry step per 5 seconds of poll interval: 5000 / 5000 = 1 by default.
     */
    public static int minRetryCount = (int) (pollIntervalMs / 5000L);
    public static boolean fallbackEnabled = false;
    public static boolean cacheEnabled = true;
    public static int maxConnections = 50;
    /**
     * Copies minRetryCount (1) at class load; setPollInterval does not update it.
     */
    public static int defaultIndex = minRetryCount;
    /**
     * Thirteen delays in milliseconds, rising from 5 s to a ceiling of 65 s that repeats for the
     * last five entries.
     */
    public static int[] retryBackoffs = new int[]{5000, 5000, 10000, 15000, 25000, 35000, 45000, 55000, 65000, 65000, 65000, 65000, 65000};
    public static boolean paused = false;
    public static boolean strictMode = false;
    public static long backoffFactor = 2L;
    public static int maxErrors = 10;
    public static int requestTimeoutMs = 30000;
    public static int serverVersion = 0x2;
    public static int clientVersion = 0x2;
    public static boolean errorDetected = false;
    public static int connectTimeout = 4000;
    public static int readTimeout = 4000;
    public static int socketTimeoutMs = 10000;
    public static long sessionLifetime = 10800L;
    static boolean ipBlocked = false;
    public static int randomSeed = 0;
    public static ApiClient apiClient = null;
    public static long lastUpdateRequest = 0;
    public static long sessionStartTime = 0;
    public static long lastAuthTime = 0;
    public static long retryTotal = 0;
    public static long lastRequestTime = 0;
    public static long nextRetryTime = 0;
    public static long lastErrorTime = 0;
    public static long errorCount = 0;
    public static long successCount = 0;
    public static long requestCount = 0;
    public static long cancelCount = 0;
    public static long bytesRead = 0;
    public static long bytesWritten = 0;
    /**
     * -1 is the sentinel for no status yet; resetTimers restores it.
     */
    public static int lastStatusCode = -1;
    public static int unknownStatus = -2;
    public static int errorState = 0;
    /**
     * Captures maxConnections (50) at class load; later changes to maxConnections are not
     * reflected here.
     */
    public static int maxQueueSize = maxConnections;
    public static long delayFactor = 10000L;
    public static long piecesDownloaded = 0;
    public static long torrentsFinished = 0;
    public static int trackerCount = 0;
    public static int trackerPeers = 0;
    public static long trackerReplies = 0;

    private String deviceId;
    String epgUrl;
    SettingsDbHelper settingsHelper;
    public SQLiteDatabase settingsDatabase;
    PinDbHelper pinHelper;
    public EpgDbHelper epgHelper;
    public SQLiteDatabase epgDatabase;
    public int pendingIndex;
    PropertyStore propertyStore;
    private int groupId;
    public int currentIndex = -1;
    private String category = null;
    private boolean activated = false;
    private boolean enabled = true;
    ArrayList<String> ignoredHosts = new ArrayList<>();
    public String publicIp = "";
    ArrayList<String> queuedHosts = new ArrayList<>();
    public boolean busy = false;
    public long lastRefresh = 0;
    NetworkStats networkStats = new NetworkStats(600L);
    private String hostGroupKey = "";
    /**
     * primaryHosts is filled by setHostGroups; matchedHosts holds the subset of those hosts later
     * reported through markHostSeen.
     */
    private ArrayList<String> primaryHosts = new ArrayList<>();
    private ArrayList<String> matchedHosts = new ArrayList<>();
    ArrayList<String> ipList = new ArrayList<>();
    /**
     * Seconds of elapsedRealtime at the last accepted updateIpList call.
     */
    long lastIpUpdateSec = 0;
    boolean flagged = false;
    /**
     * Per-URL certificates added by registerCertificate; findTlsContext and findCertEntry scan it
     * in insertion order, so the first matching entry wins.
     */
    ArrayList<CertEntry> certEntries = new ArrayList<>();
    /**
     * A view over primaryHosts through the inner class, not a separate copy.
     */
    public final HostGroup whitelist = new HostGroup();
    // 0 = not probed yet, 1 = update API reachable, 2 = unreachable
    private int updateApiStatus = 0;

    public AuthManager(Application application) {
        appContext = application;
    }

    public static SSLContext getTlsContext() {
        return tlsContext;
    }

    /**
     * Requires initialize to have created prefs. The empty-string check matters because every URL
     * contains "", so without it an empty authip would send every URL to the primary context. URLs
     * that match neither the auth host nor the update API get the secondary context.
     */
    public static SSLContext selectSslContext(String url) {
        String ip = AuthManager.prefs.getString("authip", "203.0.113.10");
        if (url.contains("203.0.113.20") || (!ip.equals("") && url.contains(ip))) {
            return primarySslContext;
        }
        if (url.contains("https://update-api.example")) {
            return updateSslContext;
        }
        return secondarySslContext;
    }

    public static X509TrustManager getRootTrustManager() {
        return rootTrustManager;
    }

    public static String getUserAgent() {
        return MyApplicationMain.buildUserAgentString();
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Missing properties default to "", which matches none of the three values, so the result is
     * false.
     */
    public static boolean isSpecialDevice() {
        return PropertyStore.getProperty("ro.product.model", "").equals("FLAT") || PropertyStore.getProperty("ro.product.model", "").equals("EVA SLIM") || PropertyStore.getProperty("ro.product.stb", "").equals("IPBOXOTT");
    }

    /**
     * elapsedRealtime counts from boot, including deep sleep, so wall-clock changes do not affect
     * intervals measured with it.
     */
    private long elapsedMillis() {
        return SystemClock.elapsedRealtime();
    }

    public static boolean isIpBlocked() {
        return ipBlocked;
    }

    public static void setIpBlocked(boolean blocked) {
        ipBlocked = blocked;
    }

    /**
     * Does not block. It synchronizes on the lock object's own monitor, which is separate from the
     * lock it guards, and reports failure as false instead of throwing. A thread that already
     * holds the lock gets true again and then needs one more unlockFetch.
     */
    public static boolean tryLockFetch() {
        synchronized (fetchLock) {
            try {
                return fetchLock.tryLock();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Waits up to timeout milliseconds; an interruption while waiting is caught and reported as
     * false.
     */
    public static boolean tryLockFetchFor(long timeout) {
        try {
            return fetchLock.tryLock(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Must be called by the thread that holds fetchLock; the IllegalMonitorStateException that
     * unlock throws otherwise is not caught here.
     */
    public static void unlockFetch() {
        synchronized (fetchLock) {
            fetchLock.unlock();
        }
    }

    /**
     * The extra minute added on API 24+ goes only into totalTimeout, not baseTimeoutMs. Example
     * setPollInterval(10, 6): pollIntervalMs 10000, baseTimeoutMs 60000; on API 24+ totalTimeout =
     * 120000 + 20000 = 140000, below it 60000 + 20000 = 80000; minRetryCount = 10000 / 5000 = 2.
     */
    public static void setPollInterval(long intervalSeconds, long multiplier) {
        pollIntervalMs = intervalSeconds * 1000;
        timeoutMultiplier = multiplier;
        long computedMs = timeoutMultiplier * pollIntervalMs;
        baseTimeoutMs = computedMs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            computedMs += 60000;
        }
        totalTimeout = computedMs + pollIntervalMs * 2;
        minRetryCount = (int) (pollIntervalMs / 5000L);
    }

    /**
     * Maps type codes 3, 4 and 7 to labels; any other code yields "".
     */
    public static String describeAuthType(int authType, byte[] authData) {
        String authIdStr = "";
        if (authType == 0x3) {
            authIdStr = "userid";
        }
        if (authType == 0x4) {
            authIdStr = "uuid";
        }
        if (authType == 0x7) {
            authIdStr = "AUTH info";
        }
        return authIdStr;
    }

    /**
     * Same contract as tryLockFetchFor, applied to configLock.
     */
    public static boolean tryLockConfig(long timeout) {
        try {
            return configLock.tryLock(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return false;
        }
    }

    public static void unlockConfig() {
        synchronized (configLock) {
            configLock.unlock();
        }
    }

    /**
     * The returned string becomes the Basic authorization payload in rewriteApiUrl, after UTF-8
     * encoding and Base64.
     */
    public static String getAuthCredentials() {
        return LibLoader.JUKeMpv937dn10HOKW4gNmCmWq4Ji2z3(appContext);
    }

    public static HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * Returns the VOD media folder, creating it if needed and clearing its subfolders.
     */
    public String getMediaDirectory() {
        String mediaDir;
        // On API 21+ the first external media directory is used, with the app's external files dir
        // plus "/media/" as the fallback when none is mounted; older releases build the path under
        // external storage by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File[] dirs = appContext.getExternalMediaDirs();
            if (dirs == null || dirs.length <= 0 || dirs[0] == null) {
                mediaDir = appContext.getExternalFilesDir(null).getAbsolutePath() + "/media/";
            } else {
                mediaDir = dirs[0].getAbsolutePath() + "/";
            }
        } else {
            File externalDir = Environment.getExternalStorageDirectory();
            mediaDir = externalDir.getAbsolutePath() + "/Android/media/" + "com.valvibex.iptvauth" + "/";
        }
        String vodPath = mediaDir + "/AthomicsVOD/";
        File vodDir = new File(vodPath);
        // The result of mkdirs is not checked; if creation fails, the isDirectory test below skips
        // the cleanup and the path is still returned.
        if (!vodDir.exists()) {
            vodDir.mkdirs();
        }
        String[] files;
        vodDir = new File(vodPath);
        if (vodDir.isDirectory()) {
            files = vodDir.list();
            if (files != null) {
                // Each child is removed recursively. Failures are swallowed per entry so one entry
                // that cannot be deleted does not stop the others.
                for (String file : files) {
                    try {
                        FileUtils.deleteDirectory(new File(vodDir, file));
                    } catch (Exception e) {
                    }
                }
            }
        }
        return vodPath;
    }

    /**
     * Returns "0000" when the row is missing: moveToFirst on an empty cursor leaves it before the
     * first row, getString then throws, and the catch keeps the default. A null prefDatabase fails
     * the same way.
     */
    public String getPinCode() {
        String pinCode = "0000";
        Cursor cursor = null;
        try {
            cursor = prefDatabase.rawQuery("select _value from pref where _key='pin_code'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                pinCode = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pinCode;
    }

    /**
     * Same lookup pattern as getPinCode, with "" as the default when no refresh token row exists.
     */
    public String getRefreshToken() {
        String refreshToken = "";
        Cursor cursor = null;
        try {
            cursor = prefDatabase.rawQuery("select _value from pref where _key='refresh_token'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                refreshToken = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return refreshToken;
    }

    /**
     * Returns the number between the last two slashes. Example "a/b/123/seg.ts": lastSlash is 7,
     * the prefix "a/b/123" has its last slash at 3, so the start is 4 and substring(4, 7) = "123"
     * gives 123. A non-numeric component yields 0. The input must contain a slash, because the
     * first substring runs before the try and throws otherwise.
     */
    public int parseSegmentNumber(String input) {
        int lastSlash = input.lastIndexOf("/");
        String segmentStr = input.substring(0, lastSlash);
        segmentStr = segmentStr.lastIndexOf("/") + 1 + "";
        int segmentNumber = 0;
        try {
            segmentNumber = Integer.parseInt(input.substring(Integer.parseInt(segmentStr), lastSlash));
        } catch (Exception e) {
        }
        return segmentNumber;
    }

    public String getEpgUrl() {
        return epgUrl;
    }

    public String extractHost(String url) {
        String host = "";
        String stripped = url.replace("https://", "").replace("http://", "");
        int portIdx = stripped.indexOf(":");
        if (portIdx < 0) {
            portIdx = stripped.indexOf("/");
        }
        if (portIdx > 0) {
            host = stripped.substring(0, portIdx);
        } else {
            if (Patterns.IP_ADDRESS.matcher(stripped).matches()) {
                host = stripped;
            }
        }
        return host;
    }

    /**
     * Uses the same URL rules as selectSslContext. For the update API it prefers a registered
     * CertEntry whose URL is a prefix of that address and otherwise uses the secondary manager.
     * The first findCertEntry call is only the null check.
     */
    public X509TrustManager selectTrustManager(String url) {
        String ip = prefs.getString("authip", "203.0.113.10");
        if (!url.contains("203.0.113.20") && (ip.equals("") || !url.contains(ip))) {
            if (url.contains("https://update-api.example")) {
                if (findCertEntry("https://update-api.example") != null) {
                    return findCertEntry("https://update-api.example").getTrustManager();
                }
                return secondaryTrustManager;
            }
            return secondaryTrustManager;
        }
        return primaryTrustManager;
    }

    /**
     * Only a preferredPort of 0 tries the stbid route; any other value falls through to a random
     * port. The stbid without colons is read as hex from index 8, and its low 13 bits are added to
     * 16100. Example "00:11:22:33:44:55" becomes "001122334455", substring(8) = 0x4455 = 17493,
     * 17493 & 0x1fff = 1109, so the port is 17209. A short or non-hex id gives a random port in
     * 16100..24290.
     */
    public int resolveBindPort(int preferredPort) {
        int port = 0;
        if (preferredPort == 0) {
            String stb = PropertyStore.getProperty("sys.stbid", "");
            stb = stb.replace(":", "");
            if (!stb.equals("")) {
                try {
                    int seed = Integer.parseInt(stb.substring(8), 0x10);
                    port = 16100 + (seed & 0x1fff);
                } catch (Exception ex) {
                }
            }
        }
        if (port == 0) {
            port = new Random().nextInt(8191) + 16100;
        }
        return port;
    }

    /**
     * True only after a probe in rewriteApiUrl has received HTTP 200.
     */
    public boolean isUpdateAvailable() {
        return updateApiStatus == 1;
    }

    public boolean isIgnored(String host) {
        return ignoredHosts.contains(host);
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Counts 404, 408, 429 and every 5xx status as retryable; everything else, including other 4xx
     * codes, is not.
     */
    public boolean isRetryable(int statusCode) {
        if (statusCode == 404) {
            return true;
        }
        return statusCode >= 500 && statusCode < 600 || statusCode == 429 || statusCode == 408;
    }

    public void onLoadError(String error) {
    }

    public void initialize() {
        enabled = true;
        propertyStore = new PropertyStore(appContext);
        // The stbid property must be set before resolveBindPort and the deviceTag step below read
        // it.
        PropertyStore.setProperty("sys.stbid", MyApplicationMain.getStbId());
        apiClient = new ApiClient();
        // prefs is created here, and selectSslContext, selectTrustManager and rewriteApiUrl all
        // depend on it.
        AuthManager.prefs = appContext.getSharedPreferences("iptv", Context.MODE_PRIVATE);
        AuthManager.prefsEditor = AuthManager.prefs.edit();
        AppPrefs.prefs = prefs;
        AppPrefs.editor = prefsEditor;
        // The stored port is reused across launches; a new one is only resolved and committed when
        // none is stored, which reads as 0.
        bindPort = AuthManager.prefs.getInt("bindPort", 0);
        Random random = new Random();
        if (bindPort == 0) {
            bindPort = resolveBindPort(0);
            AuthManager.prefsEditor.putInt("bindPort", bindPort);
            AuthManager.prefsEditor.commit();
        }
        // A fresh value from 0 to 255 on each initialize.
        randomSeed = random.nextInt(256);
        try {
            String oldTag = PropertyStore.getProperty("sys.stbid", "");
            oldTag = oldTag.replace(":", "").toLowerCase();
            // Example: stbid "AA:BB" becomes "etv01-aabb".
            deviceTag = "etv01-";
            deviceTag = deviceTag + oldTag;
        } catch (Exception ex) {
        }
        // Each of the three blocks loads one certificate from assets into an empty in-memory
        // keystore, takes the first X509TrustManager from a factory built on it, and wraps it in a
        // TLS context. Any failure is swallowed and leaves that manager or context null.
        try {
            CertificateFactory localCertificateFactory = CertificateFactory.getInstance("X.509");
            InputStream localInputStream = new BufferedInputStream(appContext.getAssets().open("athomics.crt"));
            Certificate localCertificate = localCertificateFactory.generateCertificate(localInputStream);
            localInputStream.close();
            KeyStore localKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            localKeyStore.load(null, null);
            localKeyStore.setCertificateEntry("ca", localCertificate);
            TrustManagerFactory localTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            localTrustManagerFactory.init(localKeyStore);
            for (TrustManager tm : localTrustManagerFactory.getTrustManagers()) {
                if ((tm instanceof X509TrustManager)) {
                    rootTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
            tlsContext = SSLContext.getInstance("TLS");
            tlsContext.init(null, new TrustManager[]{rootTrustManager}, null);
        } catch (Exception exception) {
        }
        // Loads the same asset as the block above, so the root and primary pairs trust the same
        // certificate but are separate objects.
        try {
            CertificateFactory localCertificateFactory = CertificateFactory.getInstance("X.509");
            InputStream localInputStream = new BufferedInputStream(appContext.getAssets().open("athomics.crt"));
            Certificate localCertificate = localCertificateFactory.generateCertificate(localInputStream);
            localInputStream.close();
            KeyStore localKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            localKeyStore.load(null, null);
            localKeyStore.setCertificateEntry("ca", localCertificate);
            TrustManagerFactory localTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            localTrustManagerFactory.init(localKeyStore);
            for (TrustManager tm : localTrustManagerFactory.getTrustManagers()) {
                if ((tm instanceof X509TrustManager)) {
                    primaryTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
            primarySslContext = SSLContext.getInstance("TLS");
            primarySslContext.init(null, new TrustManager[]{primaryTrustManager}, null);
        } catch (Exception exception) {
        }
        // Loads a different asset; registerCertificate can later replace this secondary pair at
        // runtime.
        try {
            CertificateFactory localCertificateFactory = CertificateFactory.getInstance("X.509");
            InputStream localInputStream = new BufferedInputStream(appContext.getAssets().open("iptv1024.crt"));
            Certificate localCertificate = localCertificateFactory.generateCertificate(localInputStream);
            localInputStream.close();
            KeyStore localKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            localKeyStore.load(null, null);
            localKeyStore.setCertificateEntry("ca", localCertificate);
            TrustManagerFactory localTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            localTrustManagerFactory.init(localKeyStore);
            for (TrustManager tm : localTrustManagerFactory.getTrustManagers()) {
                if ((tm instanceof X509TrustManager)) {
                    secondaryTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
            secondarySslContext = SSLContext.getInstance("TLS");
            secondarySslContext.init(null, new TrustManager[]{secondaryTrustManager}, null);
        } catch (Exception exception) {
        }
        // The host name must match the pinned certificate; the platform's default verifier decides.
        hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                AuthManager.prefs.getString("authip", "203.0.113.10");
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
        Application application = appContext;
        // The EPG database is migrated before the helpers open their databases. All three
        // databases are opened with the same key returned by
        // LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089.
        MyApplicationMain.migrateDatabase(application, "athiptvepg", 0x2, LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(application));
        settingsDatabase = (settingsHelper = new SettingsDbHelper(appContext)).getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(appContext));
        // prefDatabase is static and backs every pref getter and saver in this class.
        prefDatabase = (pinHelper = PinDbHelper.getInstance(appContext)).getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(appContext));
        epgDatabase = (epgHelper = EpgDbHelper.getInstance(appContext)).getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(appContext));
    }

    /**
     * Clears the session counters and timestamps and restores the -1 status sentinel. The download
     * and tracker counters, lastLoginTime and the timeout settings are left unchanged.
     */
    public void resetTimers() {
        sessionStartTime = 0;
        lastAuthTime = 0;
        lastRequestTime = 0;
        nextRetryTime = 0;
        lastErrorTime = 0;
        errorCount = 0;
        requestCount = 0;
        successCount = 0;
        cancelCount = 0;
        bytesRead = 0;
        bytesWritten = 0;
        lastStatusCode = -1;
        retryTotal = 0;
        errorState = 0;
    }

    public void saveAccessToken(String token) {
        // sqlEscapeString wraps the value in single quotes and doubles any embedded quote, so the
        // value cannot end the SQL literal early.
        String escaped = DatabaseUtils.sqlEscapeString(token);
        prefDatabase.execSQL("insert or replace into pref(_key,_value) values('access_token'," + escaped + ")");
    }

    public void saveAuthBy(String authBy) {
        String escaped = DatabaseUtils.sqlEscapeString(authBy);
        prefDatabase.execSQL("insert or replace into pref(_key,_value) values('auth_by'," + escaped + ")");
    }

    /**
     * Adds an entry unless findTlsContext already returns a context for a stored URL that begins
     * with url. For one fixed URL it also rebuilds the secondary trust manager and context from
     * the PEM text, replacing the ones loaded in initialize; a parse failure before those
     * assignments leaves the earlier pair in place. Always returns true.
     */
    public boolean registerCertificate(String url, String certData) {
        if (findTlsContext(url) == null) {
            certEntries.add(new CertEntry(url, certData));
        }
        if (url.equals("https://MeoIPTV/")) {
            try {
                CertificateFactory localCertificateFactory = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream localInputStream = new ByteArrayInputStream(certData.getBytes());
                Certificate localCertificate = localCertificateFactory.generateCertificate(localInputStream);
                localInputStream.close();
                KeyStore localKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                localKeyStore.load(null, null);
                localKeyStore.setCertificateEntry("ca", localCertificate);
                TrustManagerFactory localTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                localTrustManagerFactory.init(localKeyStore);
                for (TrustManager tm : localTrustManagerFactory.getTrustManagers()) {
                    if ((tm instanceof X509TrustManager)) {
                        secondaryTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
                secondarySslContext = SSLContext.getInstance("TLS");
                secondarySslContext.init(null, new TrustManager[]{secondaryTrustManager}, null);
            } catch (Exception exception) {
            }
        }
        return true;
    }

    public void saveAuthExpire(long authExpire) {
        // The expiry is stored as decimal text, so readers must parse it back.
        String escaped = DatabaseUtils.sqlEscapeString("" + authExpire);
        prefDatabase.execSQL("insert or replace into pref(_key,_value) values('auth_expire'," + escaped + ")");
    }

    /**
     * Exact string match; returns true only when the host was newly added, so duplicates return
     * false.
     */
    public boolean addIgnoredHost(String host) {
        if (!ignoredHosts.contains(host)) {
            ignoredHosts.add(host);
            return true;
        }
        return false;
    }

    public void saveAuthIp(String ip) {
        String escaped = DatabaseUtils.sqlEscapeString(ip);
        prefDatabase.execSQL("insert or replace into pref(_key,_value) values('auth_ip'," + escaped + ")");
    }

    /**
     * Reduces a URL to its host, then records it only if it belongs to primaryHosts and is not yet
     * recorded. An unparseable URL gives "" and is ignored. Always returns true.
     */
    public boolean markHostSeen(String host) {
        host = extractHost(host);
        if (!host.equals("")) {
            if (!matchedHosts.contains(host)) {
                if (primaryHosts.contains(host)) {
                    matchedHosts.add(host);
                }
            }
        }
        return true;
    }

    public void saveAuthId(String authId) {
        // Strips all whitespace anywhere in the id, so "ab cd\n" is stored as "abcd".
        String escaped = DatabaseUtils.sqlEscapeString(authId.replaceAll("\\s+", ""));
        prefDatabase.execSQL("insert or replace into pref(_key,_value) values('auth_id'," + escaped + ")");
    }

    /**
     * The raw comma string is the change key: passing the same string again returns false and
     * keeps matchedHosts intact. Any new string clears both lists, so earlier matches are lost,
     * even for a string that only reorders the same hosts. Empty items such as those from ",," are
     * skipped.
     */
    public boolean setHostGroups(String hosts) {
        if (hostGroupKey.equals(hosts)) {
            return false;
        }
        hostGroupKey = hosts;
        primaryHosts.clear();
        matchedHosts.clear();
        String[] parts = hosts.split(",");
        int i = 0;
        while (i < parts.length) {
            if (!parts[i].equals("")) {
                primaryHosts.add(parts[i]);
            }
            i++;
        }
        return true;
    }

    /** The hosts of setHostGroups; markActive records one as seen. */
    public class HostGroup {
        /**
         * Matches an exact host string; unlike markActive, the argument is not run through
         * extractHost.
         */
        public boolean contains(String host) {
            return primaryHosts.contains(host);
        }

        /**
         * Accepts a full URL; markHostSeen reduces it to a host first.
         */
        public void markActive(String host) {
            markHostSeen(host);
        }
    }

    public void onAuthChanged(String auth) {
    }

    public void updateVpnState() {
        isVpnActive();
    }

    public void saveAuthStatus(boolean activated) {
        // false stores "", which isAuthActivated reads as not activated.
        String status = DatabaseUtils.sqlEscapeString(activated ? "activated" : "");
        prefDatabase.execSQL("insert or replace into pref(_key,_value) values('auth_status'," + status + ")");
    }

    public void onDeviceChanged(String deviceId) {
    }

    public void saveAuthXml(String xml) {
        String val = DatabaseUtils.sqlEscapeString(xml);
        prefDatabase.execSQL("insert or replace into pref(_key,_value) values('auth_xml'," + val + ")");
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAccessToken() {
        String accessToken = "";
        Cursor cursor = null;
        try {
            cursor = prefDatabase.rawQuery("select _value from pref where _key='access_token'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                accessToken = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accessToken;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Reads the auth_ip row from the database, which is separate from the "authip"
     * SharedPreferences key that the TLS selectors use. Falls back to the built-in address when
     * the row is missing.
     */
    public String getAuthIp() {
        String ip = "203.0.113.10";
        Cursor cursor = null;
        try {
            cursor = prefDatabase.rawQuery("select _value from pref where _key='auth_ip'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                ip = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ip;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public String getAuthId() {
        String authId = "";
        Cursor cursor = null;
        try {
            cursor = prefDatabase.rawQuery("select _value from pref where _key='auth_id'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                authId = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return authId;
    }

    void setGroupId(int groupId, int mode) {
        this.groupId = groupId;
    }

    /**
     * A missing row leaves status as "", so the result is false.
     */
    public boolean isAuthActivated() {
        String status = "";
        Cursor cursor = null;
        try {
            cursor = prefDatabase.rawQuery("select _value from pref where _key='auth_status'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                status = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status.equals("activated");
    }

    /**
     * Replaces the IP list; skipped within 120 seconds of the last update unless the list is empty.
     */
    public boolean updateIpList(String ips) {
        // Example: after an update at 1000 s, calls up to 1120 s are ignored while the list is
        // non-empty, and a call at 1121 s is accepted. An empty list is always accepted. The
        // timestamp is set before parsing, so an input made only of commas counts as an update,
        // leaves the list empty, and so allows the next call straight away.
        long now = elapsedMillis() / 1000;
        if (now <= lastIpUpdateSec + 120 && ipList.size() != 0) {
            return false;
        }
        lastIpUpdateSec = now;
        // Filled under the same monitor that getIpList copies under, so a reader never sees a
        // half-refilled list.
        synchronized (ipList) {
            ipList.clear();
            String[] parts = ips.split(",");
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].equals("")) {
                    ipList.add(parts[i]);
                }
            }
        }
        return true;
    }

    public String getAuthXml() {
        String xml = "";
        Cursor cursor = null;
        try {
            cursor = prefDatabase.rawQuery("select _value from pref where _key='auth_xml'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                xml = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return xml;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void onConfigChanged(String config) {
    }

    public SSLContext findTlsContext(String url) {
        for (int i = 0; i < certEntries.size(); i++) {
            if (certEntries.get(i).getUrl().startsWith(url)) {
                return certEntries.get(i).getSslContext();
            }
        }
        return null;
    }

    /**
     * excludedHosts is static, so this replaces the list for every instance; empty items are
     * skipped.
     */
    public void setExcludedHosts(String hosts) {
        excludedHosts.clear();
        String[] parts = hosts.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].equals("")) {
                excludedHosts.add(parts[i]);
            }
        }
    }

    public CertEntry findCertEntry(String domain) {
        for (int i = 0; i < certEntries.size(); i++) {
            if (domain.startsWith(certEntries.get(i).getUrl())) {
                return certEntries.get(i);
            }
        }
        return null;
    }

    public void savePinCode(String pinCode) {
        String escaped = DatabaseUtils.sqlEscapeString(pinCode);
        prefDatabase.execSQL("insert or replace into pref(_key,_value) values('pin_code'," + escaped + ")");
    }

    public String getCategory() {
        return category;
    }

    public boolean isAdult() {
        // Only the exact category "+18" counts; null or any other value is false.
        return (category != null) && (category.equals("+18"));
    }

    public void saveRefreshToken(String token) {
        String escaped = DatabaseUtils.sqlEscapeString(token);
        prefDatabase.execSQL("insert or replace into pref(_key,_value) values('refresh_token'," + escaped + ")");
    }

    public boolean isActivated() {
        return activated;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setEpgUrl(String epgUrl) {
        this.epgUrl = epgUrl;
    }

    int getGroupId() {
        return groupId + 0;
    }

    /**
     * Returns nothing; non-numeric or out-of-range input throws NumberFormatException, so callers
     * use it as a check that fails by exception.
     */
    public void validateNumber(String num) {
        Long.parseLong(num);
    }

    public String translateErrorCode(String code) {
        // Every "ERROR_" in the code is replaced before lookup, so "ERROR_42" is looked up as
        // "E-42".
        return MyApplicationMain.getErrorMessage(code.replace("ERROR_", "E-"));
    }

    public ArrayList<String> getIpList() {
        synchronized (ipList) {
            // Returns a shallow copy taken under the list's monitor, so callers can iterate
            // without holding the lock.
            return (ArrayList<String>) ipList.clone();
        }
    }

    /**
     * For XML downloads, probes the update API once and, when it answers, points the URL at it
     * instead of the auth server.
     */
    public String rewriteApiUrl(String url) {
        // Only compressed XML downloads are affected; every other URL is returned unchanged.
        if (url.endsWith(".xml.gz") || url.endsWith(".xml.lzma")) {
            // The probe runs while the status is 0; any outcome sets it to 1 or 2, so later calls
            // reuse the stored result.
            if (updateApiStatus == 0) {
                try {
                    URL checkUrl = new URL("https://update-api.example/AndroidAPI/check");
                    HttpsURLConnection conn = (HttpsURLConnection) checkUrl.openConnection();
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    SSLContext context = updateSslContext;
                    // Without updateSslContext, the connection keeps the platform's default socket
                    // factory.
                    if (context != null) {
                        conn.setSSLSocketFactory(context.getSocketFactory());
                    }
                    conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(getAuthCredentials().getBytes("UTF-8"), Base64.NO_WRAP));
                    conn.setRequestProperty("User-Agent", getUserAgent());
                    // Any status other than 200, including redirects, and any exception from the
                    // block mark the update API as unreachable.
                    if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        updateApiStatus = 1;
                    } else {
                        updateApiStatus = 2;
                    }
                    conn.disconnect();
                } catch (Exception ex) {
                    updateApiStatus = 2;
                }
            }
            if (updateApiStatus == 1) {
                String authIp = AuthManager.prefs.getString("authip", "203.0.113.10");
                // Rebuilds the auth server base from the "authip" preference, or the fixed default
                // when it is empty. Only that exact prefix with port 16000 is swapped, so
                // ".../epg/list.xml.gz" on it becomes the update API base followed by
                // "/epg/list.xml.gz".
                String primaryIp = !authIp.equals("") ? "https://" + authIp + ":16000" : "https://203.0.113.10:16000";
                url = url.replace(primaryIp, "https://update-api.example/AndroidAPI");
            }
        }
        return url;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Setting 2 means rewriteApiUrl neither probes nor rewrites again for this instance.
     */
    public void markUpdateApiFailed() {
        updateApiStatus = 2;
    }

    /**
     * Lists the interfaces that are up and reports true only if one is named exactly "tun0". A
     * failure while enumerating them is caught, leaving the list as collected so far.
     */
    boolean isVpnActive() {
        List<String> names = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp()) {
                    names.add(ni.getName());
                }
            }
        } catch (Exception e) {
        }
        return names.contains("tun0");
    }

    /** The VOD position (ms) kept when the live screen's banner pauses. */
    public int savedPosition;

    /** Whether logos and lists come from fallbackUrl instead of httpApiUrl. */
    public boolean useFallbackServer() {
        // fallbackEnabled is static, so every instance gives the same answer.
        return fallbackEnabled;
    }
}
