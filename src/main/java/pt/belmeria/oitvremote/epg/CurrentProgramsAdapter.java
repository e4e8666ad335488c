/*
 * Lists channels, each with its name, an icon and the program now airing on it. The icon comes
 * from the shared BitmapCache, then from IconManager, and if both fail the channel acronym is
 * shown as text. Current programs are kept in a map keyed by acronym. When a row finds no entry,
 * or one that is no longer playing, it clears the program fields and calls the EPGItemRequest
 * listener. The caller then supplies the item through update. Each cache helper uses softcache
 * when it is non-null and cache otherwise, and reads and writes lock on that same map.
 */
package pt.belmeria.oitvremote.epg;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import pt.belmeria.oitvremote.R;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.epg.EPGUtil;
import pt.belmeria.stbremote.icons.IconManager;
import pt.belmeria.stbremote.rms.RMSEPGItem;
import pt.belmeria.stbremote.util.BitmapCache;

public class CurrentProgramsAdapter extends BaseAdapter {
	/**
	 * Gates the diagnostic logging in getView and update.
	 */
	boolean DEBUG = false;
	/**
	 * Called when a row is bound without a current program, asking the owner to fetch one.
	 */
	public static interface EPGItemRequest{
		public void onEPGItemRequest(Channel c);
	}
	ArrayList<Channel> channels;
	Context context;
	BitmapCache bitmapchache;
	EPGItemRequest listener;
	HashMap<String, RMSEPGItem> cache  = new HashMap<String, RMSEPGItem>();
	/**
	 * When set, holds items by SoftReference so they can be reclaimed and a lookup may return
	 * null.
	 */
	HashMap<String, SoftReference<RMSEPGItem>> softcache;
	public CurrentProgramsAdapter(Context context,ArrayList<Channel> channels ) {
		this.channels = channels;
		this.context = context;
		bitmapchache = BitmapCache.getInstance(context);
	}
	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int i) {
		return channels.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup vg) {
		Channel channel = channels.get(i);
		if(DEBUG)
			Log.e("oiremote","getting view for "+channel.acronym);
		// A new row inflates the layout into a fresh RelativeLayout with attachToRoot true; a
		// recycled row is cast back to that wrapper.
		RelativeLayout currentProgramle;if(view == null){
			currentProgramle = new RelativeLayout(context);
			final String mInflater = Context.LAYOUT_INFLATER_SERVICE;
			final LayoutInflater li = (LayoutInflater)context.getSystemService(mInflater);
			li.inflate(R.layout.currentprogramitem , (ViewGroup)currentProgramle,true);
		}else{
			currentProgramle = (RelativeLayout)view;
		}
		TextView tv = (TextView)currentProgramle.findViewById(R.id.currentprogramchannel);
		tv.setText(channel.name);

		Bitmap bm = null;
		try{
			// A fetched icon is cached only when non-null. A HandledException leaves bm null,
			// which falls through to the acronym text below.
			bm = bitmapchache.get(channel.acronym);
			if(bm == null){
				bm = IconManager.RetrieveChannelIcon(context, channel.acronym);
				if(bm != null){
					bitmapchache.put(channel.acronym, bm);
				}
			}

		} catch (HandledException e) {};
		ImageView iv = (ImageView)currentProgramle.findViewById(R.id.currentprogramimageiv);
		RelativeLayout rl = (RelativeLayout)currentProgramle.findViewById(R.id.currentprogramimagerl);
		if(bm != null){
			iv.setVisibility(View.VISIBLE);
			rl.setVisibility(View.GONE);
			iv.setImageBitmap(bm);
		}else{
			iv.setVisibility(View.GONE);
			rl.setVisibility(View.VISIBLE);
			TextView tv2 = (TextView)currentProgramle.findViewById(R.id.currentprogramimagerltv);
			tv2.setText(channel.acronym);
		}
		RMSEPGItem item = null;
		// Locking the active map makes the lookup and eviction of an expired entry atomic with
		// respect to update and has.
		synchronized (getCache()) {			
			if(DEBUG)
				Log.e("oiremote","cache getting "+channel.acronym );
			item = getfromcache(channel.acronym); 
			if(DEBUG)
				Log.e("oiremote","cache has "+ channel.acronym +" "+  (item != null));
			// An entry whose program has ended is evicted, so the null path below requests a fresh
			// one.
			if(item != null)
				if(!EPGUtil.isplaying(item)){
					if(DEBUG)
						Log.e("oiremote","cache has "+ channel.acronym +" "+  (item != null) + " but expired");
					item = null;
					removefromcache(channel.acronym);
				}
		}
		TextView tv1 = (TextView)currentProgramle.findViewById(R.id.currentprogramtime);
		TextView tv2 = (TextView)currentProgramle.findViewById(R.id.currentprogramtitle);
		ProgressBar pbar = (ProgressBar)currentProgramle.findViewById(R.id.currentprogram_progressbar);
		// The listener fires on every bind of a row without an item, so it may be called
		// repeatedly until update stores one. The text and bar are cleared because the row may be
		// recycled.
		if (item == null){
			if(listener != null)
				listener.onEPGItemRequest(channel);
			tv1.setText("");
			tv2.setText("");
			pbar.setVisibility(View.GONE);
		}else{
			tv1.setText(item.starttime+" | "+item.endtime);
			tv2.setText(item.name);
			show(pbar,item);
		}
		return currentProgramle;
	}
	/**
	 * The progress is out of 100.
	 */
	void show(ProgressBar pbar,RMSEPGItem epgitem){
		pbar.setMax(100);
		pbar.setProgress(epgitem.getProgress());
		pbar.setVisibility(View.VISIBLE);
	}
	void removefromcache(String key){
		if(softcache != null)
			softcache.remove(key);
		else
			cache.remove(key);
	}
	RMSEPGItem getfromcache(String acronym){
		RMSEPGItem item = null;
		if(softcache != null){
			SoftReference<RMSEPGItem> r = softcache.get(acronym);
			item = r != null ? r.get() : null;
		}else{
			item = cache.get(acronym);
		}
		return item;
	}
	/**
	 * Returns the map all helpers use, so every synchronized block locks the same object.
	 */
	Object getCache(){
		return softcache != null ? softcache : cache;
	}
	void inserttocache(String acronym, RMSEPGItem item){
		if(softcache != null)
			softcache.put(acronym, new SoftReference<RMSEPGItem>(item));
		else
			cache.put(acronym, item);

	}
	/**
	 * Only stores the item; the adapter does not refresh itself, so rows show it the next time
	 * they are bound.
	 */
	public void update(Channel channel, RMSEPGItem item) {
		synchronized (getCache()) {
			if(DEBUG)
				Log.e("oiremote","putting "+channel.acronym );
			inserttocache(channel.acronym, item);
		}	
	}
	public void setOnEPGItemRequestListener(EPGItemRequest listener) {
		this.listener = listener;
	}
	/**
	 * Reports a stored entry even if it has expired, since no isplaying check is made here.
	 */
	public boolean has(Channel c) {
		synchronized (getCache()) {
			return cache != null ? cache.containsKey(c.acronym) : softcache.containsKey(c.acronym);
		}
	}

}
