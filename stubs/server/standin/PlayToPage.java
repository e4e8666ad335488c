package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the operator's play-to page (the app's meoremoteplayto): the page a box loads when
 * the phone shares photos or a video to it. It checks what the phone put in the address (the kind
 * of player, the list on the phone's web server, the box's id as the box filled it in) and answers
 * the player's page for that list, or 400.
 */
public class PlayToPage {
	public static void register(HttpServer server) {
		server.createContext("/playto/page", PlayToPage::handle);
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = Http.query(ex);
		String type = q.getOrDefault("operationType", "");
		String list = q.getOrDefault("xmlUrl", "");
		String player = type.equals("picture") ? "Fotografia" : type.equals("video") ? "Vídeo" : type.equals("slideshow") ? "Apresentação" : null;
		if (player == null || !list.startsWith("http://") || q.getOrDefault("deviceId", "").isEmpty())
			Http.reply(ex, 400, "text/plain", "operationType, xmlUrl and deviceId are needed");
		else
			Http.reply(ex, 200, "text/html", "<html><head><title>" + player + " do telemóvel</title></head><body data-player=\""
					+ type + "\" data-list=\"" + Http.xml(list) + "\" data-device=\"" + Http.xml(q.get("deviceId")) + "\"></body></html>");
	}
}
