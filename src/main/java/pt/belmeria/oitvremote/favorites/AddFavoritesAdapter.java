/*
 * Adapts a list of channels for a ListView. Each row shows a non-clickable checkbox, the channel
 * name, and either the channel icon or its acronym as text. Icons are looked up in a BitmapCache
 * by acronym and, on a miss, loaded from IconManager and cached. getView records each row's
 * checkbox by acronym so that setchecked can tick a visible row after a click handled elsewhere.
 */
package pt.belmeria.oitvremote.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import pt.belmeria.oitvremote.R;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.icons.IconManager;
import pt.belmeria.stbremote.util.BitmapCache;

public class AddFavoritesAdapter extends BaseAdapter {
	boolean DEBUG = false;
	
	Context context;
	/**
	 * The caller's list is stored without copying, so changes made to its Channel objects show on
	 * the next getView.
	 */
	ArrayList<Channel> channels;
	BitmapCache bitmapchache;
	
	public AddFavoritesAdapter(Context context, ArrayList<Channel> channels) {
		this.context = context;
		this.channels = channels;
		
		bitmapchache = BitmapCache.getInstance(context);
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return (Object)channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Always 0, so rows are told apart by position, not by id.
		return 0;
	}

	/**
	 * Maps an acronym to the checkbox it was last bound to; each getView call overwrites that
	 * entry.
	 */
	HashMap<String,CheckBox> checkboxmap = new HashMap<String,CheckBox>();

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Channel channel = channels.get(position);
				
		LinearLayout llayout;
		// A recycled row is reused; otherwise the item layout is inflated into a new LinearLayout.
		if (convertView == null) {

			llayout = new LinearLayout(context);
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(R.layout.addfavoritesitem, llayout, true);
		} else {
			llayout = (LinearLayout) convertView;
		}

		CheckBox checkbox = (CheckBox) llayout.findViewById(R.id.favoritecheckbox2);
		checkboxmap.put(channel.acronym, checkbox);
		checkbox.setChecked(channel.isfavorite);
		// Not clickable, so a tap goes to the list's item click listener instead of toggling the
		// box by itself.
		checkbox.setClickable(false);

		TextView tv = (TextView) llayout.findViewById(R.id.tv_channelname);
		tv.setText(channel.name);
		
		RelativeLayout layout = (RelativeLayout) llayout
		.findViewById(R.id.searchchannelitemimage);

		View returnview = null;
		// The image container holds at most one child, the icon or acronym view from an earlier
		// binding, which is reused when its kind still fits.
		if (layout.getChildCount() > 0){
			returnview = layout.getChildAt(0);
		} 
		
		//Display channel icon or acronym text
		//check image
		Bitmap bm = null;
		try {
			// Checks the cache first, then IconManager, and caches only a non-null bitmap; a
			// HandledException leaves bm null, so the acronym path runs.
			bm = bitmapchache.get(channel.acronym);
			if (bm == null) {
				bm = IconManager.RetrieveChannelIcon(context, channel.acronym);
				if (bm != null) {
					bitmapchache.put(channel.acronym, bm);
				}
			}						
		} catch (HandledException e) {
			//no icon available, the acronym text is shown instead
		}
		if (bm != null) {
			//show image
			ImageView imageView;
			if (returnview != null) {
				// An old ImageView is reused in place; any other old child is removed so the new
				// ImageView can be added at the end.
				if (returnview instanceof ImageView) {
					imageView = (ImageView) returnview;
				} else {
					imageView = new ImageView(context);
					RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.FILL_PARENT);
					imageView.setLayoutParams(layoutparams);	
					layout.removeAllViews();
				}				
			} else {
				imageView = new ImageView(context);
			}
			imageView.setImageBitmap(bm);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			returnview = imageView;
		} else {
			//show text
			RelativeLayout relativelayout;
			if (returnview != null) {
				// Mirrors the icon path: an old ImageView gives way to a new RelativeLayout, while
				// an old RelativeLayout is emptied and reused.
				if (returnview instanceof ImageView) {
					relativelayout = new RelativeLayout(context);
					RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.FILL_PARENT);
					relativelayout.setLayoutParams(layoutparams);	
					layout.removeAllViews();
				} else {
					relativelayout = (RelativeLayout) returnview;
					relativelayout.removeAllViews();
				}
				
				
			} else {
				relativelayout = new RelativeLayout(context);
				RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
				relativelayout.setLayoutParams(layoutparams);				
			}
			
			//Display acronym
			TextView textview = new TextView(context);
			textview.setText(channel.acronym);
			RelativeLayout.LayoutParams txtlayoutparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// These rules centre the acronym inside the full-size container.
			txtlayoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
			txtlayoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			txtlayoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
			textview.setLayoutParams(txtlayoutparams);
			
			relativelayout.addView(textview);
			returnview = relativelayout;
		}
						
		// Adds only to an empty container; e.g. a row that showed an icon but now has none had its
		// views removed, so the count is 0 and the new text layout is added, while a reused child
		// is already attached.
		if (layout.getChildCount() == 0) {
			layout.addView(returnview);
		}
		

		return llayout;
	}

	public void setchecked(String acronym, boolean checked) {
		// The acronym must have gone through getView at least once; otherwise cb is null and
		// setChecked throws a NullPointerException.
		CheckBox cb = checkboxmap.get(acronym);
		cb.setChecked(checked);		
	}

}
