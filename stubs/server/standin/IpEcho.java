/*
 * Stand-in for the public "what is my IP" services: answers with the caller's address, as plain text,
 * or for www.checkip.org as the HTML page whose #yourip h1 span holds it. A service named in DOWN
 * answers 503, as one that is out of order.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IpEcho {
	static final List<String> PLAIN = Arrays.asList("icanhazip.com", "ipinfo.io", "ifconfig.me", "ident.me");
	public static final Set<String> DOWN = ConcurrentHashMap.newKeySet();

	static boolean handles(String host) {
		return PLAIN.contains(host) || host.equals("www.checkip.org");
	}

	/**
	 * Any path gets this answer, whereas the real services answer by path, e.g. ipinfo.io/ip.
	 */
	static void handle(HttpExchange ex, String host) throws IOException {
		String ip = ex.getRemoteAddress().getAddress().getHostAddress();
		if (DOWN.contains(host)) {
			StandInServer.send(ex, 503, "text/plain", "service unavailable".getBytes("UTF-8"));
		} else if (host.equals("www.checkip.org")) {
			String page = "<html><body><div id=\"yourip\"><h1>Your IP Address: <span>" + ip + "</span></h1></div></body></html>";
			StandInServer.send(ex, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
		} else {
			StandInServer.send(ex, 200, "text/plain", (ip + "\n").getBytes("UTF-8"));
		}
	}
}
