/*
 * Stand-in for the update API (https://update-api.example/AndroidAPI/), which takes only requests with
 * Basic credentials (401 without): /AndroidAPI/check answers 200; other paths serve the auth
 * server's data files by the path after /AndroidAPI, as AuthManager.rewriteApiUrl points them here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class UpdateApi {
	static boolean handles(String host, String path) {
		return host.equals("update-api.example") && path.startsWith("/AndroidAPI/");
	}

	static void handle(HttpExchange ex, String path) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ") || auth.trim().length() == "Basic".length()) {
			StandInServer.send(ex, 401, "text/plain", "credentials required".getBytes("UTF-8"));
		} else if (path.equals("/AndroidAPI/check")) {
			StandInServer.send(ex, 200, "text/plain", "ok".getBytes("UTF-8"));
		} else {
			StandInServer.serveFile(ex, path.substring("/AndroidAPI".length()));
		}
	}
}
