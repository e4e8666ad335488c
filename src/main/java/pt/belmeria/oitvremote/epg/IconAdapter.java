/*
 * Supplies one ImageView per channel, showing that channel's icon, from either an ArrayList or a
 * Vector of channels. Each constructor fills only its own list. Every method uses the ArrayList
 * when it is non-null and otherwise falls back to the Vector. Icons are looked up by channel name,
 * and the app's own icon is shown when the lookup fails.
 */
package pt.belmeria.oitvremote.epg;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Vector;

import pt.belmeria.oitvremote.R;
import pt.belmeria.stbconnection.stbinterface.RemoteKeyManager;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.icons.IconManager;
import pt.belmeria.stbremote.rms.RMSDataChannel;

public class IconAdapter extends BaseAdapter {
	boolean DEBUG=false;
	
    public IconAdapter(Context context,ArrayList<RMSDataChannel> channellist) {
        mContext = context;
        channelList=channellist;
    }

    public IconAdapter(Context context,Vector<RMSDataChannel> channellist) {
        mContext = context;
        channelListvector=channellist;
    }
 
    /**
     * The count comes from whichever list the constructor set.
     */
    public int getCount()
    {
    	if(channelList != null)
    		return channelList.size();
    	else
    		return channelListvector.size();
    }

    public Object getItem(int position)
    {
       	if(channelList != null)
       		return channelList.get(position);
        else
        	return channelListvector.elementAt(position);
    }

    /**
     * The position doubles as the id, so ids change whenever the list's order changes.
     */
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position,View convertView,ViewGroup parent)
    {
       	RMSDataChannel channel;
        if(channelList != null)
        	channel=channelList.get(position);
        else
        	channel=channelListvector.get(position);
    	
        // A recycled view is reused as is, assuming it is an ImageView made by an earlier call.
        ImageView i = (ImageView) convertView;

        if (i == null)
            i = new ImageView(mContext);

        
        // A failed lookup leaves bm null and leads to the fallback drawable below.
        Bitmap bm=null;
        try
        {
        	bm = IconManager.RetrieveChannelIconFromChannelName(mContext,channel.name);
        }
        catch(HandledException exc)
        {
        }
        
        if(bm != null)
        {
        	i.setImageBitmap(bm); 
        	// The minimum size is applied only to retrieved icons, not to the fallback.
        	i.setMinimumWidth(95);
        	i.setMinimumHeight(51);
        }
        else
        {
        	i.setImageResource(R.drawable.meoremoteicon);
        }
        
        return i;
    }

    private Context mContext;
    ArrayList<RMSDataChannel> channelList;
    Vector<RMSDataChannel> channelListvector;

    /**
     * Plain holder with public fields. By default it describes a channel entry with no rose
     * button, no remote command and image resource 0.
     */
    public static class GalleryItem
    {
    	public boolean ischannel=true;
    	public String acronym;
    	public boolean rosebutton=false;
    	public RemoteKeyManager.RemoteCommand command=null;
    	
    	public int imageresource=0;
    }

}
