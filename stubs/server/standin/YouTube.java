package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the video site on www.youtube.com (https, through PublicHosts): the video-info
 * query (get_video_info?video_id=ID, a query string holding the title, the time and the stream
 * map) and the watch page (watch?v=ID, HTML with the stream map in its player's JSON), for the
 * videos in stubs/data/playto/youtube/ID.properties. A video that is not embeddable gets a
 * refusal from the video-info query and can only be read off its page. Each stream's address is
 * signed: the map carries the signature apart, as sig.
 */
public class YouTube {
	public static void register(Map<String, HttpHandler> sites) {
		sites.put("www.youtube.com", YouTube::handle);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = Http.query(ex);
		if (path.equals("/get_video_info")) {
			String id = q.getOrDefault("video_id", "");
			Properties video = PublicHosts.data("youtube", id);
			String body;
			if (video == null)
				body = "status=fail&errorcode=100&reason=" + enc("Este vídeo não existe.");
			else if (!Boolean.parseBoolean(video.getProperty("embeddable")))
				body = "status=fail&errorcode=150&reason=" + enc("A incorporação deste vídeo foi desativada.");
			else
				body = "status=ok&video_id=" + id + "&title=" + enc(video.getProperty("title")) + "&timestamp="
						+ published(video).toEpochSecond(ZoneOffset.UTC) + "&url_encoded_fmt_stream_map="
						+ enc(String.join(",", streams(id, video, "&")));
			Http.reply(ex, 200, "application/x-www-form-urlencoded", body);
		} else if (path.equals("/watch")) {
			String id = q.getOrDefault("v", "");
			Properties video = PublicHosts.data("youtube", id);
			if (video == null) {
				Http.reply(ex, 404, "text/html", "<html><body>Este vídeo não existe.</body></html>");
				return;
			}
			String day = published(video).toLocalDate().toString().replace("-", "");
			Http.reply(ex, 200, "text/html", "<!DOCTYPE html>\n<html><head>\n<title>" + Http.xml(video.getProperty("title"))
					+ " - YouTube</title>\n<meta name=\"description\" content=\"" + Http.xml(video.getProperty("description"))
					+ "\">\n</head>\n<body id=\"\" class=\"date-" + day + " watch\">\n<script>var ytplayer = {\"args\": {\"video_id\": \""
					+ id + "\", \"url_encoded_fmt_stream_map\": \"" + String.join(",", streams(id, video, "\\u0026"))
					+ "\"}};</script>\n</body></html>\n");
		} else
			Http.reply(ex, 404, "text/html", "<html><body>Não encontrado.</body></html>");
	}

	/** One stream-map entry per stream of the video ("ITAG TYPE" each), its fields joined by sep. */
	static List<String> streams(String id, Properties video, String sep) {
		List<String> entries = new ArrayList<>();
		for (String stream : video.getProperty("streams").split(",")) {
			String[] s = stream.trim().split(" ");
			String url = "https://www.youtube.com/videoplayback?id=" + id + "&itag=" + s[0];
			entries.add("url=" + enc(url) + sep + "itag=" + s[0] + sep + "type=" + enc(s[1]) + sep + "sig="
					+ Http.md5(id + "/" + s[0]).substring(0, 16));
		}
		return entries;
	}

	static LocalDateTime published(Properties video) {
		return LocalDateTime.parse(video.getProperty("published").replace(' ', 'T'));
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
