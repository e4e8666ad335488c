/*
 * Shows the about screen: when the package info can be read, the title reads the app name, then "
 * v", then the version name (version name "2.1" gives "<app name> v2.1"). Otherwise the title and
 * the version-title views are both hidden.
 */
package pt.belmeria.oitvremote.presentation;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class About extends ActivityTemplate {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setContentView(R.layout.sobre);

		// This can be null, and the else branch handles that case by hiding both title views.
		PackageInfo currentversion = STBRemoteCurrentConfiguration.getApplicationPackage(context);
		TextView titleView = (TextView) findViewById(R.id.title_mv);
		if (currentversion != null) {
			titleView.setText(new StringBuilder()
					.append(this.getString(R.string.app_name))
					.append(" v")
					.append(currentversion.versionName).toString());
		} else {
			titleView.setVisibility(View.GONE);

			TextView titleVersionView = (TextView) findViewById(R.id.titleversao);
			titleVersionView.setVisibility(View.GONE);
		}

	}
}
