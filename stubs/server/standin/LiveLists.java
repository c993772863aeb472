/*
 * Stand-in for the auth server's live lists: /iptv_duo/<name>.xml.gz is stubs/data/iptv_duo/<name>.xml,
 * gzipped, with "{host}" replaced by the address the client asked for and "now+N" / "now-N"
 * attribute values by the epoch seconds N from now, so the guide and the soccer schedule are current.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

class LiveLists {
	static final Pattern NOW = Pattern.compile("\"now([+-]\\d+)\"");

	static File source(String path) {
		return new File(StandInServer.DATA, path.replaceAll("/+", "/").replaceAll("\\.gz$", ""));
	}

	static boolean handles(String path) {
		return path.matches("/+iptv_duo/\\w+\\.xml\\.gz") && source(path).isFile();
	}

	static void handle(HttpExchange ex, String path) throws IOException {
		String xml = new String(Files.readAllBytes(source(path).toPath()), StandardCharsets.UTF_8)
				.replace("{host}", ex.getRequestHeaders().getFirst("Host"));
		long now = System.currentTimeMillis() / 1000;
		Matcher m = NOW.matcher(xml);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(out, "\"" + (now + Long.parseLong(m.group(1))) + "\"");
		}
		m.appendTail(out);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(body)) {
			gz.write(out.toString().getBytes(StandardCharsets.UTF_8));
		}
		StandInServer.send(ex, 200, "application/gzip", body.toByteArray());
	}
}
