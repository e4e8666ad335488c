/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), which no package registry
 * serves. It is a local stand-in for the sign-in service and never touches the network:
 * - authorize() signs in the account kept on this device (created on first use), hands the
 *   listener a token it generates and keeps it as the session;
 * - request("me") answers JSON built from that session: the account's id and name while the
 *   session is valid, an error object otherwise;
 * - dialog("feed") posts for the signed-in account, keeping the post's parameters as JSON in this
 *   stand-in's preferences ("facebook_standin", key "post." + post_id), and answers that post_id;
 * - logout() ends the session, and clearCookies() forgets the device's signed-in account.
 * Dialog answers arrive later on the main thread, as the web dialogs' did, so cancel() can drop
 * the ones still pending.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One client of the (stand-in) sign-in service for one application id. The session is the access
 * token and its expiry in milliseconds; an expiry of 0 means the token never expires.
 */
public class Facebook {

	static final String PREFERENCES = "facebook_standin";
	static final String PREF_ACCOUNT = "account_id";
	// Each post published is kept under this prefix and its post_id.
	static final String PREF_POST = "post.";
	static final String TOKEN_PREFIX = "standin.";
	// Asking for offline_access gives a token without expiry; any other token lasts two hours.
	static final String PERMISSION_OFFLINE = "offline_access";
	static final long TOKEN_LIFETIME = 2 * 60 * 60 * 1000L;

	static final SecureRandom random = new SecureRandom();

	final String appId;
	String accessToken = null;
	long accessExpires = 0;
	Handler handler;

	/**
	 * Answers a dialog or a sign-in; receives the values on success.
	 */
	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	public Facebook(String appId) {
		if (appId == null) {
			throw new IllegalArgumentException("an application id is required");
		}
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Signs in the account of this device and makes a new session for it. The listener gets
	 * access_token, expires_in (seconds, 0 for none) and SINGLE_SIGN_ON_EXTRA, always false here
	 * because no installed app did the sign-in.
	 */
	public void authorize(final Activity activity, final String[] permissions, final DialogListener listener) {
		post(new Runnable() {
			public void run() {
				String account = getAccount(activity);
				boolean offline = false;
				if (permissions != null) {
					for (String permission : permissions) {
						if (PERMISSION_OFFLINE.equals(permission)) {
							offline = true;
						}
					}
				}
				accessToken = TOKEN_PREFIX + account + "." + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
				accessExpires = offline ? 0 : System.currentTimeMillis() + TOKEN_LIFETIME;

				Bundle values = new Bundle();
				values.putString("access_token", accessToken);
				values.putString("expires_in", offline ? "0" : String.valueOf(TOKEN_LIFETIME / 1000));
				values.putBoolean("SINGLE_SIGN_ON_EXTRA", false);
				listener.onComplete(values);
			}
		});
	}

	/**
	 * Answers a graph path at once, on the calling thread. Only "me" is known: it gives
	 * {"id":...,"name":...} of the session's account. Without a valid session, with a token this
	 * stand-in did not issue, or for another path it gives {"error":{"type":...,"message":...}}.
	 */
	public String request(String graphPath) {
		if (!isSessionValid()) {
			return error("OAuthException", "An active access token must be used to query information about the current user.");
		}
		String account = accountOf(accessToken);
		if (account == null) {
			return error("OAuthException", "Invalid OAuth access token.");
		}
		if (!"me".equals(graphPath)) {
			return error("GraphMethodException", "Unknown path components: /" + graphPath);
		}
		try {
			JSONObject me = new JSONObject();
			me.put("id", account);
			me.put("name", "User " + account);
			return me.toString();
		}
		catch (JSONException e) {
			return error("GraphMethodException", e.getMessage());
		}
	}

	/**
	 * Runs a dialog for the session's account. "feed" publishes the post given in parameters (kept
	 * under "post." + its post_id) and answers with that post_id; without a valid session it
	 * answers onFacebookError. Any other action answers onError.
	 */
	public void dialog(final Context context, final String action, final Bundle parameters, final DialogListener listener) {
		post(new Runnable() {
			public void run() {
				if (!"feed".equals(action)) {
					listener.onError(new DialogError("unknown dialog: " + action));
					return;
				}
				String account = isSessionValid() ? accountOf(accessToken) : null;
				if (account == null) {
					listener.onFacebookError(new FacebookError("Error validating access token: no valid session."));
					return;
				}
				String id = account + "_" + (random.nextLong() & Long.MAX_VALUE);
				try {
					JSONObject post = new JSONObject();
					for (String key : parameters.keySet()) {
						post.put(key, parameters.getString(key));
					}
					context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PREF_POST + id, post.toString()).commit();
				}
				catch (JSONException e) {
					listener.onError(new DialogError(e.getMessage()));
					return;
				}
				Bundle values = new Bundle();
				values.putString("post_id", id);
				listener.onComplete(values);
			}
		});
	}

	/**
	 * Ends this session and forgets the account signed in on the device.
	 */
	public void logout(Context context) {
		clearCookies(context);
		accessToken = null;
		accessExpires = 0;
	}

	/**
	 * Forgets the account signed in on the device, as clearing the sign-in cookies did: the next
	 * authorize signs in a new account, and tokens are no longer kept anywhere but in their holders.
	 */
	public static void clearCookies(Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(PREF_ACCOUNT).commit();
	}

	/**
	 * Drops the dialog answers that have not been delivered yet; their listeners hear nothing.
	 */
	public void cancel() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	void post(Runnable r) {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.post(r);
	}

	/**
	 * The id of the account signed in on this device; a new one is made when there is none.
	 */
	static String getAccount(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String account = prefs.getString(PREF_ACCOUNT, null);
		if (account == null) {
			account = String.valueOf(100000000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000000L);
			prefs.edit().putString(PREF_ACCOUNT, account).commit();
		}
		return account;
	}

	/**
	 * The account a token of this stand-in was issued to ("standin.<account>.<nonce>"), or null.
	 */
	static String accountOf(String token) {
		if (token == null || !token.startsWith(TOKEN_PREFIX)) {
			return null;
		}
		String[] parts = token.split("\\.");
		if (parts.length != 3 || parts[1].length() == 0) {
			return null;
		}
		return parts[1];
	}

	static String error(String type, String message) {
		try {
			JSONObject error = new JSONObject();
			error.put("type", type);
			error.put("message", message);
			return new JSONObject().put("error", error).toString();
		}
		catch (JSONException e) {
			return "{\"error\":{\"type\":\"" + type + "\"}}";
		}
	}
}
