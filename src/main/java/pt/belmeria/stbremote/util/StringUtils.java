/*
 * Returns substrings wrapped in a new String object, with the index rules and exceptions of
 * String.substring.
 */
package pt.belmeria.stbremote.util;

public class StringUtils {
	
	public static String substring( String str, int beginIndex, int endIndex ) {
		return new String( str.substring( beginIndex, endIndex ) );
	}
	
	public static String substring( String str, int beginIndex ) {
		return new String( str.substring( beginIndex ) );
	}
	
}
