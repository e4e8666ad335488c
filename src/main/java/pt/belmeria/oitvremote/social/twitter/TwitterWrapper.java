/*
 * Wraps a twitter4j client configured with the consumer key and secret plus any access token
 * stored in the default shared preferences. Login takes two calls in order: authenticate gets a
 * request token and returns its authorization URL, then finishAuthentication trades that same
 * request token and the verifier for an access token, which is persisted. postStatus uses the
 * configured client, and handleexception turns some twitter4j failures into TwitterErrorReason
 * values in HandledException.output. cancel rebuilds the client from preferences, and logout
 * removes the stored tokens.
 */
package pt.belmeria.oitvremote.social.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pt.belmeria.oitvremote.R;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.security.ResourceManager;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * wraps twitter4j for the oauth authentication and status updates,
 * keeping the access token in the default shared preferences
 * 
 */
public class TwitterWrapper {
	static final boolean DEBUG = false;
	Twitter twitter;
	Context context;

	boolean cancel = false;

	public TwitterWrapper(Context context) {
		this.context = context;
		inittwitter();
	}

	static String getConsumerKey(Context context) {
		return ResourceManager.getString(context, R.string.twitter_consumer_key);
	}

	static String getConsumerSecret(Context context) {
		return ResourceManager.getString(context, R.string.twitter_consumer_secret);
	}

	String getConsumerKey() {
		return getConsumerKey(context);
	}

	String getConsumerSecret() {
		return getConsumerSecret(context);
	}

	void inittwitter() {
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setDebugEnabled(true).setOAuthConsumerKey(getConsumerKey()).setOAuthConsumerSecret(getConsumerSecret());
		// The token fields are reloaded from preferences on every build. The access token is only
		// set when both values exist; otherwise the client has consumer credentials alone.
		token = getToken();
		tokensecret = getTokenSecret();
		if (token != null && tokensecret != null) {
			cb.setOAuthAccessToken(token).setOAuthAccessTokenSecret(tokensecret);
		}
		TwitterFactory tf = new TwitterFactory(cb.build());
		twitter = tf.getInstance();
	}

	/**
	 * cancels the most recent active operation by shutting down the twitter
	 * instance and creating a new one
	 * 
	 */
	public void cancel() {
		cancel = true;
		// The replacement client is configured from preferences again, so a login that was already
		// persisted survives a cancel.
		twitter.shutdown();
		inittwitter();
	}

	/**
	 * Reads preferences on each call rather than the token fields. Right after logout this returns
	 * false, while authenticate, which checks the fields, still sees the old pair until this
	 * wrapper is rebuilt.
	 */
	public boolean isLoggedIn() {
		return getToken() != null && getTokenSecret() != null;
	}

	String token;
	RequestToken requestToken;
	String tokensecret;

	/**
	 * requests a new request token and returns its authorization URL, or null
	 * when an access token is already stored
	 * @return the authorization URL
	 * @throws HandledException 
	 */
	public String authenticate() throws HandledException {
		try {
			cancel = false;
			String url = null;
			if (token != null && tokensecret != null) {
				// already logged in
				return null;
			} else {
				// Kept in a field because finishAuthentication must send this same request token
				// along with the verifier. Calling authenticate again replaces it.
				requestToken = twitter.getOAuthRequestToken();
				url = requestToken.getAuthorizationURL();
			}

			return url;
		} catch (Exception e) {
			throw new HandledException(e);
		}
	}

	public void finishAuthentication(String pin) throws HandledException {
		try {
			cancel = false;
			// Needs the request token from an earlier authenticate on this wrapper. Any failure
			// here, such as a wrong pin, is wrapped directly in a HandledException without going
			// through handleexception.
			AccessToken accessToken = twitter.getOAuthAccessToken(requestToken,
					pin);
			token = accessToken.getToken();
			tokensecret = accessToken.getTokenSecret();
			// Persisting means a later wrapper, or the rebuild done by cancel, starts logged in.
			persist(token, tokensecret);
			requestToken = null;
		} catch (Exception e) {
			throw new HandledException(e);
		}
	}

	/**
	 * Shared keys for persist, getToken, getTokenSecret and logout. Renaming them would drop
	 * logins that are already stored.
	 */
	final static String TWITTER_TOKEN = "twittertoken";
	final static String TWITTER_TOKEN_SECRET = "twittertokensecret";

	public static void logout(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(TWITTER_TOKEN);
		editor.remove(TWITTER_TOKEN_SECRET);
		// commit writes before returning, so a wrapper created right after logout no longer finds
		// the tokens.
		editor.commit();
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setDebugEnabled(true).setOAuthConsumerKey(getConsumerKey(context)).setOAuthConsumerSecret(getConsumerSecret(context));
		TwitterFactory tf = new TwitterFactory(cb.build());
	}

	void persist(String token, String tokensecret) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(TWITTER_TOKEN, token);
		edit.putString(TWITTER_TOKEN_SECRET, tokensecret);
		edit.commit();
	}

	String getTokenSecret() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String token = prefs.getString(TWITTER_TOKEN_SECRET, null);
		return token;
	}

	String getToken() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String token = prefs.getString(TWITTER_TOKEN, null);
		return token;
	}

	public void postStatus(final String msg) throws HandledException {
		try {
			cancel = false;
			twitter.updateStatus(msg);
		} catch (Exception e) {
			throw handleexception(e);
		}
	}

	/**
	 * Checks run in order. A network-caused TwitterException skips the other checks, even if it is
	 * also rate limited, and gets no reason. A message equal to "Status is a duplicate." gives
	 * duplicate, and an exceeded rate limit gives rate. Anything else, including non-Twitter
	 * exceptions, is wrapped by the generic constructor.
	 */
	HandledException handleexception(Exception e) {
		if (e instanceof TwitterException) {
			TwitterException tw = (TwitterException) e;
			if (tw.isCausedByNetworkIssue()) {
				// network issues are reported as generic errors
			} else if (tw.isErrorMessageAvailable()
					&& tw.getErrorMessage().equals("Status is a duplicate.")) {
				HandledException result = new HandledException(
						"Status is a duplicate.");
				result.output = TwitterErrorReason.duplicate;
				return result;
			} else if (tw.exceededRateLimitation()) {
				HandledException result = new HandledException(
						"exceededRateLimitation");
				result.output = TwitterErrorReason.rate;
				return result;
			}
		}
		HandledException result = new HandledException(e);
		return result;
	}

	/**
	 * reasons reported to the error listeners
	 * 
	 */
	public enum TwitterErrorReason {
		login, duplicate, rate, undefined
	}

}
