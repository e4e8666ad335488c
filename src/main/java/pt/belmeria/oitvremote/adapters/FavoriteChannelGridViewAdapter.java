/*
 * Feeds a grid of channels. Each cell shows the channel's icon when one can be loaded, or
 * otherwise its acronym centred in a plain layout. Icons come from a shared bitmap cache keyed by
 * acronym, and a cache miss loads from the icon manager. A new cell gets a fixed size chosen by
 * the screen density read in the constructor, while a recycled cell keeps the layout parameters it
 * already carries.
 */
package pt.belmeria.oitvremote.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.icons.IconManager;
import pt.belmeria.stbremote.util.BitmapCache;
import pt.belmeria.stbremote.util.DensityManager;

/**
 * Supports favorite channel selection
 */
public class FavoriteChannelGridViewAdapter extends BaseAdapter {
	boolean DEBUG=false;
	ArrayList<Channel> channels;
	Context context;
 
	/**
	 * Read once at construction; a density change after that does not resize cells.
	 */
	DensityManager.Density dens;
	
	BitmapCache cache;
	
	public FavoriteChannelGridViewAdapter(Context context, ArrayList<Channel> channels) {
		this.context = context;
		this.channels = channels;
		
		dens = DensityManager.getDensity(context);
		cache = BitmapCache.getInstance(context);
	}
	
	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so item ids do not tell channels apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//Get the element for this position
		Channel channel = channels.get(position);
		
		AbsListView.LayoutParams returnlayoutparams;
		
		// A recycled view keeps its earlier size, so the density table below only sizes new cells;
		// hdpi and unknown densities both get 120 by 65, mdpi 75 by 50, ldpi 65 by 35.
		if(convertView != null)
				{
			returnlayoutparams = (android.widget.AbsListView.LayoutParams) convertView.getLayoutParams();
		
		} else if(dens==DensityManager.Density.hdpi){
			//Layout for high desity
			returnlayoutparams = new android.widget.AbsListView.LayoutParams(120, 65);
			//TODO veriry the size
		}else if(dens==DensityManager.Density.mdpi){
			//Layout for medium density
			returnlayoutparams = new android.widget.AbsListView.LayoutParams(75, 50);
		}else if(dens==DensityManager.Density.ldpi){
			//Layout for low density
			returnlayoutparams = new android.widget.AbsListView.LayoutParams(65, 35);
		}
		else{
			//Unknown desensity, will try default size
			returnlayoutparams = new android.widget.AbsListView.LayoutParams(120, 65);
			//TODO veriry the size
		}
				
	
		Bitmap bm = null;
		// Only a non-null icon is cached, so a channel without an icon is looked up again on every
		// call; a HandledException leaves bm null and the cell falls back to text.
		try {
			bm = cache.get(channel.acronym) ;
			if(bm==null){
				
				bm = IconManager.RetrieveChannelIcon(context, channel.acronym) ;
				if (bm!=null) {
					cache.put(channel.acronym,bm) ;
				}
			}
			
		} catch (HandledException e) {
			//do nothing
		}
		
		View returnview;
		if(bm!= null) {
			//Channel icon available
			ImageView imageView;
			// An icon cell reuses the recycled view only if it is already an ImageView; a recycled
			// text cell is replaced with a new one.
			if (convertView != null) {
				// reuse the recycled view only if it is an ImageView
				if(convertView instanceof ImageView){
					imageView = (ImageView) convertView;
				}else{
					imageView = new ImageView(context);
				}
			}else{
				imageView = new ImageView(context);
			}
			imageView.setImageBitmap(bm);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			returnview = imageView;
		} else{
			//No channel icon available
			RelativeLayout relativelayout;

			// A text cell reuses any recycled view that is not an ImageView, clearing its old
			// children first so acronyms from earlier channels do not pile up.
			if (convertView != null) {
				// reuse the recycled view only if it is a RelativeLayout
					if(convertView instanceof ImageView){
						relativelayout = new RelativeLayout(context);
					}else{
						relativelayout = (RelativeLayout) convertView;
						relativelayout.removeAllViews();
					}
			} else {
				relativelayout = new RelativeLayout(context);
			}

			TextView textview = new TextView(context);
			textview.setText(channel.acronym);

			android.widget.RelativeLayout.LayoutParams txtlayoutparams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			txtlayoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
			txtlayoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			txtlayoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
			textview.setLayoutParams(txtlayoutparams);
			relativelayout.addView(textview);
			returnview = relativelayout;
		}
		// Set last so that either branch, new or reused, gets the size chosen above.
		returnview.setLayoutParams(returnlayoutparams);
		
		return returnview;
		
		
		
	}

}
