package pt.belmeria.stbremote.playto;

/**
 * Text helpers for the XML pages and listings that play-to hands to the box.
 */
public class Util {

	/**
	 * Makes a text safe to put inside an XML element or attribute: & < > " ' become entity
	 * references and control characters that XML 1.0 forbids are dropped (tab, line feed and
	 * carriage return stay). Null gives an empty text, e.g. sanitize("Tom & Jerry") is
	 * "Tom &amp; Jerry".
	 */
	public static String sanitize(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default:
					if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
