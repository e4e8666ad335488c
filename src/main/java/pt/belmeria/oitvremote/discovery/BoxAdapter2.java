/*
 * Another list adapter for the same box rows, built on BaseAdapter over a list held by reference.
 * When nothing can be recycled, getView wraps row_box in a new RelativeLayout. It then looks up
 * the name, icon and checkbox on each call and fills them from the item at that position.
 */
package pt.belmeria.oitvremote.discovery;

import android.content.Context;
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
import pt.belmeria.stbconnection.discovery.DataBoxInfo;

public class BoxAdapter2 extends BaseAdapter{
	

    Context context; 
	/**
	 * The constructor replaces this empty list with the caller's list by reference, so the adapter
	 * sees any later changes the caller makes to it.
	 */
	ArrayList<DataBoxInfo> stbs = new ArrayList<DataBoxInfo>(); 

    public BoxAdapter2(Context context, ArrayList<DataBoxInfo> stbs)
    { 
    	this.context = context; 
        this.stbs = stbs; 
    }


	@Override
	public int getCount() {
		return stbs.size();
	}


	@Override
	public DataBoxInfo getItem(int arg0) {
		return stbs.get(arg0);
	}


	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so listeners must tell rows apart by position, not by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		RelativeLayout listView;
        String inflater = Context.LAYOUT_INFLATER_SERVICE;

        // A new row is a RelativeLayout with row_box attached inside it (attachToRoot is true).
        // That is why a recycled convertView can be cast back to RelativeLayout below.
        if (convertView == null) {
        	listView = new RelativeLayout(context);

            // inflate the row layout into the new container
            LayoutInflater vi = (LayoutInflater)context.getSystemService(inflater);
            vi.inflate(R.layout.row_box, listView, true);

        }else {
                listView = (RelativeLayout) convertView;
        }
        
        TextView item = (TextView)listView.findViewById(R.id.box_name);
        ImageView icon = (ImageView)listView.findViewById(R.id.box_icon);
        CheckBox checkbox = (CheckBox)listView.findViewById(R.id.box_inuse);
        
        
        DataBoxInfo rowData = getItem(position);
        
        
        item.setText(rowData.getboxName());
        
        // Each of the three handled box types picks its own drawable from the context's resources.
        if (rowData.getBoxType() == DataBoxInfo.BoxType.dvr){
        	icon.setImageDrawable(context.getResources().getDrawable(R.drawable.box_dvr));
        }
        else if (rowData.getBoxType() == DataBoxInfo.BoxType.display){
        	icon.setImageDrawable(context.getResources().getDrawable(R.drawable.box_display));
        }
        else if (rowData.getBoxType() == DataBoxInfo.BoxType.unknown){
        	icon.setImageDrawable(context.getResources().getDrawable(R.drawable.box_unknown));
        }
        
        checkbox.setChecked((rowData.getInUse() == 1));
        // A non-clickable, non-focusable checkbox lets touches on the row reach the list's
        // item-click handling instead of toggling the box.
        checkbox.setClickable(false);
        checkbox.setFocusable(false);
 
        return listView;


	}

}
