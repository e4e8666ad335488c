/*
 * Shows every given channel as a logo in a grid, using FavoriteChannelGridViewAdapter. When the
 * list is empty, an empty-state text and a download button are shown instead. Tapping a logo
 * passes that Channel to the registered listener, if one is set, and then closes the dialog.
 */
package pt.belmeria.oitvremote.epg;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.adapters.FavoriteChannelGridViewAdapter;
import pt.belmeria.oitvremote.templates.DialogTemplate;
import pt.belmeria.stbremote.datamodel.Channel;

public class LogoWallDialog extends DialogTemplate
{
	
	
	public LogoWallDialog(Context context,ArrayList<Channel> allchannels)
	{
		super(context);
		
		setContentView(R.layout.logowall);
		setTitle(R.string.logowall_title);
		loadlogowallgridview(allchannels);
	}
	
	/**
	 * The empty-state views are toggled here once. They are not updated if the list changes later.
	 */
	void loadlogowallgridview(ArrayList<Channel> chans)
	{
		GridView favoritechannelsgridview=(GridView) findViewById(R.id.allchannelsgridview);
		FavoriteChannelGridViewAdapter adapter=new FavoriteChannelGridViewAdapter(context,chans);
		favoritechannelsgridview.setAdapter(adapter);
		favoritechannelsgridview.setOnItemClickListener(gridviewlistener);
		
		
    	//show the empty view only if there are no channels
    	TextView emptyview=(TextView) findViewById(R.id.logowallemptyview);
    	//empty gridview
        Button downloadbutton=(Button) findViewById(R.id.logowallemptyviewbutton);
    	// Any channel hides both empty-state views; an empty list shows both.
    	if(chans.size() > 0)
    	{
    		emptyview.setVisibility(View.GONE);
    		downloadbutton.setVisibility(View.GONE);
    	}
    	else
    	{
    		//empty gridview
    		emptyview.setVisibility(View.VISIBLE);
    		//empty gridview
            downloadbutton.setVisibility(View.VISIBLE);
            
    	}
	}
	
	
	
	//***************************************************
	//grid
	AdapterView.OnItemClickListener gridviewlistener=new AdapterView.OnItemClickListener()
	{	
		@Override
		public void onItemClick(AdapterView<?> parent,View arg1,int position,long id)
		{
			// Reads the item back from the grid's adapter and casts it, which relies on the
			// adapter returning Channel objects.
			Channel chan=(Channel) ((Adapter) parent.getAdapter()).getItem(position);
			if(channelchosenlistener != null)
			{
				// The listener runs before dismiss, while the dialog is still showing.
				channelchosenlistener.onChannelChosen(chan);
			}
			dismiss();
		}
	};

	
	//*******************************************
	//Listener to inform that a channel was chosen
    ChannelChosen channelchosenlistener;
    public void setChannelChosenListener(ChannelChosen channelchosenlistener)
    {
    	this.channelchosenlistener = channelchosenlistener;
    } 
    public interface ChannelChosen
    {
        public abstract void onChannelChosen(Channel channel); 
    }
}
