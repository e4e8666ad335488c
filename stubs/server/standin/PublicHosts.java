package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the public web hosts that the app's code names (stubs/hosts maps their names to
 * 127.0.0.1): one server on 127.0.0.1:80 and one with TLS on 127.0.0.1:443, whose self-signed
 * certificate (stubs/cert/keystore.jks, trusted through stubs/cert/truststore.jks) names those
 * hosts. Each request goes by its Host header to the class that stands in for that site; a site
 * class adds its host names in its register(Map) and gets one line in main.
 */
public class PublicHosts {
	static final Map<String, HttpHandler> sites = new HashMap<>();

	public static void main(String[] args) throws Exception {
		YouTube.register(sites);
		Vimeo.register(sites);
		SapoVideos.register(sites);
		Twitter.register(sites);
		SapoEpg.register(sites);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/", PublicHosts::dispatch);
			server.start();
		}
		System.out.println("public hosts stand-in on 127.0.0.1:80 and :443 for " + sites.keySet());
	}

	static SSLContext tls() throws Exception {
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(Http.STUBS.resolve("cert/keystore.jks").toFile())) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	/** A site's entry in its data (stubs/data/playto/SITE/ID.properties), or null when it has none. */
	static Properties data(String site, String id) throws IOException {
		Path file = Http.STUBS.resolve("data/playto/" + site + "/" + id + ".properties");
		if (!id.matches("[A-Za-z0-9_-]+") || !Files.exists(file))
			return null;
		Properties p = new Properties();
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			p.load(in);
		}
		return p;
	}

	static void dispatch(HttpExchange ex) {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
			HttpHandler site = sites.get(host);
			if (site == null)
				Http.reply(ex, 404, "text/plain", "no such site: " + host);
			else
				site.handle(ex);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				Http.reply(ex, 500, "text/plain", String.valueOf(e));
			} catch (Exception ignored) {
				// the reply had already begun
			}
		} finally {
			ex.close();
		}
	}
}
