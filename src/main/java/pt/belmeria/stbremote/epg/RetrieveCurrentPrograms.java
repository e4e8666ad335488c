/*
 * Finds the program now on air for each channel in a list, one thread per channel, and reports
 * each result as it arrives together with a running progress percentage. Each thread first checks
 * the cached list for today. If none is cached or none is playing, it asks the RMS web service, at
 * most six calls at a time, and falls back to a full EPG fetch that is then cached. Every result
 * or error decrements the shared counter active, and the report that brings it to zero is flagged
 * as the last.
 */
package pt.belmeria.stbremote.epg;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Semaphore;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.datamodel.User;
import pt.belmeria.stbremote.rms.RMSEPGItem;
import pt.belmeria.stbremote.rms.RMSWebservice;
import pt.belmeria.stbremote.util.HTTPClient;

public class RetrieveCurrentPrograms extends ThreadedTask {

	int itemcount;

	boolean DEBUG=false;
	boolean SPEEDED=false;
	boolean TRYLOGIN = false;
	boolean RMS=true;

	boolean SEMAPHORE=true;
	int SEMAPHORE_PERMITS=6;
	
	ArrayList<HTTPClient> httpclients = new ArrayList<HTTPClient>();
	/**
	 * Clients with a call in progress, registered so that stop can cancel them. Access is guarded
	 * by synchronizing on the list.
	 */
	ArrayList<RMSWebservice> rmsclients = new ArrayList<RMSWebservice>();

	/**
	 * Channels still awaiting a result. It is set to the channel count before any thread starts
	 * and is decremented only inside the synchronized report methods.
	 */
	int active = 0;
	
	/**
	 * Declared after SEMAPHORE_PERMITS so it is built with that field's value. It limits how many
	 * web service calls run at once.
	 */
	Semaphore semaphore = new Semaphore(SEMAPHORE_PERMITS);
	
