/*
 * Asks the home router, by SOAP POSTs to its control URL, for its external address and for TCP
 * port mappings to this machine. Every action goes through soap, which returns the reply body or
 * null, and field pulls single values out of that XML. checkMapping, addMapping and deleteMapping
 * judge success from the reply. confirmMapping and resetMapping keep the one confirmed port in
 * shared static state.
 */
package portmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.valvibex.iptvauth.AuthManager;

/**
 * TCP port mapping on the home router through UPnP IGD (WANIPConnection SOAP actions). The router's
 * control URL is the "igd_control_url" setting of the iptv preferences; without it mapping is off.
 */
public class PortMapper {
	public static final int MAPPING_OK = 0;
	public static final int MAPPING_MISSING = 1;
	public static final int MAPPING_INVALID = 2;
	public static final int MAPPING_ERROR = -1;

	static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
	/**
	 * Zero means that no port is confirmed.
	 */
	static int confirmedPort = 0;

	static String controlUrl() {
		// Until AuthManager.prefs is set the URL is empty, so isEnabled reports false.
		if (AuthManager.prefs == null) {
			return "";
		}
		return AuthManager.prefs.getString("igd_control_url", "");
	}

	public static boolean isEnabled() {
		return !controlUrl().equals("");
	}

	public static String getExternalIp() {
		String reply = soap("GetExternalIPAddress", "");
		String ip = reply == null ? null : field(reply, "NewExternalIPAddress");
		return ip == null ? "" : ip;
	}

	/** OK when the port is mapped to one of localIPs, MISSING when unmapped, INVALID when mapped elsewhere. */
	public static int checkMapping(int port, String[] localIPs) {
		String reply = soap("GetSpecificPortMappingEntry", "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + port
				+ "</NewExternalPort><NewProtocol>TCP</NewProtocol>");
		if (reply == null) {
			return MAPPING_ERROR;
		}
		// A fault with error code 714 is read as no such entry. It is checked before the client
		// field, because a fault reply carries none.
		if (reply.contains("<errorCode>714</errorCode>")) {
			return MAPPING_MISSING;
		}
		String client = field(reply, "NewInternalClient");
		if (client == null) {
			return MAPPING_ERROR;
		}
		// A match needs the client among localIPs and an internal port equal to the external one.
		// For port 8080, an entry on this machine pointing at 8081 still gives INVALID.
		for (String ip : localIPs) {
			if (ip.equals(client) && String.valueOf(port).equals(field(reply, "NewInternalPort"))) {
				return MAPPING_OK;
			}
		}
		return MAPPING_INVALID;
	}

	public static boolean addMapping(int port) {
		String reply = soap("AddPortMapping", "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + port
				+ "</NewExternalPort><NewProtocol>TCP</NewProtocol><NewInternalPort>" + port
				+ "</NewInternalPort><NewInternalClient>" + localAddress() + "</NewInternalClient><NewEnabled>1</NewEnabled>"
				+ "<NewPortMappingDescription>iptvauth</NewPortMappingDescription><NewLeaseDuration>0</NewLeaseDuration>");
		// Maps the external port to the same internal port on localAddress, with lease 0. No
		// reply, or any errorCode in it, counts as failure.
		return reply != null && !reply.contains("<errorCode>");
	}

	/** Remembers the port as mapped once the router reports it for this machine. */
	public static boolean confirmMapping(int port) {
		if (checkMapping(port, new String[]{localAddress()}) == MAPPING_OK) {
			confirmedPort = port;
			return true;
		}
		return false;
	}

	public static boolean deleteMapping(int port) {
		String reply = soap("DeletePortMapping", "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + port
				+ "</NewExternalPort><NewProtocol>TCP</NewProtocol>");
		return reply != null && !reply.contains("<errorCode>");
	}

	public static void resetMapping(int port) {
		// A different confirmed port is left in place.
		if (confirmedPort == port) {
			confirmedPort = 0;
		}
	}

	static String localAddress() {
		try {
			// Interfaces and addresses are taken in enumeration order, and the first non-loopback
			// IPv4 address wins. With none found, or on any exception, the loopback address below
			// is returned.
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return "127.0.0.1";
	}

	static String field(String xml, String name) {
		// Takes the first element with exactly that name, and only text with no nested tags; if
		// there is none, the result is null.
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** Sends one SOAP action; the reply body (a fault included), or null when the router is not reached. */
	static String soap(String action, String args) {
		HttpURLConnection conn = null;
		try {
			String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
					+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\""
					+ SERVICE + "\">" + args + "</u:" + action + "></s:Body></s:Envelope>";
			conn = (HttpURLConnection) new URL(controlUrl()).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			conn.setRequestProperty("SOAPAction", "\"" + SERVICE + "#" + action + "\"");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// SOAP faults come with an HTTP error status, so the error stream is read to hand the
			// fault body to callers that look for errorCode.
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = in.read(chunk)) > 0) {
				buf.write(chunk, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} catch (Exception e) {
			// Any exception, a bad control URL or a 3-second timeout among them, becomes null,
			// which callers read as no answer from the router.
			return null;
		} finally {
			if (conn != null) {
				// Releases the connection after success and after failure alike.
				conn.disconnect();
			}
		}
	}
}
