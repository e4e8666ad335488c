/*
 * Refills the local channel store from the RMS channel list on a background task when the list is
 * stale. run checks shouldupdate and saves the current favorites. It then wipes the store with
 * removeall, rebuilds it with PopulateWithProgressFromRMSSpeeded, reapplies the favorites and
 * records the update with setupdated. Progress goes out as non-final intents carrying
 * EXTRA_PROGRESS. Any failure, cancellation included, ends in removeall, and stop starts a delayed
 * helper thread that reads the finished and removing flags.
 */
package pt.belmeria.stbremote.control.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.icons.DownloadManager;
import pt.belmeria.stbremote.icons.IconManager;
import pt.belmeria.stbremote.rms.RMSDataChannel;
import pt.belmeria.stbremote.rms.RMSWebservice;
import pt.belmeria.stbremote.util.HTTPClient;

public class PopulateChannelList extends ThreadedTask {

	/**
	 * True whenever shouldupdate reports that no repopulation is needed.
	 */
	public static boolean hasbeenupdated(Context context){
		
		return !shouldupdate(context);
		
	}
	
	
	

	/**
	 * Preference keys: the channel database version the stored list was built for, and the time in
	 * milliseconds of the last population.
	 */
	static String channelpopulationcode = "channelpopulationcode";
	static String channellastpopulationtimestamp = "channellastpopulationtimestamp";
	/**
	 * Deleting both keys forces the next shouldupdate to return true, since the missing timestamp
	 * reads as 0, which is far more than 45 days ago.
	 */
	static void reset(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(channellastpopulationtimestamp);
		editor.remove(channelpopulationcode);
		editor.commit();
	}
	/**
	 * Once the current time and DATABASE_VERSION_CHANNELS are stored, shouldupdate treats the list
	 * as fresh until that version rises or 45 days pass.
	 */
	static void setupdated(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(channellastpopulationtimestamp, Calendar.getInstance().getTimeInMillis());
		int appcode = STBRemoteCurrentConfiguration.DATABASE_VERSION_CHANNELS;
		editor.putInt(channelpopulationcode, appcode);
		editor.commit();
	}
	/**
	 * A stored version below DATABASE_VERSION_CHANNELS (0 when missing) means an update. Otherwise
	 * the age in whole days must exceed 45. Any exception while reading the preferences also
	 * yields true.
	 */
	static boolean shouldupdate(Context context)
	{
		boolean output = false;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int appcode 	= STBRemoteCurrentConfiguration.DATABASE_VERSION_CHANNELS;
			int currcode	= prefs.getInt(channelpopulationcode, 0);
			if(appcode > currcode)
				output = true;
			else{
				long lastupdate = prefs.getLong(channellastpopulationtimestamp, 0);
				long now = Calendar.getInstance().getTimeInMillis();
				long timepassed = now- lastupdate;
				// Integer division drops partial days. For example, 46 days and one hour gives 46
				// and an update, while 45 days and 23 hours gives 45 and no update.
				long days = timepassed/(24*60*60*1000);
				if(days > 45)
					output = true;
			}
		} catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			output = true;
		}
		return output;
	}
	
	
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;

	HTTPClient httpclient;
	DownloadManager dlman;

	public PopulateChannelList() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {

					if(shouldupdate(context)){
						
						// Favorites are read before the wipe, because removeall deletes them along
						// with the channels.
						ArrayList<Channel> favorites = ChannelsManager.RetrieveChannels(context,ChannelsManager.SearchType.favorites,ChannelsManager.SortMethod.unsorted);
					
						// clear the stored channels
						removeall();
						// keep track of the time
						long beforetime = Calendar.getInstance().getTimeInMillis();

						int channelsadded = PopulateWithProgressFromRMSSpeeded(context);

						// check the time again
						if (DEBUG) {
							long aftertime = Calendar.getInstance()
									.getTimeInMillis();
							long delta = aftertime - beforetime;
							Log.e(STBRemoteCurrentConfiguration.TAG,
									"time taken=" + delta);
						}

						// Zero channels counts as a failure. The catch below then clears the store
						// and setupdated is skipped, so the list stays due for another try.
						if (channelsadded == 0)
							throw new Exception("no channels");
						// Only the acronym links the old favorites to the newly inserted rows.
						for(Channel ch : favorites)
						{
							ChannelsManager.SetFavorite(context, ch.acronym, true);
						}
						setupdated(context);
						// finished is set before the final intent, so the helper thread started by
						// stop leaves the new list in place.
						finished = true;
						if(DEBUG)
							Log.e(STBRemoteCurrentConfiguration.TAG, "populated with "+channelsadded+" channels");
						SendIntent(null,true);
					}
					else{
						finished = true;
						SendIntent(null,true);
					}

				} catch (HandledException e) {
					if (!stop)
						SendIntentError(e.getMessage());
					// A failure leaves no partial list: the store is cleared after any error is
					// reported. A stopped run skips the error intent but still clears.
					removeall();
				} catch (Exception e) {
					if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
						e.printStackTrace();
					if (!stop)
						SendIntentError(e.getMessage());
					removeall();
				}
			}

		};
		settask(r);
	}
	/**
	 * Kept as a field so that stop can cancel the request while it is running.
	 */
	RMSWebservice webservice;

	/**
	 * Holds the last download progress, scaled to 0–50. The download listener writes it and the
	 * insert loop adds to it.
	 */
	double currentprogress = 0;

	/**
	 * Cancels every pending operation. After 5 s a helper thread clears the store if removeall()
	 * has not started yet and the run has not completed, so a cancelled run leaves no partial list.
	 */
	@Override
	public void stop() {
		super.stop();
		if (dlman != null)
			dlman.cancel();
		interrupt();
		if (httpclient != null)
			httpclient.cancel();
		if (webservice != null)
			webservice.cancel();
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
						e.printStackTrace();
				}
				if (!removing && !finished) {
					if (DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG,
								"channel population didn't remove!");
					removeall();
				} else {
					if (DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG,
								"channel population doesn't need to be removed!");
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Set at the start of removeall. The helper thread in stop reads it to avoid wiping the store
	 * a second time.
	 */
	boolean removing = false;

	/**
	 * Set when the run completes without needing a removal.
	 */
	volatile boolean finished = false;

	void removeall() {
		try {
			if (DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,
						"populatechannelist removing everything");
			removing = true;
			ChannelsManager.removeall(context);
		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
		}
	}

	/**
	 * With 2 attempts, one failure is followed by a 500 ms wait and a second try. A second failure
	 * ends the population.
	 */
	int maxretries = 2;

	/**
	 * Retrieves the channel list from RMS, downloads the icons and stores
	 * the channels, reporting the progress.
	 * 
	 * @return the number of channels retrieved from RMS
	 * @throws HandledException
	 */
	public int PopulateWithProgressFromRMSSpeeded(Context context)
			throws HandledException {
		try {
			webservice = new RMSWebservice(context);
			ArrayList<RMSDataChannel> rmschannellist = null;

			// try maxretries times to pull the list from RMS
			for (int i = 0; i < maxretries; i++) {
				try {
					rmschannellist = webservice.RetrieveChannelList();
					break;
				} catch (HandledException e1) {
					// On the last attempt the HandledException becomes a plain Exception, which
					// the outer catch wraps in a new HandledException.
					if(i == maxretries-1)
						throw new Exception("error retrieving list, maxretries");
					Thread.sleep(500);
					continue;
				}
			}
				
 
			if(rmschannellist==null)
				throw new Exception("null rmschannellist ");
			
			// Maps each acronym to the URL from IconManager.GetIconURL, and is handed to the
			// DownloadManager in one batch. If two channels share an acronym, the last URL wins.
			HashMap<String, String> jobsoriginal = new HashMap<String, String>(); // first used to get all the urls
			ArrayList<Channel> channels = new ArrayList<Channel>();
			// build the first map (name->originalurl)
			for (RMSDataChannel rmsdatachannel : rmschannellist) {
				// Cancellation is checked per channel and raised as a HandledException, which the
				// catch below rethrows unchanged.
				if(stop)
					throw new HandledException("canceled");
				// create a channel object
				Channel channel = new Channel();
				channel.acronym = rmsdatachannel.acronym;
				channel.category = rmsdatachannel.category;
				channel.channelid = rmsdatachannel.id;
				channel.description = rmsdatachannel.description;
				channel.name = rmsdatachannel.name;
				channel.iconurl = rmsdatachannel.iconurl;
				channel.order = rmsdatachannel.order;
				channels.add(channel);
				String url = IconManager.GetIconURL(context, channel);
				jobsoriginal.put(channel.acronym, url);
			}
			
			// create the progress listener
			DownloadManager.ProgressListener listener = new DownloadManager.ProgressListener() {
				
				@Override
				public void onProgress(int progress) {
					// A report of 100 is skipped, so currentprogress keeps the last value below
					// 100. For example, a report of 80 is stored as 40.
					if(progress != 100){
						currentprogress = progress*.5;// downloads count for half of the total progress
						Bundle extras = new Bundle();
						extras.putInt(STBRemoteControl.EXTRA_PROGRESS, (int) currentprogress);
						SendIntent(extras,false);
					}
				}
			};
			// create the download manager
			dlman = new DownloadManager(context, listener);
			// download the icons
			HashMap<String, String> filenames = dlman.download(jobsoriginal);
			// sort the channels
			Collections.sort(channels);
			// process the icons/logos/channels
			int currenttransactions = 0;
			int totaltransacations = channels.size();
			for (Channel chan : channels) {
				if(stop)
					throw new HandledException("canceled");
				// store the icon
				String filename = filenames.get(chan.acronym);
				if (filename != null) {
					IconManager.InsertChannelIcon(context, chan, filename);
				}
				// add the channel
				ChannelsManager.Insert(context, chan);

				// report the progress

				currenttransactions++;

				// Inserts fill the other half of the progress. For example, with currentprogress
				// at 49.5 and 150 of 200 channels inserted, the loop adds 75 * .5 = 37.5 and sends
				// 87. A total of 100 or more is not sent.
				double progresssofar = (double) currenttransactions / (double) totaltransacations * 100;
				int totalprogress = (int) (currentprogress + progresssofar * .5);
				if (totalprogress < 100) {
					Bundle extras = new Bundle();
					extras.putInt(STBRemoteControl.EXTRA_PROGRESS, totalprogress);
					SendIntent(extras,false);
				}
			}
			// The count RMS listed equals the count inserted, because the loop inserts every
			// channel unless it throws.
			return rmschannellist.size();
		} catch (HandledException e) {
			throw e;
		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			// Any other exception is wrapped in a HandledException, so run reports it and clears
			// the store.
			throw new HandledException(e);
		}
	}

	/**
	 * Sequential variant that run does not call. It makes one RMS request with no retry. For each
	 * channel it fetches and stores the icon, then inserts the channel. Progress is channels done
	 * over total.
	 */
	public int PopulateWithProgressFromRMS(Context context)
			throws HandledException {
		try {
			webservice = new RMSWebservice(context);
			ArrayList<RMSDataChannel> rmschannellist = webservice
					.RetrieveChannelList();

			double totalelements = 0;
			for (RMSDataChannel rmsdatachannel : rmschannellist) {
				
				if(stop)
					throw new HandledException("canceled");
				
				totalelements++;

				Channel channel = new Channel();
				channel.acronym = rmsdatachannel.acronym;
				channel.category = rmsdatachannel.category;
				channel.channelid = rmsdatachannel.id;
				channel.description = rmsdatachannel.description;
				channel.name = rmsdatachannel.name;
				channel.iconurl = rmsdatachannel.iconurl;
				channel.order = rmsdatachannel.order;

				int maxretries = 3;
				for (int i = 0; i < maxretries; i++) {
					try {
						IconManager.InsertChannelIcon(context, channel);
						break;
					} catch (HandledException e1) {
						// If the icon request causes 404 no need to retry
						if(!e1.getMessage().contains("404")){
							if (DEBUG)
								Log.e(STBRemoteCurrentConfiguration.TAG, "retrying download for "+channel.acronym);
							if (i == maxretries - 1) {
								throw new HandledException(e1);
							}
							continue;
						}
						break;
					}
				}
				ChannelsManager.Insert(context, channel);

				Bundle extras = new Bundle();
				// For example, the 3rd of 12 channels gives 3/12*100 = 25.
				double progress = (totalelements / rmschannellist.size()) * 100;
				extras.putInt(STBRemoteControl.EXTRA_PROGRESS, (int) progress);
				SendIntent(extras,false);
			}
			if(stop)
				throw new HandledException("canceled");
			return rmschannellist.size();
		} catch (HandledException e) {
			throw e;
		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}
	}


	/**
	 * SAX handler that builds channels from XML. startElement sets a flag and resets the buffer
	 * for category, name, description or iconurl. characters appends text to the flagged buffer,
	 * and the end of each channel element turns the buffers into a Channel in output. Nothing else
	 * in this file uses it.
	 */
	public class Parser extends DefaultHandler {
		boolean DEBUG = false;
		ArrayList<Channel> output = new ArrayList<Channel>();
		boolean ischannel = false;
		boolean isname = false;
		boolean isdescription = false;
		boolean isiconurl = false;
		boolean iscategory = false;

		StringBuffer name = new StringBuffer();
		StringBuffer description = new StringBuffer();
		StringBuffer iconurl = new StringBuffer();
		StringBuffer category = new StringBuffer();

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			if(localName.equalsIgnoreCase("channel")){
				ischannel = true;
				category = new StringBuffer();
				name = new StringBuffer();
				description = new StringBuffer();
				iconurl = new StringBuffer();
			}
			
			// Buffers are reset when a channel starts and again when their own element starts.
			if (localName.equalsIgnoreCase("category")) {
				iscategory = true;
				category = new StringBuffer();
			} else if (localName.equalsIgnoreCase("name")) {
				isname = true;
				name = new StringBuffer();
			} else if (localName.equalsIgnoreCase("description")) {
				isdescription = true;
				description =new StringBuffer();
			} else if (localName.equalsIgnoreCase("iconurl")) {
				isiconurl = true;
				iconurl = new StringBuffer();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			if (localName.equalsIgnoreCase("channel")) {
				ischannel = false;
				// add channel
				Channel ch = new Channel();
				ch.category = category.toString();
				ch.description = description.toString();
				ch.iconurl = iconurl.toString();
				ch.name = name.toString();
				// acronym
				String urlstring = iconurl.toString();
				// The acronym is the last path segment of the icon URL with ".png" removed, so
				// "logos/abc.png" gives "abc". A last segment without ".png" leaves the acronym
				// unset.
				String[] urlparts = urlstring.split("/");
				if (urlparts.length > 0) {
					String filename = urlparts[urlparts.length - 1];
					if (filename.contains(".png")) {
						ch.acronym = filename.replace(".png", "");
					}
				}

				// adding
				output.add(ch);

			} else if (localName.equalsIgnoreCase("category")) {
				iscategory = false;
			} else if (localName.equalsIgnoreCase("name")) {
				isname = false;
			} else if (localName.equalsIgnoreCase("description")) {
				isdescription = false;
			} else if (localName.equalsIgnoreCase("iconurl")) {
				isiconurl = false;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Only the first set flag in this order receives the text. Text can arrive in several
			// chunks, which is why it is appended.
			if (iscategory) {
				String cat = new String(ch, start, length);
				category.append(cat);
			} else if (isdescription) {
				String desc = new String(ch, start, length);
				description.append(desc);
			} else if (isiconurl) {
				String icon = new String(ch, start, length);
				iconurl.append(icon);
			} else if (isname) {
				String aname = new String(ch, start, length);
				name.append(aname);
			}
		}
	}
}
