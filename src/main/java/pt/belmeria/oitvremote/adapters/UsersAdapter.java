/*
 * Fills a list with one row per user, showing the account name and an icon that marks whether the
 * account is the default one. New rows are inflated from a layout and recycled rows are reused.
 * Both the icon and the name are set on every call, so no data from an earlier user stays on a
 * reused row.
 */
package pt.belmeria.oitvremote.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.stbremote.datamodel.User;

/**
 * Based on users list present in the remote, fills the data of the users into a listview
 */
public class UsersAdapter extends BaseAdapter{
	ArrayList<User> users;
	Context context;
	public UsersAdapter(Context context, ArrayList<User> users) {
		this.context = context;
		this.users = users;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public User getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so ids do not tell users apart.
		return 0;
	}

	View.OnClickListener listener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Log.e("oiremote","clicked");
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = users.get(position);
		RelativeLayout listView ;
        // A new row is a RelativeLayout with the item layout inflated into it; a recycled row is
        // cast back to RelativeLayout.
        if (convertView == null) {//check if the item is recycled
            
            listView = new RelativeLayout(context);

            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) context.getSystemService(inflater);
            vi.inflate(R.layout.definitions_item, listView, true);
        } else {
        	listView = (RelativeLayout) convertView;
        }

        ImageView accounticon = (ImageView)listView.findViewById(R.id.iv_img);
        // Both branches set an image, so a row recycled from the default user does not keep the
        // active icon.
        if (user.isdefault)
        	accounticon.setImageResource(R.drawable.ic_conta_activa);
        else
        	accounticon.setImageResource(R.drawable.ic_conta);
        
        TextView tv = (TextView) listView.findViewById(R.id.tv_ajuda);
        tv.setText(user.accountname);

		return listView;
	}

}
