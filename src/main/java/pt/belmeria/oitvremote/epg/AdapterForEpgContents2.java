/*
 * Binds a list of RMSEPGItem programs to recycled epg_row views, showing each one's start time,
 * duration, name and a recording-scheduled icon in one shared custom font. A progress bar appears
 * only on the row whose program EPGUtil.isplaying reports as currently airing.
 */
package pt.belmeria.oitvremote.epg;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import pt.belmeria.oitvremote.R;
import pt.belmeria.stbremote.epg.EPGUtil;
import pt.belmeria.stbremote.rms.RMSEPGItem;

public class AdapterForEpgContents2 extends BaseAdapter{
	private ArrayList<RMSEPGItem> programs;
	private Context context;
	private Typeface fontFace;
	Calendar calendar;
	Calendar targetdaycalendar;

	public AdapterForEpgContents2(Context context,Calendar targetdaycalendar, ArrayList<RMSEPGItem> programs)
	{
		this.programs = programs;
		this.context = context;
		// The font is loaded from assets once per adapter and reused by every getView call.
		fontFace = Typeface.createFromAsset(context.getAssets(), "fonts/"+ "NeoTechPro-Medium.ttf");
		calendar = Calendar.getInstance();
		this.targetdaycalendar = targetdaycalendar;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list never asks getItem or getView for a position.
		return programs == null ? 0 : programs.size();
	}

	@Override
	public Object getItem(int position) {
		return programs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RMSEPGItem epgitem = programs.get(position);
		// Only inflate when no recycled row is given; because rows are reused, every field and
		// visibility below is set on each call.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.epg_row, parent, false);
		}
		
		((TextView)convertView.findViewById(R.id.tv_starttime)).setText(epgitem.starttime);
		((TextView)convertView.findViewById(R.id.tv_starttime)).setTypeface(fontFace);
		((TextView)convertView.findViewById(R.id.tv_duration)).setText(epgitem.duration / 60 + "min");
		((TextView)convertView.findViewById(R.id.tv_duration)).setTypeface(fontFace);
		ImageView btn_recinfo = ((ImageView)convertView.findViewById(R.id.btn_recinfo)); 
		// INVISIBLE, not GONE, keeps the icon's space so the row layout does not shift.
		if(epgitem.hasrecordscheduled)
			btn_recinfo.setVisibility(View.VISIBLE);
		else
			btn_recinfo.setVisibility(View.INVISIBLE);
				
		((TextView)convertView.findViewById(R.id.tv_name)).setText(epgitem.name);
		((TextView)convertView.findViewById(R.id.tv_name)).setTypeface(fontFace);
		
		ProgressBar pbar = ((ProgressBar)convertView.findViewById(R.id.epg_item_progressbar)); 		
		if(isplaying(epgitem)){
			show(pbar, epgitem);
		}else{			
			// Hiding is needed because a recycled row may still show the bar from a playing
			// program.
			pbar.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	boolean isplaying(RMSEPGItem epgitem){
		return EPGUtil.isplaying(epgitem);
	}
	void show(ProgressBar pbar,RMSEPGItem epgitem){
		// A max of 100 makes getProgress a percentage.
		pbar.setMax(100);
		pbar.setVisibility(View.VISIBLE);
		pbar.setProgress(epgitem.getProgress());
	}
	
}
