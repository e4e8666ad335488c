/*
 * Backs a list of social networks, one row per entry, each showing an icon, a name and a checkbox
 * for login state. Rows are recycled through convertView, and data comes straight from the list
 * given to the constructor.
 */
package pt.belmeria.oitvremote.social;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;

public class SocialNetworksAdapter extends BaseAdapter {

	Context context;
	ArrayList<SocialNetwork> users;
	
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			Log.e("oiremote", "clicked");
			
		}
	};

	public SocialNetworksAdapter(Context context, ArrayList<SocialNetwork> users){
		
		this.context = context;
		this.users = users;
		
	}
	
	@Override
	public int getCount() {

		return users.size();
	}

	@Override
	public SocialNetwork getItem(int position) {

		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// Every row returns id 0, so ids cannot tell rows apart; use getItem instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SocialNetwork user = users.get(position);
		
		RelativeLayout view;
		
		// A new row inflates the item layout into a fresh RelativeLayout; a recycled one is cast
		// back, which assumes it was built here.
		if(convertView == null)
		{
			view = new RelativeLayout(context);
			
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) context.getSystemService(inflater);
			li.inflate(R.layout.definitions_social_item, view, true);
			
		}else{
			
			view = (RelativeLayout) convertView;
		}

		ImageView accounticon = (ImageView) view.findViewById(R.id.definitions_social_item_iv);
		accounticon.setImageResource(user.iconresource);
		
		TextView tv = (TextView) view.findViewById(R.id.definitions_social_item_tv);
		tv.setText(user.name);

		CheckBox tb = (CheckBox) view.findViewById(R.id.definitions_social_item_tb);
		// The checkbox mirrors isloggedin and is made unclickable, so the user cannot toggle it
		// from the row.
		tb.setChecked(user.isloggedin);
		tb.setClickable(false);

		return view;
	}

	
	/**
	 * Plain data holder for one row; isloggedin stays false until set.
	 */
	public static class SocialNetwork{
		
		public enum Provider{facebook, twitter};
		
		public int iconresource;
		public String name;
		public Provider provider;
		public boolean isloggedin = false;
	}
}
