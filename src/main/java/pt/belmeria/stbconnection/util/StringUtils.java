package pt.belmeria.stbconnection.util;

public class StringUtils {
	/**
	 * Create a memory copy (String) of a part of a string.
	 * Works just like String.substring.
	 * 
	 * @return the substring
	 */
	static public String substring(String s, int beginIndex, int endIndex){
		// Returns a new String object; indexes throw just as in String.substring.
		return new String (s.substring(beginIndex, endIndex));
	}
	
	static public String substring(String s, int beginIndex){
		return new String (s.substring(beginIndex));
	}
}
