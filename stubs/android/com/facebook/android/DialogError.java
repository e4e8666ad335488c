/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), which no package registry
 * serves: the error that a dialog of the local stand-in reports when it cannot run at all, e.g. a
 * dialog action it does not know. It carries only its message.
 */
package com.facebook.android;

/**
 * A dialog that failed before the (stand-in) service answered.
 */
public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
