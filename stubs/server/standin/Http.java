package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small helpers shared by the stand-ins: query and form parsing, replies, the app's settings. */
public class Http {
	public static final Path STUBS = Path.of(System.getProperty("stubs", "stubs"));

	public static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null || raw.isEmpty())
			return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	public static Map<String, String> query(HttpExchange ex) {
		return query(ex.getRequestURI().getRawQuery());
	}

	/** The query and, for a POST, the form body. */
	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = query(ex);
		if ("POST".equals(ex.getRequestMethod()))
			map.putAll(query(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)));
		return map;
	}

	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		reply(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	public static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A string of the app's resources (src/main/res/values), such as the rose-button secret. */
	public static String appString(String name) throws IOException {
		try (var files = Files.list(STUBS.resolveSibling("src/main/res/values"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(Files.readString(p));
				if (m.find())
					return m.group(1);
			}
		}
		throw new IOException("no string " + name);
	}

	public static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
