/*
 * Shows the settings screen: the set-top-box user accounts, plus rows for social networks,
 * vibration, the tutorial and about. onCreate registers receivers for the account actions, and
 * onStart asks STBRemoteControl for the user list. When that list arrives as a broadcast,
 * resultreceiver rebuilds the account rows from it. Each successful login, logout, update or add
 * broadcast requests the list again, so the rows are rebuilt from fresh data. Tapping an account
 * logs in or asks to log out, a long press opens a delete/edit menu, and the footer row opens
 * UserAccountDialog to add an account.
 */
package pt.belmeria.oitvremote.presentation;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.social.ManageSocialNetworks;
import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.User;

public class Definitions extends ActivityTemplate {
	/**
	 * When true, resultreceiver logs each received user's default flag to the oiremote tag.
	 */
	static boolean DEBUG = false;

	/**
	 * Last list delivered by the ACTION_RETRIEVE_USERS broadcast, held as received. It is null
	 * until that first broadcast arrives, but the rows that pass it to UserAccountDialog are only
	 * built after it is set.
	 */
	ArrayList<User> users;

	int retrieveuserstaskid;
	/**
	 * Holds the id of the pending login so that cancelling the busy dialog can cancel that exact
	 * task through CancelUserLogin.
	 */
	int logintaskid;
	int updateusertaskid;

	/**
	 * Open dialogs are kept in fields so onStop can dismiss them. Their dismiss listeners set the
	 * fields back to null.
	 */
	UserAccountDialog useraccountdialog;
	AlertDialog alert;

