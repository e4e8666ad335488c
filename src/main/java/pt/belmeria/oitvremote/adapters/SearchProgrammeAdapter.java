/*
 * Builds list rows for programme search results. Each row shows the duration in minutes, the
 * title, one line per start time, and either the channel icon or the call letters as centred text.
 * New rows are inflated from a layout, and recycled rows are reused. Because of that, each call
 * resets every part it fills: it clears the old date lines, resets visibility to icon mode and
 * replaces any previous call-letters label. Icons go through the shared bitmap cache, which is
 * filled from the icon manager on a miss.
 */
package pt.belmeria.oitvremote.adapters;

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
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import pt.belmeria.oitvremote.R;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.icons.IconManager;
import pt.belmeria.stbremote.sapo.Program;
import pt.belmeria.stbremote.util.BitmapCache;

/**
 * Based on search results provides fills the list 
 */
public class SearchProgrammeAdapter extends BaseAdapter {
	ArrayList<Program> programs;
	Context context;
	BitmapCache bitmapchache;

	public SearchProgrammeAdapter(Context context,
			ArrayList<Program> programs) {
		this.context = context;
		this.programs = programs;
		bitmapchache = BitmapCache.getInstance(context);
	}

	@Override
	public int getCount() {
		return programs.size();
	}

	@Override
	public Program getItem(int position) {
		return programs.get(position);

	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout listView;
		//Get the element for this position
		Program program = programs.get(position);

		// A new row is a RelativeLayout with the item layout inflated into it; a recycled row is
		// cast back to RelativeLayout.
		if (convertView == null) {// check if the item is recycled

			listView = new RelativeLayout(this.context);

			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(inflater);
			vi.inflate(R.layout.searchprogrammeitem, listView, true);
		} else {
			listView = (RelativeLayout) convertView;
		}
		
		//Add information of duration to the element
		TextView tv = (TextView) listView.findViewById(R.id.tv_duration);
		
		// Duration is divided by 60 with integer division, so 5430 gives "90min" and any leftover
		// seconds are dropped.
		tv.setText(context.getString(R.string.searchprogrammeadapter_duration)+ ": " + (program.duration/60)
				+ "min");
		tv.getLayoutParams();
		tv.getTextSize();
		tv.getTextColors();
		
		//Add name to the element
		tv = (TextView) listView.findViewById(R.id.tv_name);
		tv.setText(program.title);
		
		//Add dates to the element
		Calendar cal = Calendar.getInstance();
		ArrayList<String> dateslist = new ArrayList<String>();
		// A single start time wins; the list of start times is used only when starttime is null,
		// and a null or empty list adds no date lines.
		if (null != program.starttime) {// single date
			cal.setTime(program.starttime);
			String date = dateformatter(cal);
			dateslist.add(date);
		} else if (null != program.starttimes
				&& program.starttimes.size() > 0) {// multiple dates
			Iterator<Date> it = program.starttimes.iterator();
			while (it.hasNext()) {
				Date start = it.next();
				cal.setTime(start);
				String date = dateformatter(cal);
				dateslist.add(date);
			}
		}
		// The first two children of the dates layout are kept and all later ones removed, so a
		// recycled row drops its previous programme's dates before the new ones are added.
		LinearLayout ll = (LinearLayout) listView
				.findViewById(R.id.dateslayout);
		// clear the recycled item from old dates
		ll.removeViews(2, ll.getChildCount() - 2);
		Iterator<String> it = dateslist.iterator();
		while (it.hasNext()) {
			String data = it.next();
			// Each date gets its own sub-layout inflated from the date item layout and appended
			// after the kept children.
			LinearLayout horiz = new LinearLayout(context);

			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(inflater);
			vi.inflate(R.layout.searchprogrammeitem_date, horiz, true);

			tv = (TextView) horiz
					.findViewById(R.id.tv_date);
			tv.setText(data);
			ll.addView(horiz);
		}
		
		//Load the image of the element
		ImageView imageView = (ImageView) listView.findViewById(R.id.searchchannelitemimage);
		// Reset to icon mode first, since a recycled row may still be showing the text
		// alternative.
		imageView.setVisibility(View.VISIBLE);
		RelativeLayout relativelayout = (RelativeLayout) listView.findViewById(R.id.searchchannelitemimage_alternative);
		relativelayout.setVisibility(View.GONE);
		
		Bitmap b = null;
		// On a cache miss the loaded result is stored under the call letters; any exception from
		// loading or display is swallowed, and the row is returned as far as it was filled.
		try {
			b = bitmapchache.get(program.callleter);
			if(b== null){
				b  = IconManager.RetrieveChannelIcon(context, program.callleter) ;
				bitmapchache.put(program.callleter, b);
				
			}
			if(b!= null){
				imageView.setImageBitmap(b);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}else{
				imageView.setVisibility(View.GONE);
				relativelayout.setVisibility(View.VISIBLE);
				// The earlier label is found by its tag and removed, so a recycled row never shows
				// two call-letter labels.
				View oldtextview = relativelayout.findViewWithTag("callletter");
				if (oldtextview != null) {
					relativelayout.removeView(oldtextview);
				}
				TextView textview = new TextView(context);
				textview.setTag("callletter");
				textview.setText(program.callleter);

				android.widget.RelativeLayout.LayoutParams txtlayoutparams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
						android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
				txtlayoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
				txtlayoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				txtlayoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
				textview.setLayoutParams(txtlayoutparams);
				relativelayout.addView(textview);
			}
		} catch (HandledException e) {
		} catch (Exception e) {
		}

		return listView;
	}

	/**
	 * Produces year-MM-dd HH:mm with zero-padded month, day, hour and minute; Calendar months are
	 * zero-based, so a MONTH value of 2 becomes "03", and hour 9 with minute 7 gives "09:07".
	 */
	String dateformatter( Calendar cal) {
		int months_received = cal.get(Calendar.MONTH) + 1;
		int days_received = cal.get(Calendar.DAY_OF_MONTH);
		String dateString;

		String months = "";
		if (months_received < 10) {
			months = "0" + months_received + "";
		} else {
			months = months_received + "";
		}
		String days = "";
		if (days_received < 10) {
			days = "0" + days_received + "";
		} else {
			days = days_received + "";
		}
		int hours_received = cal.get(Calendar.HOUR_OF_DAY);
		int mins_received = cal.get(Calendar.MINUTE);
		String hours = "";
		if (hours_received < 10) {
			hours = "0" + hours_received + "";
		} else {
			hours = hours_received + "";
		}
		String mins = "";
		if (mins_received < 10) {
			mins = "0" + mins_received + "";
		} else {
			mins = mins_received + "";
		}

		// The year is written as Calendar returns it, without padding.
		dateString = cal.get(Calendar.YEAR) + "-" + months + "-" + days;

		dateString = dateString + " "  + hours + ":" + mins;
		return dateString;
	}

}
