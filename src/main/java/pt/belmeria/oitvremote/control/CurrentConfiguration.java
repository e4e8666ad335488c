/*
 * Holds two compile-time debug switches, one for the controller and one for showing exceptions,
 * both off.
 */
package pt.belmeria.oitvremote.control;

public class CurrentConfiguration {

	// Global Debug
	public static final boolean DEBUG_CONTROLLER = false;

	// Show Exceptions
	public static final boolean DEBUG_SHOW_EXCEPTIONS = false;
	
}
