/*
 * Feeds a ListView with one row per scheduled DataTvEvent, showing the channel icon, the channel
 * name, the program name and a date line. getView inflates a new row or reuses a recycled one,
 * then maps the channel name to an acronym through a per-adapter map that falls back to
 * ChannelsManager. The acronym is looked up in the shared BitmapCache before IconManager is asked
 * for the icon. The date line is built by slicing the start-time string, picking a month-name
 * resource, and adding the duration in seconds to a Calendar to get the end hour and minute.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import pt.belmeria.oitvremote.R;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.epg.EPGUtil;
import pt.belmeria.stbremote.icons.IconManager;
import pt.belmeria.stbremote.rms.DataTvEvent;
import pt.belmeria.stbremote.util.BitmapCache;

public class RecordingsAdapter extends BaseAdapter {
	/**
	 * When true, getView writes the channel, duration and parsed start fields to the error log;
	 * nothing else changes.
	 */
	boolean DEBUG=false;
    private Context mContext;
    /**
     * Only the caller's list is referenced, not copied, so getCount, getItem and getView read
     * whatever that list holds at the moment they run.
     */
    ArrayList<DataTvEvent> events;
    /**
     * Shared instance from BitmapCache.getInstance, keyed by channel acronym; icons fetched from
     * IconManager are stored back into it.
     */
    BitmapCache cache;
    // channel name -> channel acronym
    HashMap<String,String> namecache=new HashMap<String, String>();
    public RecordingsAdapter (Context context,ArrayList<DataTvEvent> events)
    {
    	this.mContext=context;
    	this.events=events;
    	this.cache=BitmapCache.getInstance(context);
    }
	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id only means something for the list's current
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DataTvEvent item=events.get(position);
		
        RelativeLayout layout;

        // A null convertView means there is no row to recycle, so a fresh RelativeLayout gets the
        // row layout inflated into it; a recycled view is cast back to RelativeLayout, which holds
        // because this adapter built it.
        if (convertView == null) {
        	layout= new RelativeLayout(mContext);
        	 String inflater = Context.LAYOUT_INFLATER_SERVICE;
             LayoutInflater vi = (LayoutInflater)mContext.getSystemService(inflater);

   
             vi.inflate(R.layout.records_scheduled_item, layout, true);

         } else {
             layout = (RelativeLayout) convertView;
         }
        ImageView channelicon=(ImageView)layout.findViewById(R.id.img_channel);
        // Reset to the default icon first, so a recycled row does not keep the previous channel's
        // picture if the lookup below throws.
        channelicon.setImageResource(R.drawable.applicationicon);
        channelicon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
        	if (DEBUG)
        	{
        		Log.e("oiremote","channelid="+item.channelName +" "+item.program.details.duration);
        	}
        	// A null acronym is not stored in the map, so that channel goes back to
        	// ChannelsManager on every bind.
        	String acronym=namecache.get(item.channelName);
        	if (acronym==null)
        	{
        		// Any exception here, from ChannelsManager or from reading acronym off its result,
        		// is swallowed by the empty catch blocks below, leaving the default icon in place.
        		acronym=ChannelsManager.RetrieveChannelFromName(mContext, item.channelName).acronym;
        		if (acronym!=null)
        		{
        			namecache.put(item.channelName, acronym);
        		}
        	}
        	// The memory cache is tried first; IconManager is consulted only on a miss with a
        	// non-null acronym.
        	Bitmap b=cache.get(acronym);
        	if (b==null&&acronym != null) {
        		b=IconManager.RetrieveChannelIcon(mContext, acronym);
        	}
        	if (b!=null) {
        		channelicon.setImageBitmap(b);
        		channelicon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        		// Stored under the acronym whether the bitmap came from the cache or from
        		// IconManager.
        		cache.put(acronym, b);
        	} else {
        		channelicon.setImageResource(R.drawable.applicationicon);
        		channelicon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	}
        } catch (HandledException ex) {
        	
        } catch (Exception ex) {
        	
        }
        TextView channelname=(TextView)layout.findViewById(R.id.channel);
        channelname.setText(item.channelName);
        TextView programname=(TextView)layout.findViewById(R.id.prog_name);
        programname.setText(item.program.details.name);
        TextView programdate=(TextView)layout.findViewById(R.id.prog_date);
        
        // start time is formatted as yyyyMMddHHmm...
        String year=item.program.details.startTime.substring(0, 4);
        // These slices and the parseInt calls that follow sit outside the try, so a startTime
        // shorter than 12 characters or with non-digits throws out of getView.
        String month=item.program.details.startTime.substring(4, 6);
        String day=item.program.details.startTime.substring(6, 8);
        String hour=item.program.details.startTime.substring(8, 10);
        String min=item.program.details.startTime.substring(10, 12);
        
        // Holds the month-name string resource id; it stays 0 for a month outside 1 to 12, and the
        // check before getString then leaves the month name blank.
        int monthverbose=0;
        if (Integer.parseInt(month)==(1))
        {
        	monthverbose=R.string.recordingsadapter_jan;
        }
        else if (Integer.parseInt(month)==2)
        {
        	monthverbose=R.string.recordingsadapter_fev;
        }
        else if (Integer.parseInt(month)==(3))
        {
        	monthverbose=R.string.recordingsadapter_mar;
        }
        else if (Integer.parseInt(month)==4)
        {
        	monthverbose=R.string.recordingsadapter_abr;
        }
        else if (Integer.parseInt(month)==5)
        {
        	monthverbose=R.string.recordingsadapter_mai;
        }
        else if (Integer.parseInt(month)==6)
        {
        	monthverbose=R.string.recordingsadapter_jun;
        }
        else if (Integer.parseInt(month)==7)
        {
        	monthverbose=R.string.recordingsadapter_jul;
        }
        else if (Integer.parseInt(month)==8)
        {
        	monthverbose=R.string.recordingsadapter_ago;
        }
        else if (Integer.parseInt(month)==9)
        {
        	monthverbose=R.string.recordingsadapter_set;
        }
        else if (Integer.parseInt(month)==10)
        {
        	monthverbose=R.string.recordingsadapter_out;
        }
        else if (Integer.parseInt(month)==11)
        {
        	monthverbose=R.string.recordingsadapter_nov;
        }
        else if (Integer.parseInt(month)==12)
        {
        	monthverbose=R.string.recordingsadapter_dez;
        }
        
        
        
        // The start is rebuilt on a Calendar so that adding the duration carries over into hours
        // and days; Calendar months are zero-based, hence month-1. Example: hour 23, minute 30
        // plus a duration of 5400 gives an end of 01:00 on the next day.
        Calendar calendar=Calendar.getInstance();
        EPGUtil.safeCalendar(calendar);
        calendar.set(Calendar.YEAR, Integer.parseInt(year));
        calendar.set(Calendar.MONTH, Integer.parseInt(month)-1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        calendar.set(Calendar.MINUTE,Integer.parseInt(min));
        // getInstance starts from the current time, so seconds are zeroed and only the parsed
        // fields plus the duration count.
        calendar.set(Calendar.SECOND, 0);
        
        // duration is in seconds
        int duration=Integer.parseInt(item.program.details.duration);
        calendar.add(Calendar.SECOND, duration);
        if (DEBUG)
        {
        	Log.e("oiremote","year="+year +" month="+month +" day="+day +" hour="+hour +" min"+min);
        }
        // Only the end hour and minute are read, so an end on a later day is shown without any
        // day.
        int endhour=calendar.get(Calendar.HOUR_OF_DAY);
        String endhours="";
        // Single digits are padded to two, e.g. 7 becomes 07, matching the start fields, which
        // come already zero-padded from the string.
        if (endhour>9)
        {
        	endhours=endhour+"";
        }
        else
        {
        	endhours="0"+endhour;
        }
        int endmin=calendar.get(Calendar.MINUTE);
        String endmins="";
        if (endmin>9)
        {
        	endmins=endmin+"";
        }
        else
        {
        	endmins="0"+endmin;
        }
        String monthname="";
        if (monthverbose>0)
        {
        	monthname=mContext.getString(monthverbose);
        }
        
        // The day keeps its leading zero from the string. Example: day 05, start 21:30 and
        // duration 5400 produce text ending in "- 21:30 | 23:00".
        String text=day+" "+monthname+" "+year;
        text+=" - "+hour+":"+min;
        text+=" | "+endhours+":"+endmins;
        programdate.setText(text);
		return layout;
	}

}
