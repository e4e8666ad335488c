package standin;

import java.io.BufferedReader;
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

/**
 * Stand-in for a set-top box (run in its own network namespace): TCP 8082, greets each connection
 * with "hello", reads "key=N" lines and logs each key (the keep-alive key=0 aside); on key 237 it
 * fetches its pending rose-button message from the operator and carries it out, logging what it
 * now shows. Arguments: address GUID type(D = dvr, d = display) sharing logfile.
 */
public class Box {
	static final String OPERATOR = "http://10.77.0.1:8091";
	static String guid, type, sharing;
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
		} else
			log("shows " + action);
	}
}
