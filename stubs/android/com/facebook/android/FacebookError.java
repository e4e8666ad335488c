/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), which no package registry
 * serves: the error that the local stand-in sign-in service reports to a dialog listener, e.g. a
 * post attempted without a valid session. It carries only its message.
 */
package com.facebook.android;

/**
 * An error answered by the (stand-in) service.
 */
public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
