/*
 * Stand-in for the home router behind portmap.PortMapper: its UPnP IGD control URL (any path under
 * /igd/, e.g. http://127.0.0.1:16001/igd/control) answering the WANIPConnection SOAP actions from an
 * in-memory table of port mappings. GetExternalIPAddress gives the caller's address; faults are the
 * router's: 714 (no such entry), 718 (port mapped to another client), 401 (unknown action).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SOAP action from the SOAPAction header, pulls request fields out of the body with a
 * regex, and answers from MAPPINGS keyed by external port and protocol, wrapping each reply or
 * fault in a SOAP envelope.
 */
public class Igd {
	static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
	/** "externalPort/protocol" to {internal client, internal port}. */
	public static final Map<String, String[]> MAPPINGS = new ConcurrentHashMap<>();

	static void handle(HttpExchange ex) throws IOException {
		String body = read(ex.getRequestBody());
		String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		action = action.substring(action.indexOf('#') + 1);
		String key = field(body, "NewExternalPort") + "/" + field(body, "NewProtocol");
		String[] entry = MAPPINGS.get(key);
		if (action.equals("GetExternalIPAddress")) {
			reply(ex, action, "<NewExternalIPAddress>" + ex.getRemoteAddress().getAddress().getHostAddress() + "</NewExternalIPAddress>");
		} else if (action.equals("GetSpecificPortMappingEntry")) {
			if (entry == null) {
				fault(ex, 714, "NoSuchEntryInArray");
			} else {
				// NewEnabled is always 1 and NewLeaseDuration always 0 here, since AddPortMapping
				// keeps only client and internal port; a real IGD reports the enabled flag and
				// lease given when the mapping was added.
				reply(ex, action, "<NewInternalPort>" + entry[1] + "</NewInternalPort><NewInternalClient>" + entry[0]
						+ "</NewInternalClient><NewEnabled>1</NewEnabled><NewLeaseDuration>0</NewLeaseDuration>");
			}
		} else if (action.equals("AddPortMapping")) {
			String client = field(body, "NewInternalClient");
			if (entry != null && !entry[0].equals(client)) {
				fault(ex, 718, "ConflictInMappingEntry");
			} else {
				MAPPINGS.put(key, new String[]{client, field(body, "NewInternalPort")});
				reply(ex, action, "");
			}
		} else if (action.equals("DeletePortMapping")) {
			if (MAPPINGS.remove(key) == null) {
				fault(ex, 714, "NoSuchEntryInArray");
			} else {
				reply(ex, action, "");
			}
		} else {
			fault(ex, 401, "Invalid Action");
		}
	}

	static String field(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	static void reply(HttpExchange ex, String action, String args) throws IOException {
		send(ex, 200, "<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">" + args + "</u:" + action + "Response>");
	}

	static void fault(HttpExchange ex, int code, String text) throws IOException {
		send(ex, 500, "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
				+ "<errorDescription>" + text + "</errorDescription></UPnPError></detail></s:Fault>");
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
		StandInServer.send(ex, status, "text/xml; charset=\"utf-8\"", envelope.getBytes("UTF-8"));
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buf.write(chunk, 0, n);
		}
		return buf.toString("UTF-8");
	}
}
