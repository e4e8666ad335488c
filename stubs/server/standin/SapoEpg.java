package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.Normalizer;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the public programme guide's search on services.sapo.pt (http, through PublicHosts):
 * /EPG/Search with q (words), startDate and endDate (y-m-d) and start/rows, answered from the RMS
 * stand-in's own channels and guide (stubs/data/rms), so that what it finds is in the operator's
 * channel list and guide with the same programme ids. A programme matches when its title or
 * description holds a word of q (case and accents aside); it is given once per channel with all its
 * starts in those days (UTC), best score first (title over description). With facet=true it adds
 * the count of programmes per channel (facet.mincount at least).
 */
public class SapoEpg {
	static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

	public static void register(Map<String, HttpHandler> sites) throws IOException {
		Rms.load();
		sites.put("services.sapo.pt", SapoEpg::handle);
	}

	/** A programme found: its broadcasts in the days asked and its score. */
	static class Found {
		final List<Rms.Programme> broadcasts = new ArrayList<>();
		int score;
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = Http.query(ex);
		if (!ex.getRequestURI().getPath().equals("/EPG/Search") || !q.containsKey("q")) {
			Http.reply(ex, 404, "text/plain", "unknown");
			return;
		}
		LocalDate from, to;
		int start, rows;
		try {
			from = date(q.getOrDefault("startDate", LocalDate.now().toString()));
			to = date(q.getOrDefault("endDate", from.toString()));
			start = Integer.parseInt(q.getOrDefault("start", "0"));
			rows = Integer.parseInt(q.getOrDefault("rows", "10"));
		} catch (RuntimeException e) {
			Http.reply(ex, 400, "text/plain", "bad request");
			return;
		}
		List<String> words = new ArrayList<>();
		for (String w : fold(q.get("q")).split("\\s+"))
			if (!w.isEmpty())
				words.add(w);

		Map<String, Found> found = new LinkedHashMap<>();
		for (Rms.Channel channel : Rms.channels.values())
			for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1))
				for (Rms.Programme p : Rms.day(channel, day)) {
					int score = score(p, words);
					if (score == 0)
						continue;
					Found f = found.computeIfAbsent(p.id(), k -> new Found());
					f.score = score;
					// a broadcast over midnight is in both days' guides
					if (!f.broadcasts.contains(p))
						f.broadcasts.add(p);
				}
		List<Found> list = new ArrayList<>(found.values());
		list.sort((a, b) -> b.score - a.score);

		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SearchResponse>\n<Programs>\n");
		for (Found f : list.subList(Math.min(start, list.size()), Math.min(start + rows, list.size()))) {
			Rms.Programme p = f.broadcasts.get(0);
			out.append("<Program><Score>").append(f.score).append("</Score><Channel>").append(Http.xml(p.channel().acronym()))
					.append("</Channel><ChannelName>").append(Http.xml(p.channel().name())).append("</ChannelName><Title>")
					.append(Http.xml(p.title())).append("</Title><Description>").append(Http.xml(p.description()))
					.append("</Description><Duration>").append(Duration.between(p.start(), p.end()).toSeconds())
					.append("</Duration><ProgramId>").append(p.id()).append("</ProgramId><StartTime>");
			for (Rms.Programme b : f.broadcasts)
				out.append("<Value>").append(b.start().atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).format(UTC))
						.append("</Value>");
			out.append("</StartTime></Program>\n");
		}
		out.append("</Programs>\n");
		if ("true".equals(q.get("facet"))) {
			int mincount = Integer.parseInt(q.getOrDefault("facet.mincount", "0"));
			Map<String, Integer> counts = new LinkedHashMap<>();
			for (Found f : list)
				counts.merge(f.broadcasts.get(0).channel().acronym(), 1, Integer::sum);
			out.append("<FacetFields>\n");
			for (Map.Entry<String, Integer> c : counts.entrySet())
				if (c.getValue() >= mincount)
					out.append("<Item count=\"").append(c.getValue()).append("\">").append(Http.xml(c.getKey())).append("</Item>\n");
			out.append("</FacetFields>\n");
		}
		out.append("</SearchResponse>\n");
		Http.reply(ex, 200, "text/xml", out.toString());
	}

	/** y-m-d, with or without zeros. */
	static LocalDate date(String ymd) {
		String[] f = ymd.split("-");
		return LocalDate.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
	}

	/** 2 for each word in the title, 1 for each in the description only. */
	static int score(Rms.Programme p, List<String> words) {
		String title = fold(p.title()), description = fold(p.description());
		int score = 0;
		for (String w : words)
			score += title.contains(w) ? 2 : description.contains(w) ? 1 : 0;
		return score;
	}

	static String fold(String s) {
		return Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
	}
}
