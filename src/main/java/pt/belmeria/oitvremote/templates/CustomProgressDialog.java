package pt.belmeria.oitvremote.templates;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The percent dialog of GenericTemplate: a horizontal ProgressDialog that discovery and channel
 * population fill through SetBusyDialogProgress.
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}
}
