/*
 * Routes each request by its path to the clip data, a signed play redirect, a media file or an API
 * description, each built from the clip properties that PublicHosts.data returns. The play step
 * accepts only a signature and expiry time that the load step could have issued.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the video site on www.vimeo.com and vimeo.com (http, through PublicHosts), for the
 * clips in stubs/data/playto/vimeo/ID.properties: the player's clip data
 * (moogaloop/load/clip:ID: HD or not, or embedding blocked, and a signature that expires in an
 * hour), the play address (moogaloop/play/clip:ID/SIGNATURE/EXPIRES/?q=hd, checked, which
 * redirects to the clip's file, media/ID-hd.mp4) and the API's description (api/v2/video/ID.xml).
 */
public class Vimeo {
	static final String SECRET = "vimeo-standin";
	static final Pattern PLAY = Pattern.compile("/moogaloop/play/clip:(\\w+)/(\\w+)/(\\d+)/?");

	public static void register(Map<String, HttpHandler> sites) {
		sites.put("www.vimeo.com", Vimeo::handle);
		sites.put("vimeo.com", Vimeo::handle);
	}

	static String signature(String id, long expires) {
		return Http.md5(id + "/" + expires + "/" + SECRET);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Matcher play = PLAY.matcher(path);
		if (path.startsWith("/moogaloop/load/clip:")) {
			String id = path.substring("/moogaloop/load/clip:".length());
			Properties clip = PublicHosts.data("vimeo", id);
			if (clip == null)
				Http.reply(ex, 404, "text/xml", "<xml><error><error_id>not_found</error_id></error></xml>");
			else if (!Boolean.parseBoolean(clip.getProperty("embeddable")))
				Http.reply(ex, 200, "text/xml", "<xml><error><error_id>embed_blocked</error_id>"
						+ "<message>O autor não permite incorporar este vídeo.</message></error></xml>");
			else {
				long expires = System.currentTimeMillis() / 1000 + 3600;
				Http.reply(ex, 200, "text/xml", "<xml><video><nodeId>" + id + "</nodeId><caption>"
						+ Http.xml(clip.getProperty("title")) + "</caption><isHD>" + (Boolean.parseBoolean(clip.getProperty("hd")) ? 1 : 0)
						+ "</isHD></video><request_signature>" + signature(id, expires) + "</request_signature><request_signature_expires>"
						+ expires + "</request_signature_expires></xml>");
			}
		} else if (play.matches()) {
			String id = play.group(1);
			long expires = Long.parseLong(play.group(3));
			Properties clip = PublicHosts.data("vimeo", id);
			boolean hd = "hd".equals(Http.query(ex).get("q"));
			if (clip == null)
				Http.reply(ex, 404, "text/plain", "no clip " + id);
			else if (!signature(id, expires).equals(play.group(2)) || expires < System.currentTimeMillis() / 1000)
				Http.reply(ex, 403, "text/plain", "bad or expired signature");
			else if (hd && !Boolean.parseBoolean(clip.getProperty("hd")))
				Http.reply(ex, 404, "text/plain", "no HD file for clip " + id);
			else {
				ex.getResponseHeaders().set("Location", "http://vimeo.com/media/" + id + (hd ? "-hd" : "-sd") + ".mp4");
				Http.reply(ex, 302, "text/plain", "");
			}
		} else if (path.matches("/media/\\w+-(hd|sd)\\.mp4")) {
			String id = path.substring("/media/".length(), path.lastIndexOf('-'));
			// A media path for any known clip returns a short line of text labelled video/mp4,
			// unlike the real site, which sends the clip's actual video.
			if (PublicHosts.data("vimeo", id) == null)
				Http.reply(ex, 404, "text/plain", "no clip " + id);
			else
				Http.reply(ex, 200, "video/mp4", ("stand-in video file of clip " + id).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/api/v2/video/") && path.endsWith(".xml")) {
			String id = path.substring("/api/v2/video/".length(), path.length() - ".xml".length());
			Properties clip = PublicHosts.data("vimeo", id);
			if (clip == null)
				Http.reply(ex, 404, "text/plain", id + " not found.");
			else
				Http.reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<videos><video><id>" + id
						+ "</id><title>" + Http.xml(clip.getProperty("title")) + "</title><description>"
						+ Http.xml(clip.getProperty("description")) + "</description><upload_date>"
						+ clip.getProperty("upload_date") + "</upload_date><url>http://vimeo.com/" + id + "</url></video></videos>");
		} else
			Http.reply(ex, 404, "text/plain", "not found");
	}
}
