package com.valvibex.iptvauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.chromium.net.impl.StandInCronetEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Igd;
import standin.IpEcho;
import standin.StandInServer;
import tls.CertEntry;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ApiClient client;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		RuntimeEnvironment.getApplication();
		client = AuthManager.apiClient;
		// The cache dir ends in a slash because names are built by plain concatenation, as in
		// cacheDir + "seg1.ts". Putting it in the rule's folder lets the expiry test check that
		// the folder ends up empty.
		ApiClient.cacheDir = tmp.getRoot() + "/";
		// The blocked flag is static and the monitor tests wait for it to turn true, so it starts
		// false in every test.
		AuthManager.setIpBlocked(false);
	}

	@After
	public void tearDown() {
		// The client is shared through AuthManager.apiClient, so it is shut down after each test.
		client.shutdown();
	}

	/** A single-file torrent: the name, piece length and length as given, 20 bytes of hash per piece. */
	static String torrent(String name, int pieceLength, int length) {
		// Rounds up: 40000 bytes at 16384 per piece gives (40000 + 16383) / 16384 = 3 pieces, so
		// 60 hash characters.
		int pieces = (length + pieceLength - 1) / pieceLength;
		char[] hashes = new char[pieces * 20];
		Arrays.fill(hashes, 'h');
		// A bencoded info dictionary with its keys in sorted byte order (length, name, piece
		// length, pieces). Each string carries its length prefix, and the hash characters only
		// fill the required size.
		String info = "d6:lengthi" + length + "e4:name" + name.length() + ":" + name + "12:piece lengthi" + pieceLength
				+ "e6:pieces" + hashes.length + ":" + new String(hashes) + "e";
		String data = "d8:announce26:http://tracker.example/ann4:info" + info + "e";
		// ISO-8859-1 keeps one byte per char, so the length prefixes written above match the
		// encoded bytes.
		return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void segmentDownloadFillsThePieceMap() throws Exception {
		String name = ApiClient.cacheDir + "seg1.ts";
		long pieces = AuthManager.piecesDownloaded;
		long finished = AuthManager.torrentsFinished;
		AtomicInteger changes = new AtomicInteger();
		// The listener counts change notifications; the awaits below use that count to know which
		// download has completed.
		client.setListener(changes::incrementAndGet);
		assertTrue(client.addStream(name, 0, torrent("seg1.ts", 16384, 40000)));
		// A stream that was just added does not yet ask for a refresh.
		assertFalse(client.needsRefresh(name, 40000));
		Device.await(() -> changes.get() == 1);

		assertTrue(new File(name + ".done").exists());
		assertEquals(40000, new File(name).length());
		boolean[] map = client.getPieceMap(name);
		// Three pieces cover 40000 bytes, so slot 3 stays false even though the map has more
		// slots.
		assertTrue(map[0] && map[1] && map[2]);
		assertFalse(map[3]);
		assertEquals(16384, client.getPieceLength(name));
		assertEquals(pieces + 3, AuthManager.piecesDownloaded);
		assertEquals(finished + 1, AuthManager.torrentsFinished);
		// Six seconds of looper time alone do not make the segment stale. Only the .done file's
		// age does: below it is pushed back by three times totalTimeout on the wall clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(client.needsRefresh(name, 40000));
		new File(name + ".done").setLastModified(System.currentTimeMillis() - AuthManager.totalTimeout * 3);
		assertTrue(client.needsRefresh(name, 40000));

		// more pieces than the map holds: every slot is set, its .done written and one finish counted
		String big = ApiClient.cacheDir + "seg4.ts";
		finished = AuthManager.torrentsFinished;
		// 120 pieces of 16384 bytes each; only the first 100 slots are checked.
		assertTrue(client.addStream(big, 0, torrent("seg4.ts", 16384, 120 * 16384)));
		Device.await(() -> changes.get() == 2);
		assertTrue(new File(big + ".done").exists());
		boolean[] bigMap = client.getPieceMap(big);
		for (int piece = 0; piece < 100; piece++)
			assertTrue("piece " + piece, bigMap[piece]);
		assertEquals(finished + 1, AuthManager.torrentsFinished);

		// Removal is asked for under the .torrent name, yet it clears the entry, the data file and
		// its .done marker.
		client.removeEntry(name + ".torrent");
		assertFalse(client.hasEntry(name));
		assertFalse(new File(name).exists());
		assertFalse(new File(name + ".done").exists());
	}

	@Test
	public void entriesWithoutTorrentDuplicatesAndExpiry() throws Exception {
		String name = ApiClient.cacheDir + "seg2.ts";
		// A body that is not a torrent is still accepted as an entry. It has no piece map and
		// reports the 512 KiB default piece length.
		assertTrue(client.addStream(name, 3, "no torrent"));
		assertTrue(client.hasEntry(name));
		assertNull(client.getPieceMap(name));
		assertEquals(512 * 1024, client.getPieceLength(name));
		// A second add under a name already present is refused, even with a valid torrent.
		assertFalse(client.addStream(name, 3, torrent("seg2.ts", 16384, 100)));

		// The three files sit beside the entry so the test can see expiry remove every one of
		// them.
		for (String suffix : new String[]{"", ".done", ".sub"}) {
			assertTrue(new File(name + suffix).createNewFile());
		}
		client.removeExpired();
		assertTrue(client.hasEntry(name));
		// Expiry follows the looper clock: one millisecond past totalTimeout lets removeExpired
		// drop the entry and its files, leaving the folder empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AuthManager.totalTimeout + 1));
		client.removeExpired();
		assertFalse(client.hasEntry(name));
		assertEquals(0, tmp.getRoot().list().length);
	}

	/** Starts the session (and with it the monitor) and waits for the monitor to mark the IP. */
	String[] mapListenPort() throws Exception {
		// The stored control URL is where the monitor asks for the mapping. The returned array is
		// the mapping stored under "port/TCP": client address at [0], internal port at [1].
		AuthManager.prefsEditor.putString("igd_control_url", "http://127.0.0.1:16001/igd/control").commit();
		client.addStream(ApiClient.cacheDir + "seg3.ts", 0, "no torrent");
		Device.await(AuthManager::isIpBlocked);
		assertEquals("127.0.0.1", MyApplicationMain.getIptvAuth().publicIp);
		return Igd.MAPPINGS.get(AuthManager.bindPort + "/TCP");
	}

	@Test
	public void monitorMapsTheListenPort() throws Exception {
		Igd.MAPPINGS.clear();
		assertEquals(String.valueOf(AuthManager.bindPort), mapListenPort()[1]);
	}

	@Test
	public void mappingToAnotherClientIsReplaced() throws Exception {
		String port = String.valueOf(AuthManager.bindPort);
		Igd.MAPPINGS.clear();
		// A mapping for the same port already held by another client; the monitor has to end with
		// a mapping whose client differs from that one.
		Igd.MAPPINGS.put(port + "/TCP", new String[]{"192.168.1.99", port});
		assertNotEquals("192.168.1.99", mapListenPort()[0]);
	}

	@Test
	public void cronetEngineGetsHintsAndListener() {
		// Host mappings and the engine are static, so both are reset before a fresh engine is
		// built.
		MyApplicationMain.clearHostMappings();
		MyApplicationMain.addHostMapping("127.0.0.1", "media.example");
		MyApplicationMain.cronetEngine = null;
		MyApplicationMain.initCronetEngine();
		StandInCronetEngine engine = (StandInCronetEngine) MyApplicationMain.cronetEngine;
		// One QUIC hint per port for the mapped host name, in this order.
		assertEquals(Arrays.asList("media.example:16891:16891", "media.example:17891:17891"), engine.getQuicHints());
		assertTrue(MyApplicationMain.requestListener instanceof RequestMetricsListener);
		// The request listener is registered exactly once.
		assertEquals(Collections.singletonList(MyApplicationMain.requestListener), engine.getRequestFinishedListeners());

		// Shutdown stops the engine and unregisters the listener, and the static field no longer
		// points at the old engine.
		MyApplicationMain.shutdownCronetEngine();
		assertTrue(engine.isShutDown());
		assertTrue(engine.getRequestFinishedListeners().isEmpty());
		assertNotSame(engine, MyApplicationMain.cronetEngine);
	}

	@Test
	public void publicIpIsLookedUp() throws Exception {
		assertEquals("127.0.0.1", MyApplicationMain.lookupPublicIp());
		assertEquals("127.0.0.1", MyApplicationMain.fetchPublicIpFromCheckip());
	}

	@Test
	public void failingIpServiceIsSkipped() {
		// Marking one service as down makes the lookup take its answer from another service. The
		// finally block empties the static list so other tests see every service again.
		IpEcho.DOWN.add("icanhazip.com");
		try {
			assertEquals("127.0.0.1", MyApplicationMain.lookupPublicIp());
		} finally {
			IpEcho.DOWN.clear();
		}
	}

	@Test
	public void xmlUrlsMoveToTheUpdateApi() throws Exception {
		// authip decides which host counts as the auth server; both URLs below are on that host.
		AuthManager.prefsEditor.putString("authip", "127.0.0.1").commit();
		AuthManager auth = MyApplicationMain.getIptvAuth();
		String list = "https://127.0.0.1:16000/iptv_duo/list.json";
		String epg = "https://127.0.0.1:16000/iptv_duo/epg.xml.gz";
		assertEquals(list, auth.rewriteApiUrl(list));
		// On the auth server, the list URL stays as it is, while the EPG URL moves to the update
		// API under /AndroidAPI with the same path.
		assertEquals("https://update-api.example/AndroidAPI/iptv_duo/epg.xml.gz", auth.rewriteApiUrl(epg));
		auth.markUpdateApiFailed();
		// Once the update API is marked failed, no rewrite happens.
		assertEquals(epg, auth.rewriteApiUrl(epg));
	}

	@Test
	public void tlsContextIsChosenPerUrl() throws Exception {
		AuthManager.prefsEditor.putString("authip", "127.0.0.1").commit();
		AuthManager auth = MyApplicationMain.getIptvAuth();
		String pem;
		// Reads a PEM certificate from the app's assets as ASCII text.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("athomics.crt")) {
			pem = new String(IOUtils.toByteArray(in), StandardCharsets.US_ASCII);
		}
		// The certificate is registered for an origin, and its entry is then found for a longer
		// URL under that origin.
		assertTrue(auth.registerCertificate("https://update-api.example", pem));
		CertEntry entry = auth.findCertEntry("https://update-api.example/AndroidAPI/check");
		assertSame(entry.getTrustManager(), auth.selectTrustManager("https://update-api.example/AndroidAPI/check"));
		// The auth server's address gets the primary trust manager, and any other host gets the
		// secondary one.
		assertSame(AuthManager.primaryTrustManager, auth.selectTrustManager("https://127.0.0.1:16000/"));
		assertSame(AuthManager.secondaryTrustManager, auth.selectTrustManager("https://portal.example/"));

		SSLContext context = AuthManager.selectSslContext("https://127.0.0.1:16000/");
		assertSame(AuthManager.primarySslContext, context);
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:16000/").openConnection();
		conn.setSSLSocketFactory(context.getSocketFactory());
		// A 404 means the handshake with the primary context succeeded and the server answered the
		// request.
		assertEquals(404, conn.getResponseCode());
		conn.disconnect();
		// The stand-in's certificate does not name media.example, though that host reaches it.
		HttpsURLConnection other = (HttpsURLConnection) new URL("https://media.example:16000/").openConnection();
		other.setSSLSocketFactory(context.getSocketFactory());
		other.setHostnameVerifier(AuthManager.getHostnameVerifier());
		// Same context, but the hostname verifier rejects the name, so the request fails with an
		// IOException.
		assertThrows(IOException.class, other::getResponseCode);
	}

	@Test
	public void timedFetchLockWaitsForTheHolder() throws Exception {
		// The main thread takes the lock first, so the waiter's timed attempt has to block.
		assertTrue(AuthManager.tryLockFetch());
		AtomicBoolean got = new AtomicBoolean();
		Thread waiter = new Thread(() -> {
			got.set(AuthManager.tryLockFetchFor(3000));
			if (got.get()) {
				// The waiter releases what it got, leaving the lock free for later tests.
				AuthManager.unlockFetch();
			}
		});
		waiter.start();
		// Unlocking only once the waiter sits in its timed wait shows that the attempt waited for
		// the holder rather than finding the lock free.
		Device.await(() -> waiter.getState() == Thread.State.TIMED_WAITING);
		AuthManager.unlockFetch();
		waiter.join();
		assertTrue(got.get());
	}
}
