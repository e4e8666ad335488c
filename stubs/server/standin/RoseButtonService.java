package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the operator's rose-button service: the app writes a message for a box
 * (set.ashx, MESSAGE-WRITE) or asks the boxes for their info (MESSAGE-NEED-INFO) and reads it back
 * (getinfo.ashx); a box, on key 237, fetches what is pending for it and reports its info. Tokens are
 * checked against the app's rosebuttonsecret.
 */
public class RoseButtonService {
	static final Map<String, String> pending = new ConcurrentHashMap<>();
	static final Map<String, String> info = new ConcurrentHashMap<>();
	static volatile long needinfo;
	static String secret;

	public static void register(HttpServer server) throws IOException {
		secret = Http.appString("rosebuttonsecret");
		server.createContext("/rosebutton/", RoseButtonService::handle);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = Http.query(ex);
		String n = q.getOrDefault("n", "");
		if (path.endsWith("/set.ashx")) {
			String type = q.getOrDefault("type", "");
			if (type.equals("MESSAGE-NEED-INFO") && Http.md5(n + secret).equals(q.get("tok"))) {
				needinfo = System.currentTimeMillis();
				Http.reply(ex, 200, "text/plain", "OK");
			} else if (type.equals("MESSAGE-WRITE") && q.containsKey("guid") && q.containsKey("action")
					&& Http.md5(n + q.get("guid") + q.get("action") + secret).equals(q.get("tok"))) {
				pending.put(q.get("guid"), q.get("action"));
				Http.reply(ex, 200, "text/plain", "OK");
			} else
				Http.reply(ex, 403, "text/plain", "bad request or token");
		} else if (path.endsWith("/getinfo.ashx")) {
			String ip = q.getOrDefault("ipaddress", "");
			if (!Http.md5(n + ip + secret).equals(q.get("tok")))
				Http.reply(ex, 403, "text/plain", "bad token");
			else if (info.containsKey(ip))
				Http.reply(ex, 200, "text/xml", info.get(ip));
			else
				Http.reply(ex, 404, "text/plain", "no info yet");
		} else if (path.endsWith("/pending")) {
			// A box asks, on key 237, what it is to do: a message written for its GUID, or report its info.
			String action = pending.remove(q.getOrDefault("guid", ""));
			if (action == null && System.currentTimeMillis() - needinfo < 60000)
				action = "need-info";
			Http.reply(ex, 200, "text/plain", action == null ? "" : action);
		} else if (path.endsWith("/report")) {
			String ip = ex.getRemoteAddress().getAddress().getHostAddress();
			info.put(ip, "<info><dev>" + Http.xml(q.get("dev")) + "</dev><dvr>" + Http.xml(q.get("dvr"))
					+ "</dvr><sharing>" + Http.xml(q.get("sharing")) + "</sharing></info>");
			Http.reply(ex, 200, "text/plain", "OK");
		} else
			Http.reply(ex, 404, "text/plain", "unknown");
	}
}
