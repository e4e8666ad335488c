package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the operator's web service RMS (the app's stbremote/rms/RMSWebservice): login by form
 * POST (username, password) against stubs/data/rms/users, answered with a session id that the later
 * calls carry as the cookie JSESSIONID; the channel list (channels), a channel's guide for a day
 * (guide, generated for the day asked), and per account the scheduled recordings (recordings at
 * start), which schedule and unschedule change. Every reply is &lt;response&gt; with a &lt;code&gt; first:
 * ok, 504 (bad credentials), 505 (unknown or expired session, the app then logs in again) or another
 * number for a refusal. Paths under /rms/: login, loginbackup, channels, epg, recordings,
 * recordings/schedule, recordings/unschedule.
 */
public class Rms {
	static final Path DATA = Http.STUBS.resolve("data/rms");
	static final long SESSION_MILLIS = 30 * 60 * 1000;
	/** Each channel's guide repeats from here. */
	static final LocalDateTime CYCLESTART = LocalDateTime.of(2000, 1, 1, 0, 0);
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

	record User(String username, String password, String account) {}
	record Channel(String id, String acronym, String name, String category, String description, int order) {}
	record Slot(int minutes, String title, String description) {}
	/** A broadcast: the programme of a channel's slot at one start. */
	record Programme(Channel channel, int slot, LocalDateTime start, LocalDateTime end, String title, String description) {
		/**
		 * The programme's id, the same on every broadcast of it (as the app's guide matches a programme
		 * by id and start time; the guide's search gives one entry per programme with all its starts).
		 */
		String id() {
			return "P" + channel.id + "-" + (slot + 1);
		}
	}
	record Recording(String eventid, Programme programme) {}
	static class Session {
		final User user;
		volatile long lastuse = System.currentTimeMillis();
		Session(User user) {
			this.user = user;
		}
	}

	static final Map<String, User> users = new LinkedHashMap<>();
	static final Map<String, Channel> channels = new LinkedHashMap<>();
	static final Map<String, List<Slot>> guide = new LinkedHashMap<>();
	static final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/** Per account, in the order scheduled. */
	static final Map<String, List<Recording>> recordings = new LinkedHashMap<>();
	static int lastevent;
	static final SecureRandom random = new SecureRandom();

	public static void register(HttpServer server) throws IOException {
		for (String[] f : rows("users"))
			users.put(f[0], new User(f[0], f[1], f[2]));
		load();
		for (String[] f : rows("recordings")) {
			LocalDateTime at = LocalDate.now().plusDays(Integer.parseInt(f[2])).atTime(LocalTime.parse(f[3]));
			for (Programme p : day(channels.get(f[1]), at.toLocalDate()))
				if (!p.start.isAfter(at) && p.end.isAfter(at))
					schedule(f[0], p);
		}
		server.createContext("/rms/", Rms::handle);
	}

