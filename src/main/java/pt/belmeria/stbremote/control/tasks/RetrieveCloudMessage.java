/*
 * Fetches a message for this device from the cloud-messaging endpoint on the worker thread and
 * passes it back through SendIntent. run first asks STBRemoteCurrentConfiguration whether a check
 * is due. If one is, it builds a query URL from the endpoint and the Android id and fetches the
 * response with HTTPClient. It then pulls the title, desc, uri and datetime fields out by plain
 * text search rather than an XML parser. A parsed message is stored through putCloudMessage and
 * put in the result Bundle under action, and stop cancels the HTTPClient that run may still be
 * waiting on.
 */
package pt.belmeria.stbremote.control.tasks;

import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.control.STBRemoteURLManager;
import pt.belmeria.stbremote.datamodel.CloudMessage;
import pt.belmeria.stbremote.util.HTTPClient;
import pt.belmeria.stbremote.util.StringUtils;

public class RetrieveCloudMessage extends ThreadedTask {

	/**
	 * Assigned inside run and read by stop, so a stop from another thread can cancel the request
	 * in flight; it is null until run reaches the request.
	 */
	HTTPClient httpclient;

	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;

	public RetrieveCloudMessage() {

		Runnable r = new Runnable() {

			@Override
			public void run() {

				try {

					Bundle b = new Bundle();

					// When no check is due, the empty Bundle is still sent and
					// setCheckedForMessages is not called.
					boolean checkformessage = STBRemoteCurrentConfiguration.ShouldCheckForMessages(context);
					if (checkformessage) {

						String url = STBRemoteURLManager.getInstance().getCloudMessaging();

						String deviceid = STBRemoteCurrentConfiguration.getAndroidID(context);
						String platform = "android";
						String application = "pt.meo.android.remote";
						url = url + "?device=" + deviceid;
						url = url + "&plataform=" + platform;
						url = url + "&appid=" + application;

						httpclient = new HTTPClient();

						int timeout = 15;

						String output =
								httpclient.sendHTTPRequest(url, null, false, timeout);

						if (DEBUG) {
							Log.e(STBRemoteCurrentConfiguration.TAG, output);
						}

						// the message is extracted from the tags of the response text
						int i0 = output.indexOf("<title>");
						// Searching from i0 keeps a closing tag that comes before the opening tag
						// from being matched; if i0 is -1, indexOf treats the negative start as 0
						// and the i0 > -1 test below rejects the pair.
						int i1 = output.indexOf("</title>", i0);

						// Only a title makes a message: without it nothing is stored or put in the
						// Bundle, yet the check is still recorded below. desc and uri stay null
						// and when stays 0 when their tags are missing.
						if (i0 > -1 && i1 > -1) {

							i0 += "<title>".length();
							String title = StringUtils.substring(output, i0, i1);
							// Example: "<![CDATA[Hello]]>" becomes "Hello"; text without the
							// wrappers is left as it is.
							if (title.contains("CDATA")) {
								title = title.replace("<![CDATA[", "");
								title = title.replace("]]>", "");
							}

							i0 = output.indexOf("<desc>");
							i1 = output.indexOf("</desc>", i0);
							String desc = null;
							if (i0 > -1 && i1 > -1) {
								desc = StringUtils.substring(output, i0 + "<desc>".length(), i1);
								if (desc.contains("CDATA")) {
									desc = desc.replace("<![CDATA[", "");
									desc = desc.replace("]]>", "");
								}
							}

							i0 = output.indexOf("<uri>");
							i1 = output.indexOf("</uri>", i0);
							String uri = null;
							if (i0 > -1 && i1 > -1) {
								uri = StringUtils.substring(output, i0 + "<uri>".length(), i1);
							}

							i0 = output.indexOf("<datetime>");
							i1 = output.indexOf("</datetime>", i0);
							// 0 marks a message that had no datetime tag.
							long when = 0;
							if (i0 > -1 && i1 > -1) {
								String datetime = StringUtils.substring(output, i0 + "<datetime>".length(), i1);
								// The T separator and trailing Z become spaces so the "yyyy-MM-dd
								// HH:mm:ss" pattern can parse the text. A value with the Z marker is
								// read in UTC, others in the device's default time zone.
								boolean utc = datetime.trim().endsWith("Z");
								datetime = datetime.replace("T", " ");
								datetime = datetime.replace("Z", " ");
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								if (utc) {
									format.setTimeZone(TimeZone.getTimeZone("UTC"));
								}

								// A text that does not fit the pattern throws here and lands in
								// the generic catch, so the whole message is dropped, the check is
								// not recorded and an error is sent.
								Date d = format.parse(datetime);

								Calendar cal = Calendar.getInstance();
								cal.setTime(d);

								when = cal.getTimeInMillis();
							}

							if (DEBUG) {
								Log.e(STBRemoteCurrentConfiguration.TAG, "title=" + title);
								Log.e(STBRemoteCurrentConfiguration.TAG, "description=" + desc);
								Log.e(STBRemoteCurrentConfiguration.TAG, "datetime=" + when);
								Log.e(STBRemoteCurrentConfiguration.TAG, "uri=" + uri);
							}

							CloudMessage msg = new CloudMessage();
							msg.title = title;
							msg.description = desc;
							msg.uri = uri;
							msg.when = when;

							STBRemoteCurrentConfiguration.putCloudMessage(context, msg);

							b.putParcelable(action, msg);
						}

						// Runs whether or not a title was found, so a response without a message
						// still counts as a completed check.
						STBRemoteCurrentConfiguration.setCheckedForMessages(context);

					}

					SendIntent(b, true);

				} catch (HandledException e) {

					// Errors are reported only while stop is false.
					if (!stop)
						SendIntentError(e.getMessage());

				} catch (Exception e) {

					if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
						e.printStackTrace();

					if (!stop)
						SendIntentError(e.getMessage());

				}

			}

		};
		settask(r);
	}

	@Override
	public void stop() {
		super.stop();

		if (httpclient != null) {
			httpclient.cancel();
		}
	}

}
