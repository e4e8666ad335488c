/*
 * Asks the set-top box what it is showing and turns the answer into a SocialPost delivered by
 * intent. The constructor registers a task that first checks preconditions, then calls getReply.
 * getReply retries processReply, which triggers a page on the box, presses the rose button and
 * polls an updater URL for XML. WhatsOnTVReply cuts fields out of that XML. The task then fills
 * the post by type: guide data for a channel, a cached image for vod, reply fields for dvr. It
 * then applies setDefaults, sends the bundle unless stopped, and sends an exit key. stop also
 * cancels an in-flight guide request.
 */
package pt.belmeria.stbremote.social;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pt.belmeria.stbconnection.control.tasks.RoseButton;
import pt.belmeria.stbconnection.stbinterface.RemoteKeyManager;
import pt.belmeria.stbconnection.stbinterface.STBManager;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.control.STBRemoteURLManager;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.epg.EPGCache;
import pt.belmeria.stbremote.epg.EPGUtil;
import pt.belmeria.stbremote.playto.FileCache;
import pt.belmeria.stbremote.rms.RMSEPGItem;
import pt.belmeria.stbremote.rms.RMSWebservice;
import pt.belmeria.stbremote.util.HTTPClient;
import pt.belmeria.stbremote.util.StringUtils;

public class WhatsOnTv extends RoseButton {
	
	private static final boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;

	HTTPClient client;
	RMSWebservice rmswebservice;
	boolean framegrabber = false;
	boolean mockup = false;

	/**
	 * Every failure inside the task, including a failed precondition, ends in the catch below.
	 * There the exception message becomes the error intent text, unless stop was set.
	 */
	public WhatsOnTv() {
		Runnable r = new Runnable() {
			public void run() {
				try {
					boolean conditionsmet = checkpreconditions();
					if (!conditionsmet) {
						if (DEBUG)
							Log.e(STBRemoteCurrentConfiguration.TAG,	"RoseButton(final String application) conditions not met");
						throw new Exception("Não foi possível detectar a identificação da MEOBox.");
					}
					
					WhatsOnTVReply reply = getReply();

					if (DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG, "program=" + reply.title);
					if (DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG, "channel=" + reply.acronym);
					if (DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG, "number=" + reply.channelnumber);
					if (DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG, "channelname=" + reply.channelname);
					if (DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG, "capture=" + reply.capture);
					if (DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG, "description=" + reply.description);

					SocialPost facebookpost = new SocialPost();

					// The literal strings come first in the comparisons, so a null acronym simply
					// falls through to the channel type.
					if ("video".equals(reply.acronym))
						facebookpost.type = SocialPost.Type.vod;
					else if ("dvr".equals(reply.acronym))
						facebookpost.type = SocialPost.Type.dvr;
					else
						facebookpost.type = SocialPost.Type.channel;

					if (facebookpost.type==SocialPost.Type.channel) {
						RMSEPGItem epgitem = null;
					
						Channel chan = ChannelsManager
							.RetrieveChannel(context, reply.acronym);
						if (chan!=null) {
												
							// Calendar.MONTH is zero-based, so March gives 2 and 3 is passed on.
							// The cache is keyed only by channel, month and day; the year is used
							// only for the webservice call.
							Calendar c = Calendar.getInstance();

							int year = c.get(Calendar.YEAR);
							int month = c.get(Calendar.MONTH)+1;
							int day = c.get(Calendar.DAY_OF_MONTH);
							
							EPGCache epgcache = EPGCache.getInstance();
							
							ArrayList<RMSEPGItem> items = epgcache.get(chan, month, day);
							if (items==null) {
							
								// The webservice is kept in a field so stop can cancel it while
								// RetrieveEPG runs. The result is inserted as returned, so a later
								// request for the same day is served from the cache.
								rmswebservice = new RMSWebservice(context);
								items = rmswebservice.RetrieveEPG(chan.channelid, year,
										month, day);
								epgcache.insert(chan, month, day, items);
							}
	
							if (items != null) {
								for (RMSEPGItem item : items) {
									// A reply without a Title throws here, which ends in an error
									// intent. A title can come back in a day's guide: the broadcast
									// playing now is taken, else the first.
									if (reply.title.equalsIgnoreCase(item.name) && (epgitem == null || EPGUtil.isplaying(item))) {
										epgitem = item;
										if (EPGUtil.isplaying(item))
											break;
									}
								}
								
								// no title match: fall back to whatever is playing now
								if (epgitem==null) {
									if (DEBUG)
										Log.e(STBRemoteCurrentConfiguration.TAG, "recovering epgitem");
									for (RMSEPGItem item : items) {
										if (EPGUtil.isplaying(item)) {
											if (DEBUG)
												Log.e(STBRemoteCurrentConfiguration.TAG, "recovered epgitem!");
											
											epgitem = item;
											break;
										}
										
									}
								}
							}
						}
						
						// With no channel found, or no matching or playing item, these stay null.
						// setDefaults then uses the default link and the future-tense wording.
						facebookpost.epgitem = epgitem;
						facebookpost.channel = chan;
					} else if (facebookpost.type==SocialPost.Type.vod) {
						facebookpost.remoteimage = reply.capture;
						facebookpost.description = reply.description;
						facebookpost.title = reply.title;
						
						FileCache filecache = new FileCache(context);
						
						// The capture image is cached by its remote URL. A hit reuses the local
						// file; a miss downloads the image, writes it as JPEG at quality 80 and
						// registers the item.
						FileCache.CacheItem ci = filecache.getItem(facebookpost.remoteimage);
						if (ci!=null) {
							facebookpost.localimage = ci.localfilename;
						}
						else {
							client = new HTTPClient();
							Bitmap bm = client.RetrieveImageFromURL(facebookpost.remoteimage);
							
							ci = filecache.getNewCacheItem(facebookpost.remoteimage);
												
							FileOutputStream fos = new FileOutputStream(
									ci.localfilename);
							try {
								bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							} finally {
								// The stream is closed in finally, so a failing compress does not
								// leak the file handle. The cache item is registered only after
								// the file has been written and closed.
								fos.close();
							}
	
							bm.recycle();
							if (STBRemoteCurrentConfiguration.USE_GC)
								System.gc();
							
							
							filecache.putCacheItem(ci);
							facebookpost.localimage = ci.localfilename;
						}
						
						// A guide-shaped item is built from the reply so later code can treat vod
						// and dvr posts like channel posts.
						RMSEPGItem item = new RMSEPGItem();
						item.description = facebookpost.description;
						item.duration = reply.duration;
						item.starttime = reply.duration_formatted;
						item.name = reply.title;
						facebookpost.epgitem = item;
					} else if (facebookpost.type==SocialPost.Type.dvr) {
						Channel chan = ChannelsManager
						.RetrieveChannel(context, reply.acronym);
						facebookpost.channelnumber = reply.channelnumber;
						facebookpost.channel = chan;
						facebookpost.description = reply.description;
						facebookpost.title = reply.title;
						RMSEPGItem item = new RMSEPGItem();
						item.description = facebookpost.description;
						item.duration = reply.duration;
						item.starttime = reply.duration_formatted;
						item.name = reply.title;
						facebookpost.epgitem = item;
					}
					
					// Must run after every type-specific field is set, because setDefaults reads
					// type, title, channel and epgitem.
					facebookpost.setDefaults(context);
					
					Bundle bundle = new Bundle();
					// The post is parcelled under the inherited action key.
					bundle.putParcelable(action, facebookpost);

					if (!stop)
						SendIntent(bundle, true);
					
					// Exit is sent after the result, and its HandledException is ignored, so a
					// failed key press does not turn a delivered result into an error.
					try {
			  			STBManager stbm = STBManager.getinstance(); 
			  			stbm.sendcommand(RemoteKeyManager.RemoteCommand.exit);
					} catch (HandledException e) { } 
				} catch (Exception e) {
					if ( STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS ) e.printStackTrace();
					if (!stop)
						SendIntentError(e.getMessage());
				}
			}
		};
		settask(r);
	}
	
