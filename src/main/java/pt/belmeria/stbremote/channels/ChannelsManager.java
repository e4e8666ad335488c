/*
 * Converts channel rows held by ChannelsDatabaseAdapter to and from Channel objects, copying
 * acronym to cacheid and channelid to secondid. Listing results for a SearchType and SortMethod
 * pair are kept in a static two-level map. Later identical requests skip the database, and
 * SetFavorite and removeall empty that map. Every public method except removeall passes a
 * HandledException through unchanged and wraps any other exception in one, printing its stack
 * trace only when DEBUG_SHOW_EXCEPTIONS is set.
 */
package pt.belmeria.stbremote.channels;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsDatabaseAdapter.DBEntry;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.icons.IconManager;

public class ChannelsManager {
	
	/**
	 * Copied once when the class initialises, so changing DEBUG_CONTROLLER afterwards does not
	 * affect logging here.
	 */
	static boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	
	
	static boolean CACHE_ENABLED = true;
	/**
	 * Outer key is the filter, inner key the ordering; each value is the exact list instance
	 * handed back to callers, so a caller that modifies it changes what later cache hits return.
	 */
	static HashMap<SearchType, HashMap<SortMethod, ArrayList<Channel>>> cache = new HashMap<ChannelsManager.SearchType, HashMap<SortMethod,ArrayList<Channel>>>();

	
	public enum SearchType {
		all,
		favorites,
		notfavorites,
	}
	public enum SortMethod {
		favoritesfirst,
		unsorted
	}
	
	public ChannelsManager() {
		
	}
	