	/**
	 * Localised labels for the long-press menu, loaded in onCreate. The menu handler finds the
	 * chosen action by comparing the picked label against these strings.
	 */
	String CMENUX_DELETE;
	String CMENUX_EDIT;
	String CMENUX_SETDEFAULT;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.definitions);
		
		CMENUX_DELETE = getString(R.string.definitions_cmenudelete);
		CMENUX_EDIT = getString(R.string.definitions_cmenuedit);
		CMENUX_SETDEFAULT = getString(R.string.definitions_cmenudefault);

		// Both receivers listen for the same five actions. Each one then branches on the action
		// name it receives.
		ArrayList<String> actions = new ArrayList<String>();
		actions.add(STBRemoteControl.ACTION_RETRIEVE_USERS);
		actions.add(STBRemoteControl.ACTION_USER_LOGIN);
		actions.add(STBRemoteControl.ACTION_USER_LOGOUT);
		actions.add(STBRemoteControl.ACTION_USER_UPDATE);
		actions.add(STBRemoteControl.ACTION_ADD_USER);
		SetReceivers(actions, resultreceiver, errorreceiver);

		View v = findViewById(R.id.about_us);
		v.setOnClickListener(aboutuslistener);

		v = findViewById(R.id.rel_2);
		v.setOnClickListener(tutoriallistener);

		// No account rows are built here. They only appear once the user list broadcast arrives
		// after onStart's request.
		setupSocial();
		setupOther();
	}
	

	/**
	 * Clears the container, then adds one inflated row per user and finally the footer row for
	 * adding an account. Removing all views first stops repeated retrievals from stacking
	 * duplicate rows; an empty list leaves only the footer.
	 */
	void setupAccounts(ArrayList<User> accounts) {
		String serviceName = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(serviceName);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout container = (LinearLayout)findViewById(R.id.accounts_lv);
		container.removeAllViews();

		for(final User account : accounts) {
			RelativeLayout row = new RelativeLayout(this);
			inflater.inflate(R.layout.definitions_item, row, true);
			row.setLayoutParams(params);
			
			LinearLayout masterView = (LinearLayout)row.findViewById(R.id.definitions_item_master);
					
			ImageView accounticon = (ImageView)row.findViewById(R.id.iv_img);
			// The default account gets the active icon, and it is also the account whose tap leads
			// to the logout prompt.
			if (account.isdefault)
				accounticon.setImageResource(R.drawable.ic_conta_activa);
			else
				accounticon.setImageResource(R.drawable.ic_conta);

			TextView tv = (TextView)row.findViewById(R.id.tv_ajuda);
			tv.setText(account.accountname );

			// Tapping the default account asks to log out; any other account logs in
			View.OnClickListener managesocialnetworkslistener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (account.isdefault)	{
						DialogInterface.OnClickListener YesClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								STBRemoteControl.UserLogout(context);
							}
						};
						
						ShowAlertDialogYesNo(
								R.string.definitions_logoutconfirmtitle, 
								R.string.definitions_logoutconfirmtext, 
								R.string.definitions_logoutconfirmyes, 
								YesClickListener,
								R.string.definitions_logoutconfirmno,
								null);
					}
					else {
						// A login only starts when the network is on. Its task id is stored before
						// the busy dialog appears, so the cancel listener always has the id it
						// needs.
						if( STBRemoteCurrentConfiguration.isNetworkOn(context)) {						
							logintaskid = STBRemoteControl.UserLogin(context, account.username, account.password);

							DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									STBRemoteControl.CancelUserLogin(context, logintaskid);
								}
							};
							
							// resultreceiver hides this dialog once the user list requested after
							// a successful login arrives.
							ShowBusyDialog(
									R.string.definitions_authenticatingtitle,
									R.string.definitions_authenticatingtext, 
									cancellistener);
						}
						else {
							TemplateUtil.NoNetworkAlert(Definitions.this, null);
						}
					}
				}
			};
			masterView.setOnClickListener(managesocialnetworkslistener);

			View.OnLongClickListener longclicklistener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press, so the click listener does not fire
					// as well.
					showContextMenu(account);
					return true;
				}
			};
			masterView.setOnLongClickListener(longclicklistener);

			container.addView(row);
		}



		// The footer is added after the loop, so it always sits below every account row.
		RelativeLayout row = new RelativeLayout(this);
		inflater.inflate(R.layout.definitions_item_footer, row, true);
		row.setLayoutParams(params);


		LinearLayout footerView = (LinearLayout)row.findViewById(R.id.rel_1);

		View.OnClickListener managesocialnetworkslistener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Passes null where the edit menu passes the chosen user. Both paths hand over the
				// cached users list.
				useraccountdialog = new UserAccountDialog(context, reference, users, null);
				DialogInterface.OnDismissListener dismisslistener = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						useraccountdialog = null;
					}
				};
				useraccountdialog.setOnDismissListener(dismisslistener);
				useraccountdialog.show();
			}
		};
		footerView.setOnClickListener(managesocialnetworkslistener);

		container.addView(row);
	}


	
	/**
	 * Adds the vibration row. The stored setting decides the checkbox state, and a tap anywhere on
	 * the row flips that setting.
	 */
	void setupOther() {
		String serviceName = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(serviceName);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout container = (LinearLayout)findViewById(R.id.otheroptions_lv);
		
		RelativeLayout row = new RelativeLayout(context);
		inflater.inflate(R.layout.definitions_social_item_vibration, row, true);
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(params2);
		
		LinearLayout vibrationView = (LinearLayout)row.findViewById(R.id.definitions_vibration);	

		final CheckBox checkBox = (CheckBox) vibrationView.findViewById(R.id.definitions_vibration_checkbox);

		View.OnClickListener vibratelistener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle reads the saved preference rather than the checkbox, so the stored
				// value leads and the checkbox is then set to match it. For example, a stored true
				// becomes false, is saved, and the box is unticked.
				boolean enabled = STBConnectionCurrentConfiguration.isVibrationEnabled(context);
				enabled = !enabled;
				STBConnectionCurrentConfiguration.setVibrationEnabled(context, enabled);
				checkBox.setChecked(enabled);
			}
		};

		vibrationView.setOnClickListener(vibratelistener);
		
		final boolean enabled = STBConnectionCurrentConfiguration.isVibrationEnabled(context);
		checkBox.setChecked(enabled);
		
		container.addView(row);
	}
	
	
	/**
	 * Adds the single row that opens the ManageSocialNetworks screen.
	 */
	void setupSocial() {
		String serviceName = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(serviceName);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout container = (LinearLayout)findViewById(R.id.socialnetworks_lv);
		
		RelativeLayout row = new RelativeLayout(context);
		inflater.inflate(R.layout.definitions_social_item_manage, row, true);
		LinearLayout socialsView = (LinearLayout)row.findViewById(R.id.definitions_socials);
		
		row.setLayoutParams(params);
		View.OnClickListener managesocialnetworkslistener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Definitions.this, ManageSocialNetworks.class);
				startActivity(intent);
			}
		};
		socialsView.setOnClickListener(managesocialnetworkslistener);
		container.addView(row);
	}


	/**
	 * The list is requested on every start, so coming back from another screen rebuilds the
	 * account rows with current data.
	 */
	public void onStart() {
		super.onStart();
		
		retrieveuserstaskid = STBRemoteControl.RetrieveUsers(context);
	}
	
	/**
	 * Dismisses any dialog still open so it does not outlive the visible activity. Each dismiss
	 * listener then clears its own field.
	 */
	public void onStop() {
		super.onStop();
		if (this.useraccountdialog != null)
			this.useraccountdialog.dismiss();
		if (this.alert != null)
			this.alert.dismiss();
	}

	
	
	/**
	 * Builds the long-press menu for one account, with Delete and Edit entries. The labels are
	 * copied into an array because setItems takes an array, and the clicked index is read back
	 * from that same array to get the label.
	 */
	void showContextMenu(final User user) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(user.accountname);
		
		ArrayList<String> items = new ArrayList<String>();
		items.add(CMENUX_DELETE);
		items.add(CMENUX_EDIT);

		final String[] types = new String[items.size()];
		for (int i=0; i < items.size(); i++)
			types[i] = items.get(i);
		
		builder.setItems(types, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {
				String selected = types[index];

				if (selected.equals(CMENUX_DELETE))	{
					DialogInterface.OnClickListener YesClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming calls UpdateUser with null as the last argument. Its
							// ACTION_USER_UPDATE result makes resultreceiver request a fresh list.
							updateusertaskid = STBRemoteControl.UpdateUser(context, user, null);
						}
					};
					
					ShowAlertDialogYesNo(
							R.string.definitions_removeconfirmtitle, 
							R.string.definitions_removeconfirmtext, 
							R.string.definitions_removeconfirmyes, 
							YesClickListener,
							R.string.definitions_removeconfirmno,
							null);
				}
				else if (selected.equals(CMENUX_EDIT)) {
					useraccountdialog = new UserAccountDialog(context, Definitions.this, users, user);
					DialogInterface.OnDismissListener dismisslistener = new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							useraccountdialog = null;
						}
					};
					useraccountdialog.setOnDismissListener(dismisslistener);
					useraccountdialog.show();
				}
			}
		});
		
		// Stored in the field so onStop can dismiss the menu. The listener below clears the field
		// once the menu closes.
		alert = builder.create();

		DialogInterface.OnDismissListener dismisslistener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				alert = null;
			}
		};
		alert.setOnDismissListener(dismisslistener);
		alert.show();
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		
		// Item id 1 runs the log export. Any other id goes to the superclass, and its result
		// becomes the return value.
		if(item.getItemId() == 1)
			readLog();
		else
			processed = super.onOptionsItemSelected(item);

		return processed;
	}

	
	/**
	 * Dumps logcat into two timestamped text files on external storage: one for the oiremote tag,
	 * one for System.err. It then starts a send intent with both files attached. Any exception,
	 * from exec, storage or a missing handler for the intent, is printed and shown as a generic
	 * toast.
	 */
	void readLog() {
		try {
			File externalDir = Environment.getExternalStorageDirectory();
			String path = externalDir.getAbsolutePath();
			// Adds a separator only when the path lacks one, so "/sdcard" becomes
			// "/sdcard/<millis>_log.txt".
			if (!path.endsWith("/") && !path.endsWith("\\")) {
				path += "/";
			}
			path += Calendar.getInstance().getTimeInMillis() + "_log.txt";
			// -d dumps the current buffer and exits, and -f writes it to the file. The filter
			// keeps oiremote at Info and above, while *:S silences every other tag.
			String cmd = "logcat -d -f "+path+" oiremote:I *:S ";
			Process proc = Runtime.getRuntime().exec(cmd);
			// Waiting for the process makes sure the file is complete before it is attached.
			proc.waitFor();
			proc.destroy();
			
			String patherr = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (!patherr.endsWith("/") && !patherr.endsWith("\\")) {
				patherr += "/";
			}
			// getTimeInMillis is read again here, so the two file names may carry different
			// timestamps.
			patherr += Calendar.getInstance().getTimeInMillis() + "_err.txt";
			cmd = "logcat -d -f "+patherr+" System.err:I *:S ";
			proc = Runtime.getRuntime().exec(cmd);
			proc.waitFor();
			proc.destroy();
			
			Intent sendIntent = new Intent();
			// SEND_MULTIPLE is the action that takes a list of URIs in EXTRA_STREAM, which is
			// needed to attach both files.
			sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Por favor indique uma descri\u00E7\u00E3o.");
			String[] emails = {"support@example.com"};
			sendIntent.putExtra(
					android.content.Intent.EXTRA_EMAIL,
					emails);
			ArrayList<Uri> uris = new ArrayList<Uri>();
			uris.add(Uri.parse("file://" + path));
			uris.add(Uri.parse("file://" + patherr));
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Problema no OIRemote");
			sendIntent.setType("text/plain");
			// If no app can handle this intent, startActivity throws, and the catch below reports
			// it with the toast.
			startActivity(sendIntent);

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "Ocorreu um erro.", Toast.LENGTH_LONG).show();
		}

	}

	

	
	/**
	 * Handles success broadcasts, matching action names without regard to case. A user list
	 * rebuilds the rows and hides the busy dialog. Login, update, add and logout results each
	 * request a new list, and that list's arrival finishes the refresh.
	 */
	BroadcastReceiver resultreceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(action.equalsIgnoreCase(STBRemoteControl.ACTION_RETRIEVE_USERS)) {
				// Replaces the cached list with the extra stored under the action name itself.
				users = intent.getParcelableArrayListExtra(STBRemoteControl.ACTION_RETRIEVE_USERS);

				if (DEBUG) {
					for (User u : users) {
						Log.e("oiremote", "isdefault=" + u.isdefault);
					}
				}

				setupAccounts(users);
				HideBusyDialog();
			}
			else if(action.equalsIgnoreCase(STBRemoteControl.ACTION_USER_LOGIN)) {
				retrieveuserstaskid = STBRemoteControl.RetrieveUsers(Definitions.this.context);	
				// A login success also shows a short confirmation toast while the refreshed list
				// loads.
				ShowToast(R.string.definitions_successful_auth, 1000);
			}
			else if(action.equalsIgnoreCase(STBRemoteControl.ACTION_USER_UPDATE)) {
				retrieveuserstaskid = STBRemoteControl.RetrieveUsers(Definitions.this.context);
			}
			else if (action.equalsIgnoreCase(STBRemoteControl.ACTION_ADD_USER))
				retrieveuserstaskid = STBRemoteControl.RetrieveUsers(Definitions.this.context);
			else if (action.equalsIgnoreCase(STBRemoteControl.ACTION_USER_LOGOUT))
				retrieveuserstaskid = STBRemoteControl.RetrieveUsers(Definitions.this.context);
		}
	};

	/**
	 * Login failures get a specific message, and add and update failures show nothing here.
	 * Retrieve and logout failures get the generic error. This handler uses exact action matching
	 * and the receiver's own context parameter.
	 */
	BroadcastReceiver errorreceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(STBRemoteControl.ACTION_USER_LOGIN))
				TemplateUtil.ShowAutomaticError(context, reference, R.string.definitions_unsuccessful_auth, null);
			else if (!action.equals(STBRemoteControl.ACTION_ADD_USER) && !action.equals(STBRemoteControl.ACTION_USER_UPDATE))
				TemplateUtil.ShowAutomaticError(context, reference, null);
		}
	};
	
	

	AdapterView.OnItemClickListener socialitemlistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(Definitions.this, ManageSocialNetworks.class);
			startActivity(intent);
		}
	};
	
	
	
	/**
	 * Opens the Tutorial screen from the rel_2 row.
	 */
	View.OnClickListener tutoriallistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Definitions.this, Tutorial.class);
			startActivity(intent);
		}		
	};

	/**
	 * Opens the About screen from the about_us row.
	 */
	View.OnClickListener aboutuslistener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(Definitions.this, About.class);
			startActivity(intent);
		}
	};
	
	
}