	public RetrieveCurrentPrograms(final ArrayList<Channel> channels) {
		Runnable task = new Runnable() {

			public void run() {
				try {
					itemcount = channels.size();
					// An empty list is reported as finished at once, because no channel thread
					// will ever report.
					if (itemcount == 0) {
						if (DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"itemcount=0!");
						SendIntent(true);
					}

					
					//try to get the authentication
					if (TRYLOGIN && !RMSWebservice.hasActiveSession()) {
						User u = STBRemoteCurrentConfiguration
								.getCurrentUser(context);
						RMSWebservice webservice = new RMSWebservice(context);
						rmsclients.add(webservice);
						try {
							webservice.login(u.username, u.password);
						} catch (HandledException e) {
							if (DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"could not login");
						}
						rmsclients.remove(webservice);
					}
					active = itemcount;
					for (final Channel channel : channels) {
						Runnable task = new Runnable() {

							public void run() {
								
								Calendar c = Calendar.getInstance();
								EPGCache cache = EPGCache.getInstance();
								// Calendar months start at zero, hence the +1 to match the month
								// used by insert.
								ArrayList<RMSEPGItem> items = cache.get(channel,c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH));
								
								//if cache can give it
								if(items != null)
								{
									for (RMSEPGItem item:items)
									{
										if(EPGUtil.isplaying(item))
										{
											sendItem(channel, item);
											return;
										}
									}
								}
								
								if(RMS)
									process_rms(channel);
							}

						};
						new Thread(task).start();
					}
				} catch (Exception e) {
					if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
						e.printStackTrace();
					if (!stop)
						SendIntentError(e.getMessage());
				}
			}

		};
		settask(task);
	}
	
	synchronized void sendError(String error)
	{
		if(!stop)
		{
			active--;
			// Progress counts answered channels, e.g. 4 channels with active at 1 gives
			// (4-1)/4*100 = 75.
			double progress = ((((double)itemcount-(double)active)/(double)itemcount)*100);
			Bundle bundle = new Bundle();
			bundle.putInt(STBRemoteControl.EXTRA_PROGRESS, (int)progress);
			SendIntentError(error,bundle,active==0);
		}
	}
	
	synchronized void sendItem(Channel channel,RMSEPGItem item)
	{
		if(!stop)
		{
			active--;
			Bundle bundle = new Bundle();
			if (item != null) {
				if (DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"Done "+ channel.acronym + " title=" + item.name);
				bundle.putParcelable(STBRemoteControl.RetrieveCurrentProgramOutput.epgitem.toString(), item);
				bundle.putParcelable(STBRemoteControl.RetrieveCurrentProgramOutput.channel.toString(), channel);
				double progress = ((((double)itemcount-(double)active)/(double)itemcount)*100);
				bundle.putInt(STBRemoteControl.EXTRA_PROGRESS, (int)progress);
			}else
			{
				if (DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"RetrieveEPGCurrentProgram item is null");
			}
			// A null item still counts as answered, but its bundle carries no item, channel or
			// progress.
			SendIntent(bundle,active==0);
		}		
	}

	
	void process_rms(Channel channel)
	{
		boolean semaphorerelased=false;
		int maxretries = 2;
		// Two attempts are made. A failure on the first is swallowed and retried, and only a
		// failure on the last is reported.
		for (int i = 0; i < maxretries && !stop; i++)
		{
			try 
			{
				if (DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"Retrieving for "
						+ channel.acronym);

				RMSWebservice rms = new RMSWebservice(context);
				synchronized (rmsclients) {
					rmsclients.add(rms);
				}
				
				if(SEMAPHORE)
					semaphore.acquire();
				
				Calendar first = Calendar.getInstance();
				
				RMSEPGItem item;
				if(SPEEDED)
					item = rms.RetrieveEPGCurrentProgramSpeeded(channel.channelid);
				else
					item = rms.RetrieveEPGCurrentProgram(channel.channelid);
				
				
				// An item that is not on air now is treated as not found, which triggers the full
				// EPG fetch.
				if(item != null && !EPGUtil.isplaying(item))
					item=null;
				
				if(item == null)
				{
					ArrayList<RMSEPGItem> items = rms.RetrieveEPG();
					if (items!=null)
					{
						Calendar calendar = Calendar.getInstance();
						if(items != null && items.size() > 0)
						{
							EPGCache cache = EPGCache.getInstance();
							// Stored under today's date so later runs can answer this channel from
							// the cache.
							cache.insert(channel,calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH), items);
						}
						
						for (RMSEPGItem epgitem:items)
						{
							if (EPGUtil.isplaying(epgitem))
							{
								item=epgitem;
								break;
							}
						}
					}
				}
				
				//must release semaphore 
				if(SEMAPHORE)
				{
					// Released before reporting, and flagged so the catch blocks do not release a
					// second permit.
					semaphore.release();
					semaphorerelased=true;
				}

				synchronized (rmsclients) {
					rmsclients.remove(rms);
				}
				
				Calendar now = Calendar.getInstance();
				
				if (DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"time taken for RetrieveEPGCurrentProgram="+(now.getTimeInMillis()-first.getTimeInMillis())+" ms");
				
				if(!stop)
					sendItem(channel,item); 

				return;
				
			} catch (HandledException e) {
				if(SEMAPHORE && !semaphorerelased)
					semaphore.release();
				if (!stop && i==maxretries-1)
					sendError(e.getMessage());
				if(stop)
					return;
			} catch (Exception e) {
				if(SEMAPHORE && !semaphorerelased)
					semaphore.release();
				if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
					e.printStackTrace();
				if (!stop && i==maxretries-1)
					sendError(e.getMessage());
				if(stop)
					return;
			}
		}
	}
	
	public void stop()
	{
		super.stop();		
		// Synchronized with the add and remove calls in process_rms, so the list is not changed
		// while it is being iterated.
		synchronized(rmsclients)
		{
			if (rmsclients.size() > 0)
			{
				for (RMSWebservice client : rmsclients) {
					client.cancel();
				}
			}
			rmsclients.clear();
		}
	}

}
