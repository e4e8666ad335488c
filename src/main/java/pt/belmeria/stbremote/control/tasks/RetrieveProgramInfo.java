/*
 * Finds the guide entry for one programme on the worker thread. It resolves the programme's
 * channel by callleter, splits selecteddate into calendar fields, and scans that day's list for
 * the entry whose id matches programid and whose start hour and minute equal the selected time.
 * The list comes from EPGCache, or from RMSWebservice when the cache has nothing, in which case
 * the fetched list is inserted into the cache. A match is sent as a Parcelable under action, no
 * match sends success without a payload, and fromsapo is a separate date-range path parsed with
 * SapoEPGParser.
 */
package pt.belmeria.stbremote.control.tasks;

import android.os.Bundle;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.epg.EPGCache;
import pt.belmeria.stbremote.epg.EPGUtil;
import pt.belmeria.stbremote.rms.RMSEPGItem;
import pt.belmeria.stbremote.rms.RMSWebservice;
import pt.belmeria.stbremote.sapo.Program;
import pt.belmeria.stbremote.sapo.SapoEPGParser;
import pt.belmeria.stbremote.util.HTTPClient;

public class RetrieveProgramInfo extends ThreadedTask {

	/**
	 * Copied from the configuration flag when the class loads.
	 */
	static boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;

	public RetrieveProgramInfo(final Program program, final Date selecteddate) {

		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {

					Channel channel = ChannelsManager.RetrieveChannel(context, program.callleter);

					// The message reaches SendIntentError through the generic catch below.
					if (channel == null)
						throw new Exception("channel not found");

					Calendar c = Calendar.getInstance();
					c.setTime(selecteddate);
					int year = c.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, so month is 1-based from here on, matching the
					// month - 1 conversion in fromsapo.
					int month = c.get(Calendar.MONTH) + 1;
					int day = c.get(Calendar.DAY_OF_MONTH);

					// Example: a selecteddate at 20:30 gives hour 20 and min 30, which must equal
					// an entry's start exactly; seconds are ignored.
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int min = c.get(Calendar.MINUTE);

					EPGCache cache = EPGCache.getInstance();
					ArrayList<RMSEPGItem> output = cache.get(channel, month, day);

					// Unlike RetrieveEPG, an empty cached list also counts as a miss and triggers
					// a fresh request.
					if (output == null || output.size() <= 0) {

						webservice = new RMSWebservice(context);
						output = webservice.RetrieveEPG(channel.channelid, year, month, day);

						// insert in cache for further use ...
						cache.insert(channel, month, day, output);

					}

					// match the program id and its start time
					for (RMSEPGItem epgitem : output) {
						// The id alone is not enough: an entry with the same id but a different
						// start time is passed over.
						if (epgitem.id.equals(program.programid)) {

							// Called before starthour and startmin are read, since those are the
							// fields compared next.
							epgitem.setTime();
							if (epgitem.starthour == hour && epgitem.startmin == min) {
								Bundle b = new Bundle();
								b.putParcelable(action, epgitem);
								SendIntent(b, true);

								return;
							}
						}

						// Checked once per entry, so a stop ends the scan without sending
						// anything.
						if (stop)
							return;

					}

					if (DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG, "not found!");

					// Success is still reported when nothing matched, just without a Bundle.
					SendIntent(true);

				} catch (HandledException e) {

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

		this.settask(r);

	}

	@Override
	public void stop() {
		super.stop();
		// Cancelling webservice ends a request run may be waiting on; run's catch blocks report an
		// error only while stop is false.
		interrupt();

		if (webservice != null)
			webservice.cancel();
	}

	HTTPClient httpclient;
	RMSWebservice webservice;
	boolean sapo = false;
	boolean backupfromsapo = false;

	ArrayList<RMSEPGItem> fromsapo(String acronym, int year, int month, int day) throws HandledException {

		try {

			String url = "http://services.sapo.pt/EPG/GetProgramListByChannelDateInterval?channelSigla=" + acronym;

			Calendar calendar = Calendar.getInstance();
			EPGUtil.safeCalendar(calendar);
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month - 1);
			// Start is the day before the requested one and, after adding 2 below, the end is the
			// day after; for month 3, day 10 the dates end in -3-9 and -3-11, without zero
			// padding.
			calendar.set(Calendar.DAY_OF_MONTH, day - 1);
			int dayend = calendar.get(Calendar.DAY_OF_MONTH);
			int monthend = calendar.get(Calendar.MONTH) + 1;
			int yearend = calendar.get(Calendar.YEAR);
			url += "&startDate=" + yearend + "-" + monthend + "-" + dayend;
			calendar.add(Calendar.DAY_OF_MONTH, 2);
			dayend = calendar.get(Calendar.DAY_OF_MONTH);
			monthend = calendar.get(Calendar.MONTH) + 1;
			yearend = calendar.get(Calendar.YEAR);
			url += "&endDate=" + yearend + "-" + monthend + "-" + dayend;

			httpclient = new HTTPClient();

			int timeout = 40;

			String output = httpclient.sendHTTPRequest(url, null, false, timeout);

			XMLReader xReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// external entities are not resolved
			xReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				StringReader sr = new StringReader(output);
				InputSource input = new InputSource(sr);

				SapoEPGParser parser = new SapoEPGParser(year, month, day);
				xReader.setContentHandler(parser);

				xReader.parse(input);

				return parser.output;

		} catch (HandledException e) {

			// HandledException passes through unchanged; any other failure, parse errors included,
			// is wrapped in one.
			throw e;

		} catch (Exception e) {

			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			throw new HandledException(e);
		}

	}

}
