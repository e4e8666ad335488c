package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for a set-top box (run in its own network namespace): TCP 8082, greets each connection
 * with "hello", reads "key=N" lines and logs each key (the keep-alive key=0 aside); on key 237 it
 * fetches its pending rose-button message from the operator and carries it out, logging what it
 * now shows (for a tune, the channel, which it remembers). A page of the operator it loads,
 * adding station=ACRONYM of that channel (as the operator's what's-on-TV page learns what
 * the box shows). A play-to page (a page whose address names xmlUrl) it loads
 * from the operator, then fetches the list from the phone's web server and each file that the list
 * names, logging the count, each file's size (and an image's width and height) or where a redirect
 * points.
 * Arguments: address GUID type(D = dvr, d = display) sharing logfile.
 */
public class Box {
	static final String OPERATOR = "http://10.77.0.1:8091";
	static final String PHONE = "10.77.0.1";
	static String guid, type, sharing;
	/** The channel it was last tuned to, which it shows under any page it opens. */
	static volatile String channel;
	static PrintWriter log;
	static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	public static void main(String[] args) throws Exception {
		guid = args[1];
		type = args[2];
		sharing = args[3];
		log = new PrintWriter(new FileWriter(args[4], true), true);
		ServerSocket server = new ServerSocket(8082, 50, InetAddress.getByName(args[0]));
		log("up " + args[0] + " " + guid);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static synchronized void log(String line) {
		log.println(line);
	}

	static void serve(Socket socket) {
		try (socket) {
			OutputStream out = socket.getOutputStream();
			out.write("hello".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			for (String line; (line = in.readLine()) != null; ) {
				if (!line.startsWith("key="))
					continue;
				int key = Integer.parseInt(line.substring(4).trim());
				if (key == 0)
					continue;
				log("key " + key);
				if (key == 237)
					rosebutton();
			}
		} catch (Exception e) {
			// the phone closed or dropped the connection
		}
	}

	static String get(String url) throws IOException, InterruptedException {
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build(),
				HttpResponse.BodyHandlers.ofString());
		return r.statusCode() == 200 ? r.body() : null;
	}

	/** Fetches what is pending for this box and carries it out. */
	static void rosebutton() throws IOException, InterruptedException {
		String action = get(OPERATOR + "/rosebutton/pending?guid=" + URLEncoder.encode(guid, StandardCharsets.UTF_8));
		if (action == null || action.isEmpty())
			return;
		if (action.equals("need-info")) {
			get(OPERATOR + "/rosebutton/report?dev=" + guid + "&dvr=" + type + "&sharing=" + sharing);
			log("info reported");
		} else if (action.startsWith("tune:[") && action.endsWith("]")) {
			// a channel by its acronym, upper-cased by the app with each + sent as PLUS_SYMBOL
			channel = action.substring(6, action.length() - 1).replace("PLUS_SYMBOL", "+");
			log("shows channel " + channel);
		} else {
			log("shows " + action);
			if (action.startsWith("page:")) {
				String page = action.substring(5).replace("$(dev)", guid).replace("http://127.0.0.1:8091", OPERATOR);
				if (action.contains("xmlUrl="))
					playto(page);
				else if (page.startsWith(OPERATOR + "/"))
					open(page);
			}
		}
	}

	/** Any other page of the operator: loaded, and told the channel the box shows under it, if any. */
	static void open(String page) {
		try {
			String c = channel;
			if (c != null)
				page += (page.contains("?") ? "&" : "?") + "station=" + URLEncoder.encode(c, StandardCharsets.UTF_8);
			HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(page)).timeout(Duration.ofSeconds(10)).build(),
					HttpResponse.BodyHandlers.ofString());
			if (r.statusCode() != 200)
				log("page refused " + r.statusCode());
		} catch (Exception e) {
			log("page failed " + e);
		}
	}

	/** A play-to page: loaded from the operator, then the list it names and the files the list names. */
	static void playto(String page) throws IOException, InterruptedException {
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(page)).build(), HttpResponse.BodyHandlers.ofString());
		if (r.statusCode() != 200) {
			log("playto page refused " + r.statusCode());
			return;
		}
		Map<String, String> q = Http.query(URI.create(page).getRawQuery());
		String xml = get(q.get("xmlUrl"));
		if (xml == null) {
			log("playto list failed");
			return;
		}
		List<String> items = new ArrayList<>();
		for (Matcher m = Pattern.compile("<(Photo|Video)>(.*?)</\\1>", Pattern.DOTALL).matcher(xml); m.find(); )
			items.add(m.group(2));
		log("playto " + q.get("operationType") + ": " + items.size() + " items");
		for (String item : items)
			for (Matcher m = Pattern.compile("<(ImageUrl|ThumbUrl|VideoUrl)>\\s*([^<]+?)\\s*</").matcher(item); m.find(); )
				fetch(m.group(1), m.group(2).replace("&amp;", "&"));
	}

	/** One file of a play-to list: fetched from the phone, or only named when it is elsewhere. */
	static void fetch(String tag, String url) throws IOException, InterruptedException {
		if (!PHONE.equals(URI.create(url).getHost())) {
			log(tag + " elsewhere " + url);
			return;
		}
		HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		if (r.statusCode() / 100 == 3)
			log(tag + " redirect " + r.headers().firstValue("Location").orElse(""));
		else if (r.statusCode() != 200)
			log(tag + " failed " + r.statusCode());
		else {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(r.body()));
			log(tag + " " + r.body().length + " bytes" + (image == null ? "" : " " + image.getWidth() + "x" + image.getHeight()));
		}
	}
}
