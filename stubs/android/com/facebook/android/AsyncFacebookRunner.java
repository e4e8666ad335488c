/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), which no package registry
 * serves. The app only declares a RequestListener and never starts an asynchronous request, so
 * this stand-in holds just that listener type; requests go through Facebook.request.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Holder of the listener type for asynchronous requests.
 */
public class AsyncFacebookRunner {

	/**
	 * Receives the answer of one request, or the way it failed; state is the caller's own object.
	 */
	public static interface RequestListener {
		public void onComplete(String response, Object state);
		public void onIOException(IOException e, Object state);
		public void onFileNotFoundException(FileNotFoundException e, Object state);
		public void onMalformedURLException(MalformedURLException e, Object state);
		public void onFacebookError(FacebookError e, Object state);
	}
}
