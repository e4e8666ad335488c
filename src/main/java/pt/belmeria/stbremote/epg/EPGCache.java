package pt.belmeria.stbremote.epg;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Set;

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.rms.RMSEPGItem;

/**
 * Shared cache of EPG item lists keyed by channel id plus month and day, and a set of channel
 * acronyms marked authenticated. The whole cache expires timetolive after the first insert.
 */
public class EPGCache {
	private boolean DEBUG=STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;

	Hashtable<String, ArrayList<RMSEPGItem>> cache = new Hashtable<String, ArrayList<RMSEPGItem>>();
	Hashtable<String,Boolean> authenticatedcache = new Hashtable<String,Boolean>();
	
	/**
	 * Milliseconds: 10*60*1000 = 600000, ten minutes.
	 */
	int timetolive=10*60*1000;
	long startedcaching=0;
	static EPGCache singleton;

	
	/**
	 * Each construction replaces the shared instance, so getInstance returns the most recently
	 * built cache.
	 */
	public EPGCache()
	{
		singleton=this;
	}

	public static EPGCache getInstance() {
		if(singleton!=null)
			return singleton;
		singleton = new EPGCache();
		return singleton;
	}

	public void clear() {
		if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"cache clearing everything");
		synchronized (cache) {
			cache.clear();
		}
		synchronized (authenticatedcache) {
			authenticatedcache.clear();
		}
		// Zero means nothing has been inserted since the last clear, so get skips the expiry
		// check.
		startedcaching=0;
	}

	public void clear(Channel channel) {
		if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"cache clearing channel "+channel.acronym);

		String date = convert(channel);
		// Matching keys are collected first and removed afterwards, so the key set is not changed
		// while being iterated. Matching is by prefix, so every key starting with this channel id
		// and "-" is removed.
		ArrayList<String> keystobedeleted = new ArrayList<String>();
		synchronized (cache) {
			Set<String> keys = cache.keySet();
			for (String key : keys) {
				if (key.startsWith(date + "-"))
					keystobedeleted.add(key);
			}
		}
		
		synchronized (cache) {
			for(String k : keystobedeleted)
				cache.remove(k);
		}
		
		synchronized (authenticatedcache) {
			authenticatedcache.remove(channel.acronym);
		}
	}
	
	public void insert(Channel channel, int month, int day,
			ArrayList<RMSEPGItem> epgitems) {
		if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"cache inserting month="+month+" day="+day);
		// Expiry runs from the first insert after a clear; later inserts do not extend it.
		if(startedcaching == 0)
			startedcaching= Calendar.getInstance().getTimeInMillis();		
		String date = convert(channel, month, day);
		synchronized (cache) {
			cache.put(date, epgitems);
		}
	}

	public ArrayList<RMSEPGItem> get(Channel channel, int month, int day) {
		if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"cache getting channel= "+channel.acronym+" month="+month+" day="+day);
		
		//if date has expired, clear cache
		if(startedcaching != 0 && Calendar.getInstance().getTimeInMillis()-startedcaching > timetolive)
		{
			if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"cache expired");
			// Expiry also drops the authenticated flags, and this call returns null even if the
			// entry was present.
			clear();
			return null;
		}
		
		
		String date = convert(channel, month, day);
		ArrayList<RMSEPGItem> items;
		synchronized(cache)
		{
			items = cache.get(date);
			if (items != null)
				return items;
		}
		
		if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"cache doest NOT have channel= "+channel.acronym+" month="+month+" day="+day);
		return null;
	}

	/**
	 * Channel id, "-", then month and day with no separator: id "5", month 3, day 14 gives
	 * "5-314".
	 */
	public static String convert(Channel channel, int month, int day) {
		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append(channel.channelid).append("-").append(month)
				.append(day);
		return stringbuilder.toString();
	}
	
	public static String convert(Channel channel) {
		return channel.channelid; 
	}

	/**
	 * Keyed by acronym, not channel id; presence alone counts.
	 */
	public boolean isAuthenticated(Channel channel) {
		synchronized(authenticatedcache)
		{
			return authenticatedcache.containsKey(channel.acronym); 
		}
	}

	public void setAuthenticated(Channel channel) {
		synchronized(authenticatedcache)
		{
			authenticatedcache.put(channel.acronym,true);
		}
	}

	/**
	 * Items are changed in place, so every holder of this list sees the change. Every copy of the
	 * broadcast is marked: the item with this program id that starts on that month and day at that
	 * hour and minute, in the list of its day and, when it begins the evening before, first in the
	 * next day's.
	 */
	public void SetRecordingScheduled(Channel channel, String programId,String eventid, int month, int day, int hour, int min) {
		if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"cache scheduling channel= "+channel.acronym+" month="+month+" day="+day+" programid="+programId);
		
		for (ArrayList<RMSEPGItem> items : days(channel))
		{
			// match by program id, then by start day and time
			for (RMSEPGItem item:items)
			{
				if (item.id.equals(programId))
				{
					Calendar start = Calendar.getInstance();
					start.setTimeInMillis(item.starttimedate);
					if (start.get(Calendar.MONTH)+1==month && start.get(Calendar.DAY_OF_MONTH)==day
							&& start.get(Calendar.HOUR_OF_DAY)==hour && start.get(Calendar.MINUTE)==min)
					{
						item.hasrecordscheduled = true;
						item.eventid=eventid;
					}
				}
			}
		}
		
	}

	/**
	 * Unmarks every copy of the recording, in whichever cached day of the channel it stands.
	 */
	public void UnsetRecordingScheduled(Channel channel, String eventid, int month,
			int day) {
		if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"cache unscheduling channel= "+channel.acronym+" month="+month+" day="+day+" programid="+eventid);
		
		for (ArrayList<RMSEPGItem> items : days(channel))
		{
			for (RMSEPGItem item:items)
			{
				if (item.eventid != null && item.eventid.equals(eventid))
				{
					item.hasrecordscheduled = false;
					item.eventid = null;
				}
			}
		}
	}

	/**
	 * The cached lists of the channel, one a day.
	 */
	ArrayList<ArrayList<RMSEPGItem>> days(Channel channel) {
		ArrayList<ArrayList<RMSEPGItem>> days = new ArrayList<ArrayList<RMSEPGItem>>();
		synchronized(cache)
		{
			for (String key : cache.keySet())
			{
				if (key.startsWith(convert(channel) + "-"))
					days.add(cache.get(key));
			}
		}
		return days;
	}

	/**
	 * Searches every cached day of this channel and stops at the first item with this event id.
	 * Only when nothing matches are the channel's entries and its authenticated flag cleared.
	 */
	public void UnsetRecordingScheduled(Channel channel, String eventid) {
		if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"cache unscheduling channel= "+channel.acronym+" programid="+eventid);
		
		synchronized (cache) {
			String date = convert(channel);
			Set<String> keys = cache.keySet();
			for (String key : keys) {
				if (key.contains(date))
				{
					ArrayList<RMSEPGItem> items;
					items = cache.get(key);
					if (items != null)
					{
						for (RMSEPGItem item:items)
						{
							if (item.eventid != null && item.eventid.equals(eventid))
							{
								item.hasrecordscheduled = false;
								item.eventid = null;
								return;
							}
						}
					}
					else
					{
						if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"no items to unset in key "+key);
					}
				}
			}
		}
		clear(channel);
	}

}
