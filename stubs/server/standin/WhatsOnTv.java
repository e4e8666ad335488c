package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the operator's what's-on-TV service (the app's whatsontv, read by
 * stbremote/social/WhatsOnTv): the page NowOnMyTV.aspx that a box opens through the rose button,
 * whose load tells it what the box shows now (the box adds station=ACRONYM), and
 * NowOnMyTVUpdater.ashx, where the app asks for that report by the box's id and its request id. It
 * answers &lt;code&gt;408&lt;/code&gt; until the box has reported, then the channel and the programme on it
 * now, from the RMS stand-in's channels and guide.
 */
public class WhatsOnTv {
	/** What each box reported, by deviceId and requestId. */
	static final Map<String, String> reports = new ConcurrentHashMap<>();

	public static void register(HttpServer server) {
		server.createContext("/whatsontv/", WhatsOnTv::handle);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = Http.query(ex);
		String device = q.getOrDefault("deviceId", ""), request = q.getOrDefault("requestId", "");
		if (device.isEmpty() || device.startsWith("$(") || request.isEmpty()) {
			Http.reply(ex, 400, "text/plain", "deviceId and requestId are needed");
		} else if (path.endsWith("/NowOnMyTV.aspx")) {
			String station = q.get("station");
			if (station != null)
				reports.put(device + "/" + request, station);
			Http.reply(ex, 200, "text/html", "<html><head><title>Estou a ver</title></head><body>"
					+ (station == null ? "" : Http.xml(station)) + "</body></html>");
		} else if (path.endsWith("/NowOnMyTVUpdater.ashx") && "get".equals(q.get("mode"))) {
			String station = reports.get(device + "/" + request);
			Rms.Channel channel = null;
			for (Rms.Channel c : Rms.channels.values())
				if (c.acronym().equals(station))
					channel = c;
			String body;
			if (station == null)
				body = "<code>408</code><message>A box ainda não respondeu.</message>";
			else if (channel == null)
				body = "<code>404</code><message>Canal sem programação.</message>";
			else {
				LocalDateTime now = LocalDateTime.now();
				Rms.Programme on = null;
				for (Rms.Programme p : Rms.day(channel, now.toLocalDate()))
					if (!p.start().isAfter(now) && p.end().isAfter(now))
						on = p;
				body = "<code>200</code><RequestId>" + Http.xml(request) + "</RequestId><StationShortName>"
						+ Http.xml(channel.acronym()) + "</StationShortName><StationLongName>" + Http.xml(channel.name())
						+ "</StationLongName><Channel>" + channel.order() + "</Channel><Title>" + Http.xml(on.title())
						+ "</Title><Description>" + Http.xml(on.description()) + "</Description><Duration>"
						+ Duration.between(on.start(), on.end()).toMinutes() + " min</Duration>";
			}
			Http.reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<NowOnMyTV>" + body + "</NowOnMyTV>\n");
		} else
			Http.reply(ex, 404, "text/plain", "unknown");
	}
}
