/*
 * The stand-in of the poster hosts: every ".../files/<id>/poster.jpg" the app asks for (catalogue
 * grid, info dialog, lists, player banner) is the small PNG stubs/data/posters/<id>.png; 404 when
 * the title has none.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Posters {
	static final Pattern POSTER = Pattern.compile(".*/files/([^/]+)/poster\\.jpg");

	static boolean handles(String path) {
		return POSTER.matcher(path).matches();
	}

	static void handle(HttpExchange ex, String path) throws IOException {
		Matcher m = POSTER.matcher(path);
		m.matches();
		StandInServer.serveFile(ex, "/posters/" + m.group(1) + ".png");
	}
}