	public void stop() {
		super.stop();
		if (rmswebservice != null)
			rmswebservice.cancel();
	}
	
	/**
	 * Each attempt stamps a request with the current time in milliseconds, and the reply must echo
	 * that id. On a mismatch, one fresh request follows at once; a second mismatch throws and ends
	 * everything. A HandledException on the first attempt is swallowed and retried, and on the
	 * second it is rethrown. So processReply runs at most four times.
	 */
	WhatsOnTVReply getReply() throws HandledException {
		//Retries the same post if the whatsontv didn't answer
		int maxretries = 2;
		for (int i=0; i<maxretries; i++) {
			try {
				long requestid = Calendar.getInstance().getTimeInMillis();
				WhatsOnTVReply reply = processReply(requestid);
				
				// A reply missing RequestId keeps requestid at 0, so it never matches and counts
				// as a mismatch.
				if (reply.requestid!=requestid) {
					if (DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG, "requestid don't match");
					
					requestid = Calendar.getInstance().getTimeInMillis();
					
					reply = processReply(requestid);
					
					if (reply.requestid!=requestid) {
						throw new Exception("requestid don't match");
					}
				}
				return reply;
			} catch (HandledException e) {
				if (i==1)
					throw e;
			}
			catch (Exception e) {
				if ( STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS ) e.printStackTrace();
				throw new HandledException(e);
			}
		};
		throw new HandledException("request failure");
	}

