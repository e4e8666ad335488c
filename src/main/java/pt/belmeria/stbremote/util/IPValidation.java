package pt.belmeria.stbremote.util;

/**
 * Checks addresses typed by the user.
 */
public class IPValidation {
	
	/**
	 * True for a dotted IPv4 address: four decimal numbers 0-255, e.g. "192.168.1.64". Leading
	 * zeros are refused ("192.168.01.64"), because the address is later compared as text with the
	 * ARP table. Host names, missing parts and surrounding spaces are refused too.
	 */
	public static boolean ValidateIPAddress(String ip) {
		if (ip == null) return false;
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4) return false;
		for (String part : parts) {
			if (part.length() < 1 || part.length() > 3) return false;
			if (part.length() > 1 && part.charAt(0) == '0') return false;
			for (int i = 0; i < part.length(); i++) {
				char ch = part.charAt(i);
				if (ch < '0' || ch > '9') return false;
			}
			if (Integer.parseInt(part) > 255) return false;
		}
		return true;
	}
	
}
