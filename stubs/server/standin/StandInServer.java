/*
 * The stand-in server: plain Java on the JDK's HttpServer, over HTTP and HTTPS (with the certificate
 * the app ships as athomics.crt / iptv1024.crt), serving the data files under stubs/data and the few
 * answers that are computed. The app's named hosts reach it through stubs/hosts
 * (-Djdk.net.hosts.file); its fixed addresses are pointed here by the auth_ip / authip settings.
 * Started once per JVM by the tests and the run commands.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	/** HTTP ports: named hosts (80) and the auth server's plain port (16001). */
	public static final int[] HTTP_PORTS = {80, 16001};
	/** HTTPS ports: named hosts (443) and the auth server's TLS port (16000). */
	public static final int[] HTTPS_PORTS = {443, 16000};
	public static final File DATA = new File(System.getProperty("standin.data", "stubs/data"));

	private final List<HttpServer> servers = new ArrayList<>();

	/** Starts the server once per JVM (each Robolectric sandbox loads this class anew). */
	public static void start() throws Exception {
		synchronized (System.class) {
			if (System.getProperty("standin.running") == null) {
				new StandInServer();
				System.setProperty("standin.running", "true");
			}
		}
	}

	private StandInServer() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/server/standin.p12"))) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		for (int port : HTTP_PORTS) {
			servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50));
		}
		for (int port : HTTPS_PORTS) {
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			servers.add(https);
		}
		for (HttpServer server : servers) {
			server.createContext("/", new Router());
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	/** Chooses the answer by host and path: computed answers first, then the data files. */
	static class Router implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				String host = ex.getRequestHeaders().getFirst("Host");
				host = host == null ? "" : host.replaceAll(":\\d+$", "");
				String path = ex.getRequestURI().getPath();
				if (IpEcho.handles(host)) {
					IpEcho.handle(ex, host);
				} else if (path.startsWith("/igd/")) {
					Igd.handle(ex);
				} else if (UpdateApi.handles(host, path)) {
					UpdateApi.handle(ex, path);
				} else if (Portal.handles(path)) {
					Portal.handle(ex, path);
				} else if (LiveLists.handles(path)) {
					LiveLists.handle(ex, path);
				} else if (Posters.handles(path)) {
					Posters.handle(ex, path);
				} else {
					serveFile(ex, path);
				}
			} catch (Exception e) {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			} finally {
				ex.close();
			}
		}
	}

	/** A file under stubs/data by its URL path ("//a" is "/a"); 404 when there is none. */
	static void serveFile(HttpExchange ex, String path) throws IOException {
		File file = new File(DATA, path.replaceAll("/+", "/"));
		if (path.contains("..") || !file.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			return;
		}
		send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
	}

	static String contentType(String name) {
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".jpg") || name.endsWith(".JPG")) return "image/jpeg";
		if (name.endsWith(".xml")) return "text/xml; charset=utf-8";
		if (name.endsWith(".json")) return "application/json; charset=utf-8";
		if (name.endsWith(".mp4")) return "video/mp4";
		if (name.endsWith(".mp3")) return "audio/mpeg";
		if (name.endsWith(".html")) return "text/html; charset=utf-8";
		return "text/plain; charset=utf-8";
	}

	public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
