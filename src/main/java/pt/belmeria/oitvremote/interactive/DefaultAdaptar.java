/*
 * Serves the application records of one category to a grid, one icon per record. The constructor
 * reads the category's records once through AppInfoInterface. getCount, getItem and getItemId
 * answer from that list. getView builds an ImageView from InteractiveIconManager, keyed by the
 * record's canonical name, and falls back to R.drawable.icon.
 */
package pt.belmeria.oitvremote.interactive;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.stbremote.applications.AppInfoInterface;
import pt.belmeria.stbremote.applications.ApplicationCategory;
import pt.belmeria.stbremote.applications.Categorys;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.meofront.icons.InteractiveIconManager;
import pt.belmeria.stbremote.util.DensityManager;

public class DefaultAdaptar extends BaseAdapter
{
	private Context mContext;
    private static final int DATABASE_VERSION =  STBRemoteCurrentConfiguration.DATABASE_VERSION_APPLICATIONS;
    boolean DEBUG=false;
    DensityManager.Density density;
    private final String MY_DATABASE_NAME = "MeoCmdBD.db";
    private Categorys cat = null;
    private AppInfoInterface AppInfo=null;
    private ArrayList<ApplicationCategory> AppForThisCategory = null;
	/**
	 * Constructor
	 * 
	 * @param c
	 *            context
	 */
	public DefaultAdaptar(Context c, Categorys cat) {

		mContext = c;
		this.cat = cat;
		AppInfo=new AppInfoInterface(MY_DATABASE_NAME,DATABASE_VERSION, mContext);
		  // Loaded only once, so the adapter reflects the database as it was at construction.
		  // RemoteFrontT builds a new adapter on every tab switch to pick up the chosen category.
		  AppForThisCategory = AppInfo.getAllApplicationFromCategory(cat.getID());
		 density = DensityManager.getDensity(c);

	}

	/**
	 * Returns the amount of images we have defined in our adapter
	 */
	public int getCount() 
	{
		return AppForThisCategory.size();
	}

	/**
	 * Returns the image at specific position
	 * 
	 * @param position Position in the collection
	 * @return Image
	 */
	public Object getItem(int position) 
	{
		return AppForThisCategory.get(position );
	}

	public long getItemId(int position) 
	{
		// The record ID is a string. "12" becomes 12L, and a non-numeric ID makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(  AppForThisCategory.get(position ).getID());
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ImageView i;
		// A recycled view is cast straight to ImageView, which holds because this adapter only
		// ever hands out ImageViews.
		if (convertView == null) {
			i = new ImageView(mContext);
		}
		else
		{
			i=(ImageView) convertView;
		}
		// Any exception during icon lookup or display falls back to the default icon, so one bad
		// icon cannot break the grid. In that path setAdjustViewBounds is not applied.
		try
		{
		  Bitmap b=InteractiveIconManager.RetrieveChannelIcon(mContext,AppForThisCategory.get(position ).getCanonicalName());
		  if(b!=null)
			  i.setImageBitmap(b);
		  else
			  i.setImageResource(R.drawable.icon);
		  i.setAdjustViewBounds(true);
		}
		catch(Exception ex)
		{
			i.setImageResource(R.drawable.icon);
			
		}
		return i;
	}
	private int  checkingMediaAvailability()
	{
		// Returns 2 when storage is writable, 1 when it is read-only and 0 for every other state.
		int ret= 0;
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		    // We can read and write the media
		    ret=2;
		
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    // We can only read the media
			ret=1;
		
		return ret;
	}
	
	
}
