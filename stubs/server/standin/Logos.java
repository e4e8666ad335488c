package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the operator's channel-logo service (the app's Call_letters_service_new, read by
 * stbremote/icons/IconManager and DownloadManager): GET /logos/ACRONYM.png answers with a small PNG
 * drawn at request time, the acronym in white on the channel's colour from stubs/data/logos, and
 * 404 for an acronym that file does not name.
 */
public class Logos {
	static final Map<String, Color> logos = new LinkedHashMap<>();

	public static void register(HttpServer server) throws IOException {
		for (String line : Files.readAllLines(Http.STUBS.resolve("data/logos"), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] f = line.split("\t");
				logos.put(f[0], new Color(Integer.parseInt(f[1], 16)));
			}
		server.createContext("/logos/", Logos::handle);
	}

	static void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/logos/".length());
		Color color = name.endsWith(".png") ? logos.get(name.substring(0, name.length() - 4)) : null;
		if (color == null) {
			Http.reply(ex, 404, "text/plain", "no logo");
			return;
		}
		Http.reply(ex, 200, "image/png", png(name.substring(0, name.length() - 4), color));
	}

	/** 120x65, the size the logo wall shows, with the acronym centred. */
	static byte[] png(String acronym, Color color) throws IOException {
		BufferedImage image = new BufferedImage(120, 65, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
		FontMetrics m = g.getFontMetrics();
		g.drawString(acronym, (image.getWidth() - m.stringWidth(acronym)) / 2,
				(image.getHeight() - m.getHeight()) / 2 + m.getAscent());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
