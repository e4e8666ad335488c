/*
 * Binds a list of discovered set-top boxes (DataBoxInfo) to row_box rows in a list. getView reuses
 * recycled rows and reaches their name and icon views through a ViewHolder stored as the row's
 * tag. It then fills in the box name, an icon for the box type and a checkbox showing whether the
 * box is in use.
 */
package pt.belmeria.oitvremote.discovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;

public class BoxAdapter extends ArrayAdapter<DataBoxInfo> {

	public BoxAdapter(Context context, ArrayList<DataBoxInfo> objects) {
		super(context, R.layout.row_box, R.layout.list_boxs, objects);

	}
	
	 @Override
     public View getView(int position, View convertView, ViewGroup parent) {
		 
		 DataBoxInfo rowData = getItem(position);
	
		 	// Only a freshly inflated row gets a ViewHolder. A recycled convertView came from an
		 	// earlier call and already carries its holder, so the getTag cast below relies on
		 	// every row being made here.
		 	if (convertView == null) { // if it's not recycled, initialize some attributes
			 	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_box, null);
				ViewHolder holder = new ViewHolder(convertView);
				convertView.setTag(holder);
		 	}
		 	
		 	// The checkbox is not cached in the ViewHolder, so it is looked up by id on every
		 	// call.
		 	CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.box_inuse);
	
		 	ViewHolder holder = (ViewHolder)convertView.getTag();
	        
	        TextView item = holder.getBoxName();
	        item.setText(rowData.getboxName());
	        
	        ImageView icon = holder.getBoxType();
	        
	        // Each of the three handled box types, dvr, display and unknown, gets its own
	        // drawable.
	        if (rowData.getBoxType() == DataBoxInfo.BoxType.dvr){
	        	icon.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.box_dvr));
	        }
	        else if (rowData.getBoxType() == DataBoxInfo.BoxType.display){
	        	icon.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.box_display));
	        }
	        else if (rowData.getBoxType() == DataBoxInfo.BoxType.unknown){
	        	icon.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.box_unknown));
	        }
	        
	        // In-use is stored as an int: only 1 shows the box as checked.
	        checkbox.setChecked((rowData.getInUse() == 1));
	        
		 
	     return convertView;
     }
	 
	 /**
	  * Caches the row's icon and name views lazily: each is found by id on first request and then
	  * reused, so a recycled row searches its view tree at most once per view.
	  */
	 private class ViewHolder{
		 private View mRow;
		 private ImageView BoxIcon = null;
			
		 private TextView BoxName = null;
			
		 public ViewHolder(View row){
			mRow = row;
		 }
	
		 public ImageView getBoxType() {
		    if(BoxIcon == null){
		    	BoxIcon = (ImageView)mRow.findViewById(R.id.box_icon);
		    }
		    return BoxIcon;
		 }
	
		 public TextView getBoxName() {
		    if(BoxName == null){
		    	BoxName = (TextView)mRow.findViewById(R.id.box_name);
		    }
		    return BoxName;
		 }
	 }
}
