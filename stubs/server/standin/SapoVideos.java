package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the video site on videos.sapo.pt (http, through PublicHosts): a video's page
 * (/CODE) for the videos in stubs/data/playto/sapo/CODE.properties, with its description, its date
 * and the player's call that names the video's file on the media server by its random name.
 */
public class SapoVideos {
	public static void register(Map<String, HttpHandler> sites) {
		sites.put("videos.sapo.pt", SapoVideos::handle);
	}

	static void handle(HttpExchange ex) throws IOException {
		String code = ex.getRequestURI().getPath().substring(1);
		Properties video = PublicHosts.data("sapo", code);
		if (video == null) {
			Http.reply(ex, 404, "text/html", "<html><body>O vídeo não existe.</body></html>");
			return;
		}
		Http.reply(ex, 200, "text/html", "<!DOCTYPE html>\n<html><head>\n<title>" + Http.xml(video.getProperty("title"))
				+ " - SAPO Vídeos</title>\n<meta property=\"og:description\" content=\"" + Http.xml(video.getProperty("description"))
				+ "\"/>\n</head><body>\n<div class=\"info\"><span>Data:</span>" + video.getProperty("date")
				+ "&nbsp;</div>\n<script>videoVerifyMrec(\"http://rd3.videos.sapo.pt/" + video.getProperty("media")
				+ "/mov/1\", \"" + code + "\");</script>\n</body></html>\n");
	}
}
