/*
 * The stand-in of the VOD portal API (https://<auth ip>:16000): session heartbeat /api/hello, token
 * reissue /api/reissue, sign-in /api/login, view count /api/hit and ads /ads/, answering in the JSON
 * shapes the player parses. Tokens live in memory; ads come from data files ads/<media id>.json.
 * It checks no credentials: any non-empty user id signs in.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Portal {
	/** What the portal was asked and answered, e.g. "hello:ok", "login:user1", "hit:m1". */
	public static final List<String> log = new ArrayList<>();
	static final Set<String> accessTokens = new HashSet<>();
	static final Set<String> refreshTokens = new HashSet<>();
	static int issued;

	static boolean handles(String path) {
		return path.startsWith("/api/hello") || path.startsWith("/api/reissue") || path.startsWith("/api/login")
				|| path.startsWith("/api/hit") || path.startsWith("/ads/");
	}

	/** Ends every session: the next hello fails and the client has to reissue its tokens. */
	public static synchronized void expireAccessTokens() {
		accessTokens.clear();
	}

	static synchronized void handle(HttpExchange ex, String path) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		if (path.startsWith("/api/hello")) {
			boolean ok = accessTokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("access-token")));
			answer = ok ? "ok" : "expired";
			log.add("hello:" + answer);
		} else if (path.startsWith("/api/reissue")) {
			if (refreshTokens.remove(field(body, "refreshToken"))) {
				answer = success(issue());
				log.add("reissue:success");
			} else {
				answer = failure("ERROR_5");
				log.add("reissue:ERROR_5");
			}
		} else if (path.startsWith("/api/login")) {
			String user = field(body, "username");
			log.add("login:" + user);
			if (user.isEmpty()) {
				answer = failure("ERROR_0");
			} else {
				String xml = "<auth><id>" + user + "</id><service>vod</service></auth>";
				long expiration = System.currentTimeMillis() / 1000 + 30 * 86400;
				answer = success(issue() + ",\"ndata\":\"" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8))
						+ "\",\"expiration\":" + expiration);
			}
		} else if (path.startsWith("/api/hit")) {
			log.add("hit:" + field(body, "mediaId"));
			answer = "ok";
		} else {
			String id = field(body, "id");
			File ad = new File(StandInServer.DATA, "ads/" + id + ".json");
			answer = !id.contains("/") && ad.isFile() ? new String(Files.readAllBytes(ad.toPath()), StandardCharsets.UTF_8) : "{\"show\":0}";
			log.add("ads:" + id + ":" + field(body, "adsTs"));
		}
		StandInServer.send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	private static String issue() {
		issued++;
		accessTokens.add("at-" + issued);
		refreshTokens.add("rt-" + issued);
		return "\"accessToken\":\"at-" + issued + "\",\"refreshToken\":\"rt-" + issued + "\"";
	}

	private static String success(String data) {
		return "{\"state\":200,\"result\":\"success\",\"data\":{" + data + "}}";
	}

	private static String failure(String message) {
		return "{\"state\":400,\"result\":\"fail\",\"message\":\"" + message + "\"}";
	}

	/** A string field of a flat JSON request body; "" when absent. */
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}
}
