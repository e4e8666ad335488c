package pt.belmeria.oitvremote.presentation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.templates.DialogTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.User;
import pt.belmeria.stbremote.rms.RMSWebservice;

/**
 * Adds an account (user null) or edits the given one. The credentials are checked by the service
 * through the AddUser or UpdateUser task, which also stores the account; the dialog closes on
 * success and stays open on failure. An empty field, a username already stored or an account name
 * used by another stored user is refused before anything is sent. users is the stored list, may
 * be null.
 */
public class UserAccountDialog extends DialogTemplate {

	Activity activityreference;
	ArrayList<User> users;
	User user;

	EditText usernameet;
	EditText passwordet;
	EditText accountnameet;

	/**
	 * Action of the request being waited for, null when none. A reply counts when it has this
	 * action and the request's task id.
	 */
	String pendingaction;
	int taskid;

	public UserAccountDialog(Context context, Activity activity, ArrayList<User> users, User user) {
		super(context);
		this.activityreference = activity;
		this.users = users != null ? users : new ArrayList<User>();
		this.user = user;

		setContentView(R.layout.newuseraccountdialog);
		setTitle(user == null ? R.string.useraccountdialog_title_add : R.string.useraccountdialog_title_edit);

		usernameet = (EditText) findViewById(R.id.dialogregister_useret);
		passwordet = (EditText) findViewById(R.id.dialogregister_pwket);
		accountnameet = (EditText) findViewById(R.id.dialogregister_account);

		Button button = (Button) findViewById(R.id.dialogregister_button);
		button.setText(user == null ? R.string.useraccountdialog_add : R.string.useraccountdialog_update);
		button.setOnClickListener(buttonlistener);

		if (user != null) {
			usernameet.setText(user.username);
			passwordet.setText(user.password);
			accountnameet.setText(user.accountname);
		}

		ArrayList<String> actions = new ArrayList<String>();
		actions.add(STBRemoteControl.ACTION_ADD_USER);
		actions.add(STBRemoteControl.ACTION_USER_UPDATE);
		SetReceivers(actions, resultreceiver, errorreceiver);
	}

	View.OnClickListener buttonlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String username = usernameet.getText().toString().trim();
			String password = passwordet.getText().toString();
			String accountname = accountnameet.getText().toString().trim();

			if (username.length() == 0 || password.length() == 0 || accountname.length() == 0) {
				ShowAlertDialogOK(R.string.useraccountdialog_insertdatatitle, R.string.useraccountdialog_insertdatatext, null);
				return;
			}

			// The edited user itself does not count as a clash. Usernames are compared without
			// case, as the database looks them up with LIKE.
			for (User u : users) {
				if (user != null && u.username.equalsIgnoreCase(user.username))
					continue;
				if (u.username.equalsIgnoreCase(username)) {
					ShowAlertDialogOK(R.string.useraccountdialog_useralreadyexiststitle, R.string.useraccountdialog_useralreadyexiststext, null);
					return;
				}
				if (u.accountname != null && u.accountname.equalsIgnoreCase(accountname)) {
					ShowAlertDialogOK(R.string.useraccountdialog_namealreadyexiststitle, R.string.useraccountdialog_namealreadyexiststext, null);
					return;
				}
			}

			if (!STBRemoteCurrentConfiguration.isNetworkOn(context)) {
				TemplateUtil.NoNetworkAlert(activityreference, null);
				return;
			}

			HideKeyboard(accountnameet);

			if (user == null) {
				User newuser = new User();
				newuser.username = username;
				newuser.password = password;
				newuser.accountname = accountname;
				newuser.isdefault = false;
				pendingaction = STBRemoteControl.ACTION_ADD_USER;
				taskid = STBRemoteControl.AddUser(context, newuser);
				ShowBusyDialog(R.string.useraccountdialog_addingaccounttitle, R.string.useraccountdialog_addingaccounttext, cancellistener);
			} else {
				// The default flag and account id of the edited user are kept.
				User newuser = user.clone();
				newuser.username = username;
				newuser.password = password;
				newuser.accountname = accountname;
				pendingaction = STBRemoteControl.ACTION_USER_UPDATE;
				taskid = STBRemoteControl.UpdateUser(context, user, newuser);
				ShowBusyDialog(R.string.useraccountdialog_updatingaccounttitle, R.string.useraccountdialog_updatingaccounttext, cancellistener);
			}
		}
	};

	DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (STBRemoteControl.ACTION_ADD_USER.equals(pendingaction))
				STBRemoteControl.CancelAddUser(context, taskid);
			else if (STBRemoteControl.ACTION_USER_UPDATE.equals(pendingaction))
				STBRemoteControl.CancelUpdateUser(context, taskid);
			pendingaction = null;
		}
	};

	/**
	 * True, once, for the reply to this dialog's own pending request (its action and task id).
	 */
	boolean takereply(Intent intent) {
		if (pendingaction == null || !pendingaction.equals(intent.getAction()) || intent.getIntExtra(STBRemoteControl.EXTRA_TASKID, 0) != taskid)
			return false;
		pendingaction = null;
		return true;
	}

	BroadcastReceiver resultreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!takereply(intent))
				return;

			HideBusyDialog();
			dismiss();
			// The list on the screen below refreshes itself on the same broadcast.
			if (action.equals(STBRemoteControl.ACTION_ADD_USER))
				ShowToast(R.string.useraccountdialog_successfulaccount, 3000);
			else
				ShowToast(R.string.useraccountdialog_successfulaccountupdate, 3000);
		}
	};

	/**
	 * A login refusal (ErrorReason.login) means wrong credentials; any other error means the
	 * service could not be reached.
	 */
	BroadcastReceiver errorreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!takereply(intent))
				return;

			HideBusyDialog();
			String error = intent.getStringExtra(action);
			if (RMSWebservice.ErrorReason.login.toString().equals(error))
				TemplateUtil.ShowError(UserAccountDialog.this, context.getString(R.string.useraccountdialog_invalidaccount), null);
			else
				TemplateUtil.ShowError(UserAccountDialog.this, context.getString(R.string.useraccountdialog_noservice), null);
		}
	};
}