	/** The channels and their guide (also read by the guide's search, SapoEpg). */
	static void load() throws IOException {
		for (String[] f : rows("channels"))
			channels.put(f[0], new Channel(f[0], f[1], f[2], f[3], f[4], channels.size() + 1));
		for (String[] f : rows("guide"))
			guide.computeIfAbsent(f[0], k -> new ArrayList<>()).add(new Slot(Integer.parseInt(f[1]), f[2], f[3]));
	}

	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split("\t"));
		return rows;
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/rms/".length());
		Map<String, String> q = Http.params(ex);
		StringBuilder out = new StringBuilder();
		String code;
		switch (path) {
		case "login":
		case "loginbackup":
			code = login(q, path.equals("login"), out);
			break;
		case "channels":
			// Open to anyone (the first start lists the channels before any login); a stale session is 505.
			code = cookie(ex) != null && session(ex) == null ? "505" : channels(out);
			break;
		case "epg":
			// With an account the guide marks its recordings, so it needs that account's session.
			code = q.containsKey("accountid") ? account(ex, q) : "ok";
			if (code.equals("ok"))
				code = epg(q, out);
			break;
		case "recordings":
		case "recordings/schedule":
		case "recordings/unschedule":
			code = account(ex, q);
			if (code.equals("ok"))
				code = recordings(path, q, out);
			break;
		default:
			Http.reply(ex, 404, "text/plain", "unknown");
			return;
		}
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n<code>" + code + "</code>\n"
				+ (code.equals("ok") ? out : "") + "</response>\n";
		Http.reply(ex, 200, "text/xml", body);
	}

	static String login(Map<String, String> q, boolean main, StringBuilder out) {
		User user = users.get(q.getOrDefault("username", ""));
		if (user == null || !user.password.equals(q.get("password")))
			return "504";
		byte[] bytes = new byte[12];
		random.nextBytes(bytes);
		StringBuilder id = new StringBuilder();
		for (byte b : bytes)
			id.append(String.format("%02X", b));
		sessions.put(id.toString(), new Session(user));
		out.append("<sessionId>").append(id).append("</sessionId>\n");
		if (main)
			out.append("<accounts>\n<account><id>").append(user.account).append("</id></account>\n</accounts>\n");
		else
			out.append("<accountId>").append(user.account).append("</accountId>\n");
		return "ok";
	}

	static String cookie(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("JSESSIONID"))
					return kv[1];
			}
		return null;
	}

	/** The live session the request's cookie names, or null; each use keeps it alive. */
	static Session session(HttpExchange ex) {
		String id = cookie(ex);
		Session s = id == null ? null : sessions.get(id);
		if (s == null)
			return null;
		if (System.currentTimeMillis() - s.lastuse > SESSION_MILLIS) {
			sessions.remove(id);
			return null;
		}
		s.lastuse = System.currentTimeMillis();
		return s;
	}

	/** ok when the session is live and its user holds the account asked for. */
	static String account(HttpExchange ex, Map<String, String> q) {
		Session s = session(ex);
		if (s == null)
			return "505";
		return s.user.account.equals(q.get("accountid")) ? "ok" : "403";
	}

	static String channels(StringBuilder out) {
		out.append("<channels>\n");
		for (Channel c : channels.values())
			out.append("<channel><id>").append(c.id).append("</id><acronym>").append(Http.xml(c.acronym))
					.append("</acronym><name>").append(Http.xml(c.name)).append("</name><description>")
					.append(Http.xml(c.description)).append("</description><category>").append(Http.xml(c.category))
					.append("</category><iconUrl>http://127.0.0.1:8091/logos/").append(Http.xml(c.acronym))
					.append(".png</iconUrl><order>").append(c.order).append("</order></channel>\n");
		out.append("</channels>\n");
		return "ok";
	}

	/** The programmes of a channel that overlap the day, in order, from its repeating cycle. */
	static List<Programme> day(Channel channel, LocalDate date) {
		List<Programme> day = new ArrayList<>();
		List<Slot> slots = guide.get(channel.id);
		int cycle = slots.stream().mapToInt(Slot::minutes).sum();
		LocalDateTime from = date.atStartOfDay(), to = date.plusDays(1).atStartOfDay();
		long minutes = Duration.between(CYCLESTART, from).toMinutes();
		LocalDateTime start = CYCLESTART.plusMinutes(minutes - Math.floorMod(minutes, cycle));
		for (int i = 0; start.isBefore(to); i = (i + 1) % slots.size()) {
			Slot slot = slots.get(i);
			LocalDateTime end = start.plusMinutes(slot.minutes);
			if (end.isAfter(from))
				day.add(new Programme(channel, i, start, end, slot.title, slot.description));
			start = end;
		}
		return day;
	}

	/** The broadcast of the programme of that id at that start (yyyyMMddHHmm), or null. */
	static Programme programme(String id, String at) {
		try {
			Channel channel = channels.get(id.substring(1).split("-")[0]);
			LocalDateTime start = LocalDateTime.parse(at, MINUTE);
			for (Programme p : day(channel, start.toLocalDate()))
				if (p.id().equals(id) && p.start.equals(start))
					return p;
		} catch (RuntimeException e) {
			// not an id of this guide
		}
		return null;
	}

	static String epg(Map<String, String> q, StringBuilder out) {
		Channel channel = channels.get(q.getOrDefault("channelid", ""));
		if (channel == null)
			return "404";
		LocalDate date;
		try {
			date = q.containsKey("date") ? LocalDate.parse(q.get("date"), DAY) : LocalDate.now();
		} catch (RuntimeException e) {
			return "400";
		}
		String account = q.get("accountid");
		out.append("<epg>\n<channelId>").append(channel.id).append("</channelId>\n<date>").append(date.format(DAY))
				.append("</date>\n");
		for (Programme p : day(channel, date)) {
			out.append("<program><id>").append(p.id()).append("</id><title>").append(Http.xml(p.title))
					.append("</title><description>").append(Http.xml(p.description)).append("</description><startTime>")
					.append(p.start.format(MINUTE)).append("</startTime><endTime>").append(p.end.format(MINUTE))
					.append("</endTime><duration>").append(Duration.between(p.start, p.end).toSeconds()).append("</duration>");
			Recording r = account == null ? null : recording(account, p);
			if (r != null)
				out.append("<eventId>").append(r.eventid).append("</eventId>");
			out.append("</program>\n");
		}
		out.append("</epg>\n");
		return "ok";
	}

	static synchronized Recording recording(String account, Programme p) {
		for (Recording r : recordings.getOrDefault(account, List.of()))
			if (r.programme.equals(p))
				return r;
		return null;
	}

	/** Schedules the programme for the account, once; gives its recording. */
	static synchronized Recording schedule(String account, Programme p) {
		Recording r = recording(account, p);
		if (r == null) {
			r = new Recording("E" + (++lastevent), p);
			recordings.computeIfAbsent(account, k -> new ArrayList<>()).add(r);
		}
		return r;
	}

	static synchronized String recordings(String path, Map<String, String> q, StringBuilder out) {
		String account = q.get("accountid");
		List<Recording> list = recordings.computeIfAbsent(account, k -> new ArrayList<>());
		if (path.equals("recordings")) {
			out.append("<recordings>\n");
			for (Recording r : list) {
				Programme p = r.programme;
				out.append("<event><eventId>").append(r.eventid).append("</eventId><channelId>").append(p.channel.id)
						.append("</channelId><channelName>").append(Http.xml(p.channel.name)).append("</channelName><program><id>")
						.append(p.id()).append("</id><details><name>").append(Http.xml(p.title)).append("</name><description>")
						.append(Http.xml(p.description)).append("</description><startTime>").append(p.start.format(MINUTE))
						.append("</startTime><duration>").append(Duration.between(p.start, p.end).toSeconds())
						.append("</duration></details></program></event>\n");
			}
			out.append("</recordings>\n");
		} else if (path.endsWith("/schedule")) {
			// The start sent must be one of the programme's own.
			Programme p = programme(q.getOrDefault("programid", ""), q.getOrDefault("start", ""));
			if (p == null)
				out.append("<result>failure</result>\n");
			else
				out.append("<result>success</result>\n<data>").append(account).append("</data>\n<data>").append(p.id())
						.append("</data>\n<data>").append(schedule(account, p).eventid).append("</data>\n");
		} else {
			boolean removed = list.removeIf(r -> r.eventid.equals(q.get("eventid")));
			out.append("<result>").append(removed ? "success" : "failure").append("</result>\n");
		}
		return "ok";
	}
}
