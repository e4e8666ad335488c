package pt.belmeria.stbremote.rms;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import pt.belmeria.stbremote.control.STBRemoteURLManager;

/**
 * Builds the RMS request URLs on the base URLs of the URL manager (getRMS, or getRMSSecure for
 * the logins). A path is appended to the base, so "http://host/rms/" gives
 * "http://host/rms/epg?channelid=...". Query values are URL-encoded and null values are left out.
 */
public class WebServiceUrlFactory {

	/**
	 * The context is not needed: the base URLs come from the URL manager singleton.
	 */
	public WebServiceUrlFactory(Context context) {
	}

	/**
	 * The credentials go in the POST form: values gets "username" and "password".
	 */
	public String forLogin(boolean secure, HashMap<String, String> values, String user, String pass) {
		values.put("username", user);
		values.put("password", pass);
		return base(secure) + "login";
	}

	/**
	 * Same form as forLogin, on the backup login path.
	 */
	public String forLoginBackup(boolean secure, HashMap<String, String> values, String user, String pass) {
		values.put("username", user);
		values.put("password", pass);
		return base(secure) + "loginbackup";
	}

	public String forIPTVOffers() {
		return base(false) + "channels";
	}

	/**
	 * The guide of one channel for one day. date is yyyyMMdd, or null for today. accountid, when
	 * given, lets the reply mark the programmes that account has scheduled for recording. current
	 * is "1" on the current programme lookups, or null; the reply is the whole day's guide either
	 * way, since it is also kept as that day's guide.
	 */
	public String forEPGContent(String channelid, String date, boolean details, String accountid, String current) {
		StringBuilder url = new StringBuilder(base(false)).append("epg?");
		param(url, "channelid", channelid);
		param(url, "date", date);
		param(url, "details", String.valueOf(details));
		param(url, "accountid", accountid);
		param(url, "current", current);
		return url.toString();
	}

	public String forRemoteRecordingContent(String accountid) {
		StringBuilder url = new StringBuilder(base(false)).append("recordings?");
		param(url, "accountid", accountid);
		return url.toString();
	}

	/**
	 * start is the programme start as yyyyMMddHHmm.
	 */
	public String forRemoteRecordingSchedule(String accountid, String programId, String start) {
		StringBuilder url = new StringBuilder(base(false)).append("recordings/schedule?");
		param(url, "accountid", accountid);
		param(url, "programid", programId);
		param(url, "start", start);
		return url.toString();
	}

	public String forRemoteRecordingUnschedule(String accountid, String eventId) {
		StringBuilder url = new StringBuilder(base(false)).append("recordings/unschedule?");
		param(url, "accountid", accountid);
		param(url, "eventid", eventId);
		return url.toString();
	}

	/**
	 * A base without a trailing slash gets one.
	 */
	String base(boolean secure) {
		STBRemoteURLManager urls = STBRemoteURLManager.getInstance_2();
		String base = secure ? urls.getRMSSecure() : urls.getRMS();
		if (!base.endsWith("/"))
			base += "/";
		return base;
	}

	void param(StringBuilder url, String name, String value) {
		if (value == null)
			return;
		char last = url.charAt(url.length() - 1);
		if (last != '?' && last != '&')
			url.append('&');
		try {
			url.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			url.append(name).append('=').append(value);
		}
	}
}
