/*
 * Turns a list of Channel objects into rows, each showing the channel name and either its icon or
 * its acronym centered in a box. Icons are looked up first in a BitmapCache keyed by acronym, then
 * fetched from IconManager and cached when found. Recycled rows keep their icon-slot child when
 * its type fits, and otherwise swap it between an ImageView and a RelativeLayout.
 */
package pt.belmeria.oitvremote.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.icons.IconManager;
import pt.belmeria.stbremote.util.BitmapCache;

public class FavoritesAdapter extends BaseAdapter {

    boolean DEBUG = false;

    Context context;
    ArrayList<Channel> channels;

    BitmapCache bitmapchache;

    public FavoritesAdapter (Context context, ArrayList<Channel> channels)
    {
	this.context = context;
	this.channels = channels;
	bitmapchache = BitmapCache.getInstance(context);
    }

    public int getCount() {
	return channels.size();
    }

    public Object getItem(int position) {
	return channels.get(position); 
    }

    public long getItemId(int position) {
	// Every row reports id 0, so callers have to identify items by position, as Favorites does.
	return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

	Channel channel = channels.get(position);		

	LinearLayout view;

	if ( convertView == null)
	{    	
	    view = new LinearLayout(context);
	    String infService = Context.LAYOUT_INFLATER_SERVICE;
	    LayoutInflater li;
	    li = (LayoutInflater)context.getSystemService( infService );

	    // With attachToRoot true, the inflated row becomes a child of the new LinearLayout, which
	    // is what later recycles as convertView.
	    li.inflate(R.layout.favoritesviewitem, view, true);  	
	} 
	else
	{     
	    view = (LinearLayout) convertView;
	}

	TextView tv = (TextView) view.findViewById(R.id.tv_channelname);
	tv.setText(channel.name);


	// This slot holds at most one child: the icon view or acronym box left by the row's previous
	// use, or nothing on a fresh row.
	RelativeLayout iconlayout = (RelativeLayout)  view.findViewById( R.id.searchchannelitemimage );

	View chview = null;      
	if( iconlayout.getChildCount() > 0 )
	{
	    chview = iconlayout.getChildAt(0);
	}

	RelativeLayout.LayoutParams layoutparams;

	// channel icon from the cache, otherwise from the icon manager
	Bitmap acb;
	// A HandledException from either the cache or IconManager counts as having no icon, and falls
	// through to the acronym display.
	try {
	    acb = bitmapchache.get( channel.acronym );
	    if (acb == null)
	    {
		acb = IconManager.RetrieveChannelIcon(context, channel.acronym);
		if( acb != null )
		{
		    bitmapchache.put( channel.acronym, acb );
		}    		
	    }

	} catch (HandledException e) {
	    acb = null;
	} 


	if(acb != null)
	{
	    ImageView imgview;
	    if( chview != null )
	    {
		// An existing ImageView is reused in place. An acronym box is replaced: the slot is
		// cleared so the new ImageView is added below.
		if( chview instanceof ImageView )
		{
		    imgview = (ImageView) chview;
		}
		else
		{
		    imgview = new ImageView(context);
		    layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT , RelativeLayout.LayoutParams.FILL_PARENT);
		    imgview.setLayoutParams(layoutparams);  

		    iconlayout.removeAllViews();
		}
	    }	
	    else
	    {
		imgview = new ImageView(context);
	    }

	    imgview.setImageBitmap(acb);
	    imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    chview = imgview;


	}   
	else
	{
	    // no icon: show the channel acronym instead
	    RelativeLayout rl;
	    if( chview != null )
	    {
		if( chview instanceof ImageView )
		{
		    // The reverse case: an old icon is dropped and a new acronym box is created, while an
		    // existing box is reused after its old TextView is removed.
		    rl = new RelativeLayout(context);
		    layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT , RelativeLayout.LayoutParams.FILL_PARENT);
		    rl.setLayoutParams(layoutparams);  

		    iconlayout.removeAllViews();
		}
		else
		{
		    rl = (RelativeLayout)chview;
		    rl.removeAllViews();
		}
	    }
	    else
	    {					
		rl = new RelativeLayout(context);
		layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT , RelativeLayout.LayoutParams.FILL_PARENT);
		rl.setLayoutParams(layoutparams);		
	    }

	    TextView acronymtxt = new TextView(context);	
	    acronymtxt.setText(channel.acronym);
	    RelativeLayout.LayoutParams txtlayoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // The text is centered both ways in the box. For example, a channel with no icon in the
	    // cache or IconManager shows only its acronym here.
	    txtlayoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);

	    txtlayoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);

	    txtlayoutparams.addRule(RelativeLayout.CENTER_VERTICAL);

	    acronymtxt.setLayoutParams(txtlayoutparams);					
	    rl.addView(acronymtxt);		
	    chview = rl;
	}    


	// Reused children are still attached, and adding a view that already has a parent throws. Only
	// a new view, in an emptied or fresh slot, is added.
	if( iconlayout.getChildCount() == 0 )
	{
	    iconlayout.addView(chview);
	}

	return view;

    }





    void loadimage(final ImageView img, final Bitmap bmp)
    {
	img.post(new Runnable() {
	    public void run() {
		img.setImageBitmap(bmp);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    }
	});

    }



}