	WhatsOnTVReply processReply(long requestid) throws HandledException {
		try {
		
			String action = "page:" + STBRemoteURLManager.getInstance()
					.getWhatsOnTV();
	
			action += "NowOnMyTV.aspx?accountId=$(acct)&deviceId=$(dev)&launchorig=MeoRemote.Android&requestId=" + requestid;
	
			if (DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG, "action=" + action);
	
			// setAction turns the page action into the URL that send delivers to the box.
			String url = setAction(action);
	
			send(url);

			STBManager singleton = STBManager.getinstance();
			
			if (DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG, "guid=" + getGUID() + " url=" + url);
			
			// When USE_EXIT is set, exit is pressed twice, 300 ms apart, before the rose button
			// opens the page.
			if (USE_EXIT) {
				singleton.sendcommand(RemoteKeyManager.RemoteCommand.exit);
				Thread.sleep(300);
				singleton.sendcommand(RemoteKeyManager.RemoteCommand.exit);
				Thread.sleep(300);
			}
			
			singleton.sendcommand(RemoteKeyManager.RemoteCommand.rosebutton);

			// Waits two seconds so the page can publish its answer before the first poll.
			Thread.sleep(2000);
			
			client = new HTTPClient();
	
			String urlString = STBRemoteURLManager.getInstance().getWhatsOnTV() + 
								"NowOnMyTVUpdater.ashx?mode=get&accountId=$(acct)&deviceId=" + getGUID() + "&launchorig=MeoRemote.Android&requestId=" + requestid;
			String xml = client.sendHTTPRequest(urlString, null, false,
					20);
	
			if (DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG, "xml=" + xml);
			
			// poll again while the box reports a timeout (408)
			int maxreties = 2;
			// A 408 code in the XML triggers up to two more polls, two seconds apart, so there are
			// at most three requests. If 408 persists, that XML is parsed anyway.
			for (int i=0; i< maxreties; i++) { 
				if (!xml.contains("<code>408</code>"))
					break;

		
				Thread.sleep(2000);
				
				xml = client.sendHTTPRequest(urlString, null, false,
						20);
		
				if (DEBUG)
					Log.e(STBRemoteCurrentConfiguration.TAG, "xml=" + xml);
			};

			return new WhatsOnTVReply(xml);
		} catch (HandledException e) {
			throw e;
		} catch (Exception e) {
			if ( STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS ) e.printStackTrace();
			throw new HandledException(e);	
		}
	}
	
	/**
	 * Parsed by plain string search rather than an XML parser. Each field takes the first
	 * occurrence of its tag, and absent tags leave fields null, or 0 for the numeric ones.
	 */
	static class WhatsOnTVReply {
		public Date    starttime;
		public String  starttime_formatted;
		public String  channelnumber;
		public String  acronym;
		public String  title;
		public String  description;
		public String  capture;
		public int     duration;
		public String  duration_formatted;
		public long		requestid;
		public String channelname;
		public WhatsOnTVReply(String xml) throws HandledException {
			try {
				int i0 = 0;
				int i1 = 0;
				
				// The start index is moved past the opening tag. For example,
				// "<Title>News</Title>" at position 0 gives i0 = 7 and i1 = 11, so the span is
				// "News".
				i0 = xml.indexOf("<StationShortName>"); 
				i0 += "<StationShortName>".length();
				i1 = xml.indexOf("</StationShortName>");
				if (i0>-1 && i1>-1) 
					acronym = StringUtils.substring(xml, i0, i1);
				
				i0 = xml.indexOf("<Title>"); 
				i0 += "<Title>".length();
				i1 = xml.indexOf("</Title>");
				if (i0>-1 && i1>-1) 
					title = StringUtils.substring(xml, i0, i1);
				
				i0 = xml.indexOf("<Channel>"); 
				i0 += "<Channel>".length();
				i1 = xml.indexOf("</Channel>");
				if (i0>-1 && i1>-1) 
					channelnumber = StringUtils.substring(xml, i0, i1);
				
				i0 = xml.indexOf("<RequestId>"); 
				i0 += "<RequestId>".length();
				i1 = xml.indexOf("</RequestId>");
				if (i0>-1 && i1>-1) {
					String reqid = StringUtils.substring(xml, i0, i1);
					
					// A non-numeric RequestId makes parseLong throw. The catch below wraps that
					// into HandledException.
					requestid = Long.parseLong(reqid);
				}
			
				
				i0 = xml.indexOf("<Description>"); 
				i0 += "<Description>".length();
				i1 = xml.indexOf("</Description>");
				if (i0>-1 && i1>-1) 
					description = StringUtils.substring(xml, i0, i1);
				
				i0 = xml.indexOf("<Capture>"); 
				i0 += "<Capture>".length();
				i1 = xml.indexOf("</Capture>");
				if (i0>-1 && i1>-1) 
					capture = StringUtils.substring(xml, i0, i1);
				
				i0 = xml.indexOf("<StationLongName>"); 
				i0 += "<StationLongName>".length();
				i1 = xml.indexOf("</StationLongName>");
				if (i0>-1 && i1>-1) 
					channelname = StringUtils.substring(xml, i0, i1);
				
				// Duration is kept only as text in duration_formatted; the int duration field is
				// left unchanged.
				i0 = xml.indexOf("<Duration>"); 
				i0 += "<Duration>".length();
				i1 = xml.indexOf("</Duration>");
				if (i0>-1 && i1>-1) {
					String durationstring = StringUtils.substring(xml, i0, i1);
					this.duration_formatted = durationstring;
				}
			} catch (Exception e) {
				if ( STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS ) e.printStackTrace();
				throw new HandledException(e);	
			}
		}
	}
}
