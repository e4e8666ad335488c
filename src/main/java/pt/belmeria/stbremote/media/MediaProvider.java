package pt.belmeria.stbremote.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.playto.MediaProcessor;

/**
 * Base of the providers that turn one shared item into a MediaProcessor.Media. It reads the share
 * intent (ACTION_SEND or ACTION_SEND_MULTIPLE): EXTRA_STREAM for files, EXTRA_TEXT for links,
 * EXTRA_SUBJECT and the intent type. The statics let each provider's isHandled look at an intent
 * before a provider is made for it.
 */
public abstract class MediaProvider {
	protected boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;

	/**
	 * The first http or https link in the shared text. It ends at white space, a quote or an angle
	 * bracket; trailing sentence punctuation is dropped afterwards.
	 */
	static final Pattern LINK = Pattern.compile("https?://[^\\s\"'<>]+", Pattern.CASE_INSENSITIVE);

	Context context;
	Intent intent;
	Uri uri;

	/**
	 * uri is the item of a multiple share that this provider handles. It is null for a single
	 * share, where getUri() falls back to the intent's EXTRA_STREAM.
	 */
	public MediaProvider(Context context, Intent intent, Uri uri) {
		this.context = context;
		this.intent = intent;
		this.uri = uri;
	}

	/**
	 * Builds the media for this item. Null means the item cannot be shown; a Media with isvalid
	 * false means the link was understood but cannot be played.
	 */
	public abstract MediaProcessor.Media process() throws HandledException;

	/**
	 * Stops a process() that is running on another thread.
	 */
	public abstract void cancel();

	public Context getContext() {
		return context;
	}

	/**
	 * The MIME type of the whole share, e.g. "image/jpeg", "image/*" or "text/plain".
	 */
	public String getType() {
		return getType(intent);
	}

	public Uri getUri() {
		if (uri != null) {
			return uri;
		}
		return getUri(intent);
	}

	public String getSubject() {
		return intent.getStringExtra(Intent.EXTRA_SUBJECT);
	}

	/**
	 * The shared link, as getURL() finds it in the shared text, or null when there is none.
	 */
	public String getContent() {
		try {
			return getURL().toString();
		}
		catch (HandledException e) {
			return null;
		}
	}

	public URL getURL() throws HandledException {
		return getURL(intent);
	}

	/**
	 * Decodes the character references of an HTML text: the named ones amp, lt, gt, quot, apos and
	 * nbsp (as a plain space), and numeric ones in decimal or hex. Anything else is kept as it is.
	 * One pass only, so "&amp;lt;" gives "&lt;".
	 */
	public String unescapeHTML(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '&') {
				int end = text.indexOf(';', i);
				if (end > i + 1 && end - i <= 10) {
					String decoded = decodeEntity(text.substring(i + 1, end));
					if (decoded != null) {
						sb.append(decoded);
						i = end + 1;
						continue;
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	static String decodeEntity(String entity) {
		if (entity.startsWith("#")) {
			try {
				int codepoint;
				if (entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')) {
					codepoint = Integer.parseInt(entity.substring(2), 16);
				}
				else {
					codepoint = Integer.parseInt(entity.substring(1));
				}
				return new String(Character.toChars(codepoint));
			}
			catch (IllegalArgumentException e) {
				// not a number, or not a valid code point
				return null;
			}
		}
		if (entity.equals("amp")) return "&";
		if (entity.equals("lt")) return "<";
		if (entity.equals("gt")) return ">";
		if (entity.equals("quot")) return "\"";
		if (entity.equals("apos")) return "'";
		if (entity.equals("nbsp")) return " ";
		return null;
	}

	/**
	 * True for ACTION_SEND, the share of one item. ACTION_SEND_MULTIPLE and any other action give
	 * false.
	 */
	public static boolean isSingle(Intent intent) {
		return Intent.ACTION_SEND.equals(intent.getAction());
	}

	public static String getType(Intent intent) {
		return intent.getType();
	}

	/**
	 * EXTRA_STREAM of a single share, or null when it is missing or not a Uri.
	 */
	public static Uri getUri(Intent intent) {
		Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (stream instanceof Uri) {
			return (Uri) stream;
		}
		return null;
	}

	/**
	 * EXTRA_STREAM of a multiple share, or null when it is missing.
	 */
	public static ArrayList<Uri> getUris(Intent intent) {
		return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	}

	/**
	 * The first http or https link in EXTRA_TEXT, so "Look at this: http://a.b/c." gives
	 * "http://a.b/c". Throws when there is no text, no link in it, or the link is malformed.
	 */
	public static URL getURL(Intent intent) throws HandledException {
		String text = getText(intent);
		if (text == null) {
			throw new HandledException("no shared text");
		}
		Matcher matcher = LINK.matcher(text);
		if (!matcher.find()) {
			throw new HandledException("no link in the shared text");
		}
		String link = matcher.group().replaceAll("[.,;:!?)\\]]+$", "");
		try {
			return new URL(link);
		}
		catch (MalformedURLException e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}

	static String getText(Intent intent) {
		CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		if (text == null) {
			return null;
		}
		return text.toString().trim();
	}
}