	/**
	 * Adds each channel whose acronym has no row yet; channels already stored are skipped, so
	 * their saved favorite flag and fields are kept. An empty list makes no database calls beyond
	 * opening the adapter.
	 */
	public static void Insert(Context context,ArrayList<Channel> channels) throws HandledException {
		try {
			
			ChannelsDatabaseAdapter adapter = new ChannelsDatabaseAdapter(context);
			for (Channel item:channels) {
				
				DBEntry entry = adapter.getEntry(item.acronym);
				if (entry==null) {
					entry = new DBEntry();
					entry.cacheid = item.acronym;
					// New rows always start as non-favorite, whatever the incoming Channel says.
					entry.isfavorite = false;
					entry.name = item.name;
					entry.category = item.category;
					entry.description = item.description;
					entry.secondid = item.channelid;
					entry.order = item.order;
					
					adapter.insertEntry(entry);
				}
				
				
				
			}
			
		}

		catch (HandledException e) {
			throw e;
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}
	/**
	 * Single-channel form of the list Insert, with the same skip-if-present rule keyed on acronym.
	 */
	public static void Insert(Context context,Channel channel) throws HandledException {
		try {
			
			ChannelsDatabaseAdapter adapter = new ChannelsDatabaseAdapter(context);
			
				DBEntry entry = adapter.getEntry(channel.acronym);
				if (entry==null) {
				entry = new DBEntry();
				entry.cacheid = channel.acronym;
				entry.isfavorite = false;
				entry.name = channel.name;
				entry.category = channel.category;
				entry.description = channel.description;
				entry.secondid = channel.channelid;
				entry.order = channel.order;
				
				adapter.insertEntry(entry);
				}
				
				
				
			
			
		}

		catch (HandledException e) {
			throw e;
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}
	
	/**
	 * Example: a first call with (favorites, unsorted) reads the database and stores the result
	 * under cache[favorites][unsorted]; a second identical call returns that stored list without
	 * opening the adapter, until SetFavorite or removeall clears the map.
	 */
	public static ArrayList<Channel> RetrieveChannels(Context context,SearchType type,SortMethod sortmethod) throws HandledException {
		try {
			if (CACHE_ENABLED) {
				HashMap<SortMethod, ArrayList<Channel>> submap = cache.get(type);
				
				
				ArrayList<Channel> value = null;
				if (submap!=null) {
					value = submap.get(sortmethod);					
				}
				if (value!=null) {
					if (DEBUG) {
						Log.e(STBRemoteCurrentConfiguration.TAG,"channel list retrieved from cache");
					}
					return value;
				}
			}
			
			ArrayList<Channel> channels = new ArrayList<Channel>();
			ChannelsDatabaseAdapter adapter = new ChannelsDatabaseAdapter(context);
			
			ArrayList<DBEntry> entries = adapter.getAllEntries(type,sortmethod);
			for (DBEntry entry:entries){
				Channel toadd = new Channel();
				toadd.acronym = entry.cacheid;
				toadd.isfavorite = entry.isfavorite;
				
				toadd.name = entry.name;
				toadd.category = entry.category;
				toadd.description = entry.description;
				toadd.channelid = entry.secondid;
				toadd.order = entry.order;
				
				channels.add(toadd);
			}
			
			// Only the unsorted request is put in the Channel natural ordering here; for
			// favoritesfirst the order is whatever getAllEntries returned.
			if (sortmethod==SortMethod.unsorted) {
				Collections.sort(channels);
			}
			
			if (CACHE_ENABLED) {
				HashMap<SortMethod, ArrayList<Channel>> submap = cache.get(type);
				// A filter seen for the first time gets a fresh inner map; the outer put below is
				// needed so that new map is reachable.
				if (submap==null) {
					submap = new HashMap<SortMethod, ArrayList<Channel>>();
				}
				submap.put(sortmethod, channels);
				cache.put(type, submap);
			}
			
			return channels;
		}
		
		catch (HandledException e) {
			throw e;
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}

	/**
	 * Returns null when no row has this acronym.
	 */
	public static Channel RetrieveChannel(Context context, String acronym) throws HandledException {
		 try {
		 
			 ChannelsDatabaseAdapter adapter = new ChannelsDatabaseAdapter(context);
			
			DBEntry entry = adapter.getEntry(acronym);
			
			Channel toreturn = null;
			if (entry!=null) {
				toreturn = new Channel();
			
				toreturn.acronym = entry.cacheid;
				toreturn.isfavorite = entry.isfavorite;
				toreturn.name = entry.name;
				toreturn.category = entry.category;
				toreturn.description = entry.description;
				toreturn.channelid = entry.secondid;
				toreturn.order = entry.order;
				
			}
			return toreturn;
				
		}
		
		catch (HandledException e) {
			throw e;
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}
	
	/**
	 * Never reads or fills the cache, and always applies the Channel natural ordering whatever
	 * order the adapter returns.
	 */
	public static ArrayList<Channel> RetrieveChannels(Context context, String already) throws HandledException {
		try {
			
			
			ArrayList<Channel> channels = new ArrayList<Channel>();
			ChannelsDatabaseAdapter adapter = new ChannelsDatabaseAdapter(context);
			
			ArrayList<DBEntry> entries = adapter.getAllEntries(already);
			for (DBEntry entry:entries){
				Channel toadd = new Channel();
				toadd.acronym = entry.cacheid;
				toadd.isfavorite = entry.isfavorite;
				toadd.name = entry.name;
				toadd.category = entry.category;
				toadd.description = entry.description;
				toadd.channelid = entry.secondid;
				toadd.order = entry.order;
				
				channels.add(toadd);
			}
			
			Collections.sort(channels);
			
			
			return channels;
		}
		
		catch (HandledException e) {
			throw e;
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}
	
	
	/**
	 * Looks the row up by name rather than by acronym; returns null when nothing matches.
	 */
	public static Channel RetrieveChannelFromName(Context context, String name) throws HandledException {

		try {

			if (DEBUG) {
				Log.e(STBRemoteCurrentConfiguration.TAG,"name="+name);
			}
			
			 ChannelsDatabaseAdapter adapter = new ChannelsDatabaseAdapter(context);
			
			DBEntry entry = adapter.getEntryFromName(name);
			
			Channel toreturn = null;
			if (entry!=null) {
				toreturn = new Channel();
			
				
				toreturn.acronym = entry.cacheid;
				toreturn.isfavorite = entry.isfavorite;
				toreturn.name = entry.name;
				toreturn.category = entry.category;
				toreturn.description = entry.description;
				toreturn.channelid = entry.secondid;
				toreturn.order = entry.order;
				
				
			}
			return toreturn;
		}
		
		catch (HandledException e) {
			throw e;
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}
	
	/**
	 * Same lookup-and-copy as RetrieveChannelFromName, but matched on the stored secondid.
	 */
	public static Channel RetrieveChannelFromChannelId(Context context, String channelid) throws HandledException {

		try {

			if (DEBUG) {
				Log.e(STBRemoteCurrentConfiguration.TAG,"name="+channelid);
			}
			
			ChannelsDatabaseAdapter adapter = new ChannelsDatabaseAdapter(context);
			
			DBEntry entry = adapter.getEntryFromID(channelid);
			
			Channel toreturn = null;
			if (entry!=null) {
				toreturn = new Channel();
			
				
				toreturn.acronym = entry.cacheid;
				toreturn.isfavorite = entry.isfavorite;
				toreturn.name = entry.name;
				toreturn.category = entry.category;
				toreturn.description = entry.description;
				toreturn.channelid = entry.secondid;
				
				toreturn.order = entry.order;
			
				
			}
			return toreturn;
		}
		
		catch (HandledException e) {
			throw e;
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}
	
	
	/**
	 * Expects a row to exist for the acronym, since the fetched entry is used directly.
	 */
	public static void SetFavorite(Context context,String acronym,boolean favorite) throws HandledException {
		try {
			ChannelsDatabaseAdapter adapter = new ChannelsDatabaseAdapter(context);
			
			DBEntry entry = adapter.getEntry(acronym);
			entry.isfavorite = favorite;
			if (DEBUG) {
				Log.e(STBRemoteCurrentConfiguration.TAG,"updating fav="+entry.cacheid+" "+favorite);
			}
			
			adapter.updateEntry(acronym, entry);
			
			// The whole cache is cleared rather than one entry, because the flag changes both the
			// favorites and notfavorites results and the favoritesfirst order.
			if (CACHE_ENABLED) {
				synchronized (cache) {
					cache.clear();
				}
			}
			
			
		}
		
		catch (HandledException e) {
			throw e;
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}
	
	/**
	 * Unlike the other methods, this one reports no failure to its caller; every exception is
	 * swallowed.
	 */
	public static void removeall(Context context){
		try {
			ChannelsDatabaseAdapter adapter = new ChannelsDatabaseAdapter(context);
			
			// The rows are read before removeAll because their cacheids are needed to delete each
			// channel icon.
			ArrayList<DBEntry> entries = adapter.getAllEntries(SearchType.all, SortMethod.unsorted);
			
			for (DBEntry entry:entries) {
				// An icon that fails to delete is ignored so the remaining icons and the row
				// removal still go ahead.
				try{
					IconManager.RemoveChannelIcon(context, entry.cacheid);
				}
				catch (HandledException e) {
					
				}
			}
			adapter.removeAll();
			
			
			if (CACHE_ENABLED) {
				synchronized (cache) {
					cache.clear();
				}
			}
		}
		catch (HandledException e) {
			
		}
		
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			
		}
		
	}
	
}
