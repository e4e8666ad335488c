/*
 * A list dialog that shows the discovered set-top boxes and reports the one the user taps through
 * an optional STBChosen callback, then closes itself. The constructor sets the layout, so init
 * must be called after it and before show(): init looks up the list view that the item click
 * listener later reads.
 */
package pt.belmeria.oitvremote.playto;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.discovery.BoxAdapter;
import pt.belmeria.oitvremote.templates.DialogTemplate;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;

public class DialogChooseSTB extends DialogTemplate
{
	ListView lv;
	STBChosen listener;

	AdapterView.OnItemClickListener itemlistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The item comes from the BoxAdapter built in init, so lv must already be set when a
			// click arrives.
			DataBoxInfo dbi = (DataBoxInfo) lv.getAdapter().getItem(position);
			// With no listener set, the tap just closes the dialog without reporting a box.
			if (listener != null)
				listener.onSTBChosen(dbi);
			dismiss();
		}
	};
	
	public DialogChooseSTB(Context context)
	{
		super(context);

		setTitle(R.string.dialogchoosestb_title);
		setContentView(R.layout.dialogchoosestb);
	}
	
	public void init(ArrayList<DataBoxInfo> stbs)
	{
		// findViewById only finds the list because the constructor already called setContentView.
		lv = (ListView) findViewById(R.id.choosestblv);
		lv.setCacheColorHint(0);
		BoxAdapter boxadapter = new BoxAdapter(context, stbs);	
		lv.setAdapter(boxadapter);
		lv.setOnItemClickListener(itemlistener);		
	}

	public void setOnSTBChosenListener(STBChosen listener)
	{
		this.listener = listener;
	}

	public interface STBChosen
	{
		public void onSTBChosen(DataBoxInfo stb);
	}
}
