/*
 * Serves the interactive-app catalogue from tab-separated files that are read again on every
 * request, choosing a branch by the path after /interactive/. An app's Id is its position among
 * all data rows of apps.txt, counted before the categoryId filter, so the same app keeps its Id
 * with or without that filter. An icon needs both an app listed in apps.txt and its PNG file; any
 * other path answers 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the operator's catalogue of interactive apps, from stubs/data/interactive: the app
 * list (/interactive/applications, optionally for one categoryId), the categories
 * (/interactive/categories), each app's icon (/interactive/icons/NAME/icon.png) and the app's page
 * on the box (/interactive/app/NAME). An app's Image is an address for the phone (the host it asked),
 * its Url a rose-button "page:" action for the box, which reaches this server at 10.77.0.1.
 */
public class Interactive {
	static final Path DATA = Http.STUBS.resolve("data/interactive");
	static final String BOXSIDE = "http://10.77.0.1:8091";

	public static void register(HttpServer server) {
		server.createContext("/interactive/", Interactive::handle);
	}

	/** The lines of a data file, split at tabs, comments and blank lines left out. */
	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split("\t"));
		return rows;
	}

	static String[] app(String name) throws IOException {
		for (String[] a : rows("apps.txt"))
			if (a[0].equals(name))
				return a;
		return null;
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/interactive/".length());
		Map<String, String> q = Http.query(ex);
		if (path.equals("applications")) {
			String category = q.get("categoryId");
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfGetApplicationListByCategoryIdResult>\n");
			int id = 0;
			for (String[] a : rows("apps.txt")) {
				id++;
				if (category != null && !category.equals(a[1]))
					continue;
				xml.append("<GetApplicationListByCategoryIdResult>")
						.append("<Id>").append(id).append("</Id>")
						.append("<Name>").append(Http.xml(a[2])).append("</Name>")
						.append("<Description>").append(Http.xml(a[3])).append("</Description>")
						.append("<CategoryId>").append(a[1]).append("</CategoryId>")
						.append("<PublisherId>").append(a[4]).append("</PublisherId>")
						.append("<PublishedOn>").append(a[5]).append("</PublishedOn>")
						.append("<CanonicalName>").append(a[0]).append("</CanonicalName>")
						.append("<Url>page:").append(BOXSIDE).append("/interactive/app/").append(a[0]).append("</Url>")
						.append("<IsActive>").append(a[6]).append("</IsActive>")
						.append("<IsPresentationFramework>").append(a[7]).append("</IsPresentationFramework>")
						.append("<IsHighlight>").append(a[8]).append("</IsHighlight>")
						.append("<Image>http://").append(ex.getRequestHeaders().getFirst("Host"))
						.append("/interactive/icons/").append(a[0]).append("/icon.png</Image>")
						.append("</GetApplicationListByCategoryIdResult>\n");
			}
			Http.reply(ex, 200, "text/xml", xml.append("</ArrayOfGetApplicationListByCategoryIdResult>\n").toString());
		} else if (path.equals("categories")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfCategory>\n");
			for (String[] c : rows("categories.txt"))
				xml.append("<Category><Id>").append(c[0]).append("</Id><Name>").append(Http.xml(c[1])).append("</Name></Category>\n");
			Http.reply(ex, 200, "text/xml", xml.append("</ArrayOfCategory>\n").toString());
		} else if (path.startsWith("icons/") && path.endsWith("/icon.png")) {
			String name = path.substring("icons/".length(), path.length() - "/icon.png".length());
			Path icon = DATA.resolve("icons").resolve(name + ".png");
			if (app(name) != null && Files.exists(icon))
				Http.reply(ex, 200, "image/png", Files.readAllBytes(icon));
			else
				Http.reply(ex, 404, "text/plain", "no icon");
		} else if (path.startsWith("app/") && app(path.substring(4)) != null) {
			String[] a = app(path.substring(4));
			Http.reply(ex, 200, "text/html", "<html><head><title>" + Http.xml(a[2]) + "</title></head><body><h1>"
					+ Http.xml(a[2]) + "</h1><p>" + Http.xml(a[3]) + "</p></body></html>");
		} else
			Http.reply(ex, 404, "text/plain", "unknown");
	}
}
