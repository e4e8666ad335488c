/*
 * Shows a CloudMessage's title and description in a dialog, along with an optional tappable link.
 * When the message carries a URI, the link text turns blue and a tap opens a view intent, but only
 * if some activity can handle it. Pressing OK and cancelling the dialog both clear the stored
 * cloud message through STBRemoteCurrentConfiguration, so the message is treated as handled either
 * way.
 */
package pt.belmeria.oitvremote.presentation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.templates.DialogTemplate;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.CloudMessage;

public class CloudMessageDialog extends DialogTemplate {

	public CloudMessageDialog(Context context, final CloudMessage msg) {
		super(context);

		setContentView(R.layout.cloudmessage_dialog);

		setTitle(R.string.cloudmessagedialog_title);

		TextView titleView = (TextView) findViewById(R.id.cloudmessagedialog_title);
		titleView.setText(msg.title);

		if (msg.uri != null) {
			TextView uriView = (TextView) findViewById(R.id.cloudmessagedialog_uri);
			uriView.setText(msg.uri);
			// Opaque blue in ARGB, which marks the URI text as the clickable link.
			uriView.setTextColor(0xFF0000FF);

			uriView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(msg.uri));
					// The resolvers are checked first because starting an intent that no activity
					// can handle would throw. When no handler exists, the tap does nothing.
					List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(intent, 0);
					if (pkgAppsList.size() > 0)
						context.startActivity(intent);
				}
			});
		}

		TextView textView = (TextView) findViewById(R.id.cloudmessagedialog_text);
		textView.setText(msg.description);

		Button okButton = (Button) findViewById(R.id.cloudmessagedialog_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				STBRemoteCurrentConfiguration.clearCloudMessage(context);
				dismiss();
			}
		});
	}

	
	/**
	 * Back-key or outside-touch cancellation comes through here, so the message is cleared even
	 * when OK was never pressed.
	 */
	@Override
	public void cancel() {
		STBRemoteCurrentConfiguration.clearCloudMessage(context);
		super.cancel();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
}
