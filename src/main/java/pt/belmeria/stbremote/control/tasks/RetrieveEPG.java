/*
 * Delivers the programme guide for one channel and day, taking it from EPGCache when present and
 * otherwise from RMSWebservice, whose result is then inserted into the cache. The channel given is
 * used as it is when it has both channelid and acronym; otherwise ChannelsManager resolves it by
 * acronym. A failed lookup skips the cache and falls back to the given channel's id. The list goes
 * into a Bundle under action, stop cancels the webservice request, and fromsapo holds a separate
 * path that requests a date range and parses it with SapoEPGParser.
 */
package pt.belmeria.stbremote.control.tasks;

import android.os.Bundle;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;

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
import pt.belmeria.stbremote.sapo.SapoEPGParser;
import pt.belmeria.stbremote.util.HTTPClient;

public class RetrieveEPG extends ThreadedTask {

	public RetrieveEPG(Channel channel, int year, int month, int day) {

		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {

					Channel chan;
					// Both fields must be set to skip the lookup; a channel with only an acronym
					// is resolved through ChannelsManager, which may return null.
					if (channel.channelid != null && channel.acronym != null)
						chan = channel;
					else
						chan = ChannelsManager.RetrieveChannel(context, channel.acronym);

					ArrayList<RMSEPGItem> output = null;
					if (chan != null) {

						EPGCache cache = EPGCache.getInstance();
						// The cache is looked up by channel, month and day, not year, and only
						// null counts as a miss here, so an empty cached list is sent as it is.
						output = cache.get(chan, month, day);
					}

					if (output == null) {

						webservice = new RMSWebservice(context);
						// The request uses the looked-up channel's id when there is one; the cache
						// insert uses the channel as passed.
						output = webservice.RetrieveEPG(chan != null ? chan.channelid : channel.channelid, year, month, day);

						EPGCache cache = EPGCache.getInstance();

						// insert information on cache
						cache.insert(channel, month, day, output);
						
						// Only a fetch made with an active session marks the channel as
						// authenticated in the cache.
						if(webservice.hasActiveSession()){
							cache.setAuthenticated(channel);
						}

					}

					Bundle b = new Bundle();
					b.putParcelableArrayList(action, output);

					SendIntent(b, true);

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
			// Calendar.MONTH is zero-based, hence month - 1.
			calendar.set(Calendar.MONTH, month - 1);
			// The range starts the day before the requested one and, after adding 2 below, ends
			// the day after it; for month 3, day 10 the URL gets startDate ending in -3-9 and
			// endDate ending in -3-11, with no zero padding.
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

				// The parser is given the requested year, month and day, and parser.output holds
				// whatever it collected during parse.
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
