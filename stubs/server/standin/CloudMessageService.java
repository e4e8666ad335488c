package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the operator's cloud-message service: GET /cloudmessage?device=D&plataform=P&appid=A
 * answers with the first message of stubs/data/cloudmessages.xml meant for that app and platform
 * that this device has not been given yet, in the tags the app reads (title and desc in CDATA, uri,
 * datetime), or with an empty message when there is none. Each ask is logged to
 * stubs/run/cloudmessage.log as "ask DEVICE -> MESSAGE-ID" (or "none").
 */
public class CloudMessageService {
	static final Map<String, Set<String>> given = new ConcurrentHashMap<>();
	static PrintWriter log;

	public static void register(HttpServer server) throws IOException {
		log = new PrintWriter(new FileWriter(Http.STUBS.resolve("run/cloudmessage.log").toFile(), true), true);
		server.createContext("/cloudmessage", CloudMessageService::handle);
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = Http.query(ex);
		String device = q.get("device"), appid = q.get("appid"), plataform = q.get("plataform");
		if (device == null || device.isEmpty() || appid == null || plataform == null) {
			Http.reply(ex, 400, "text/plain", "device, plataform and appid are needed");
			return;
		}
		Element msg = next(device, appid, plataform);
		StringBuilder body = new StringBuilder("<msg>");
		for (String tag : msg == null ? new String[0] : new String[] { "title", "desc", "uri", "datetime" }) {
			NodeList l = msg.getElementsByTagName(tag);
			if (l.getLength() == 0)
				continue;
			String text = l.item(0).getTextContent().trim();
			boolean cdata = tag.equals("title") || tag.equals("desc");
			body.append('<').append(tag).append('>').append(cdata ? "<![CDATA[" + text + "]]>" : text)
					.append("</").append(tag).append('>');
		}
		body.append("</msg>");
		synchronized (log) {
			log.println("ask " + device + " -> " + (msg == null ? "none" : msg.getAttribute("id")));
		}
		Http.reply(ex, 200, "text/xml", body.toString());
	}

	/** The first message for the app and platform that the device has not had, now marked as given. */
	static synchronized Element next(String device, String appid, String plataform) throws IOException {
		NodeList all;
		try {
			all = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(Http.STUBS.resolve("data/cloudmessages.xml").toFile()).getElementsByTagName("message");
		} catch (Exception e) {
			throw new IOException(e);
		}
		Set<String> had = given.computeIfAbsent(device, d -> ConcurrentHashMap.newKeySet());
		for (int i = 0; i < all.getLength(); i++) {
			Element m = (Element) all.item(i);
			if (m.getAttribute("appid").equals(appid) && m.getAttribute("plataform").equals(plataform)
					&& had.add(m.getAttribute("id")))
				return m;
		}
		return null;
	}
}
