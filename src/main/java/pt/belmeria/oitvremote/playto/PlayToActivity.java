/*
 * Drives sending shared media to a set-top box as a small state machine: wifi and legal-acceptance
 * checks, then either direct sharing when a box is already connected, or discovery followed by an
 * automatic connect, a user choice or a direct send. Progress and results come back as broadcasts
 * to resultreceiver and errorreceiver, which move the state field and call ShowDialog to show the
 * matching dialog. The task ids, state, box list and the allowconnect and alreadysent flags are
 * saved in onSaveInstanceState and restored in onCreate. This lets a recreated activity re-show
 * its current dialog instead of restarting discovery or sharing twice.
 */
package pt.belmeria.oitvremote.playto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.presentation.DialogLegal;
import pt.belmeria.oitvremote.presentation.Remote5;
import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;
import pt.belmeria.stbconnection.stbinterface.STBConnectionManager;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.playto.ShareExternalMediaToSTB;

/**
 * Activity dedicated to support the PlayTo functionality
 * Sequence: do discovery, select (or not) the box to send to, do the setup and
 * share the content.
 */
public class PlayToActivity extends ActivityTemplate
{
	/**
	 * Only gates the log calls in the legal dialog listeners.
	 */
	boolean DEBUG = false;

	/**
	 * State machine
	 */
	State state = null;
	/**
	 * Each value selects one dialog in ShowDialog; null means init has not yet started anything.
	 */
	enum State
	{
		discovering, sending, error, notsupported, notfound, choosing, connecting, notvalid, notallowed, wifi
	}

	DialogLegal legaldialog;
	DialogChooseSTB stbchooser;

	// task ids (used to differentiate our initiated tasks)
	int discoveryid;
	/**
	 * Sent to CancelShareExternalContent when a sending or connecting busy dialog is cancelled.
	 */
	int shareid;
	/**
	 * Compared with the task id of ACTION_CONNECT_STB broadcasts to tell a connect started here
	 * from one started elsewhere.
	 */
	int connectstbid;

	/**
	 * Last discovery result, kept so the choosing state can rebuild the chooser after recreation.
	 */
	ArrayList<DataBoxInfo> stblist;
	Intent shareintent;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// we want to listen to discovery, sharing and connection actions
		ArrayList<String> actions = new ArrayList<String>();
		actions.add(STBRemoteControl.ACTION_STB_DISCOVERY);
		actions.add(STBRemoteControl.ACTION_SHARE_EXTERNAL_CONTENT);
		actions.add(STBRemoteControl.ACTION_CONNECT_STB);
		// Both receivers are handed the same three actions, so errors from discovery, sharing and
		// connecting all end in errorreceiver.
		SetReceivers(actions, resultreceiver, errorreceiver);

		// intent carrying the content to share
		shareintent = getIntent();

		// check what state we saved
		if (icicle != null)
		{
			// Restoring state keeps init from starting discovery or sharing again after a
			// configuration change.
			if (icicle.containsKey("state"))
				state = (State) icicle.getSerializable("state");
			if (icicle.containsKey("shareid"))
				shareid = icicle.getInt("shareid");
			if (icicle.containsKey("discoveryid"))
				discoveryid = icicle.getInt("discoveryid");
			if (icicle.containsKey("connectstbid"))
				connectstbid = icicle.getInt("connectstbid");
			if (icicle.containsKey("allowconnect"))
				allowconnect = icicle.getBoolean("allowconnect");
			if (icicle.containsKey("alreadysent"))
				alreadysent = (Boolean) icicle.getSerializable("alreadysent");
			if (icicle.containsKey("stblist"))
				stblist = icicle.<DataBoxInfo> getParcelableArrayList("stblist");
		}
	}

	@Override
	protected boolean overrideFeatures()
	{
		return true;
	}

	/**
	 * Initialization: if STBs are already connected, just send it.
	 * Otherwise, start the discovery
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (!STBRemoteCurrentConfiguration.AcceptedLegal(context))
		{
			showlegal();
		}
		else
		{
			init();
		}
	}
	
	void init()
	{
		// Without wifi nothing else is tried; the wifi dialog's button finishes the activity.
		if (!STBRemoteCurrentConfiguration.isWifiOn(context))
		{
			state = State.wifi;
			ShowDialog(state);
			return;
		}
		
		// if null, then shareintent was lost somehow
		if (shareintent != null)
		{
			// if there's no state, it's the first time this has initialized
			if (state == null)
			{
				// are we connected?
				STBConnectionManager.STBConnectionState stbstate = STBConnectionCurrentConfiguration.getSTBState();
				// An already connected box skips discovery entirely and shares at once.
				if (stbstate == STBConnectionManager.STBConnectionState.connected)
				{
					// start sending
					state = State.sending;
					sharecontent();
					return;
				}
			}
			// start discovery
			if (state == null)
			{
				// If a discovery is already running, its broadcasts are still received here
				// because resultreceiver filters by action, not by task id; -1 marks that this
				// activity did not start it.
				if (STBRemoteControl.isActionInProgress(STBRemoteControl.ACTION_STB_DISCOVERY))
					discoveryid = -1;
				else
					discoveryid = STBRemoteControl.STBDiscovery(context, false);
				state = State.discovering;
			}
			// show appropriate dialog
			ShowDialog(state);
		}
		else
		{
			DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			};
			TemplateUtil.ShowAutomaticError(context, reference, clicklistener);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("state", state);
		outState.putInt("shareid", shareid);
		outState.putInt("discoveryid", discoveryid);
		outState.putInt("connectstbid", connectstbid);
		outState.putBoolean("allowconnect", allowconnect);
		outState.putSerializable("alreadysent", alreadysent);
		outState.putParcelableArrayList("stblist", stblist);
	}

	void sharecontent()
	{
		// Guards against a second share, since both a connect broadcast and the discovery result
		// can lead here, and the flag survives recreation.
		if (!alreadysent)
		{
			alreadysent = true;
			shareid = STBRemoteControl.ShareExternalContent(context, shareintent);
			state = State.sending;
			ShowDialog(state);
		}
	}

	/**
	 * State-->Dialog
	 * 
	 * @param state
	 */
	void ShowDialog(State state)
	{
		if (state == State.discovering)
		{
			ShowBusyDialogWithPercent(R.string.playtoactivity_discoveringtitle, R.string.playtoactivity_discoveringtext,
					stbdiscoverycancellistener);
		}
		else if (state == State.sending)
		{
			ShowBusyDialogCreateOrUpdate(R.string.playtoactivity_sendingtitle, R.string.playtoactivity_sendingtext,
					sharecancellistener);
		}
		else if (state == State.error)
		{
			TemplateUtil.ShowAutomaticError(context, reference, clicklistener);
		}
		else if (state == State.notsupported)
		{
			ShowAlertDialogOK(R.string.playtoactivity_notsupportedtitle, R.string.playtoactivity_notsupportedtext,
					clicklistener);
		}
		else if (state == State.notvalid)
		{
			ShowAlertDialogOK(R.string.playtoactivity_notvalidtitle, R.string.playtoactivity_notvalidtext, clicklistener);
		}
		else if (state == State.notfound)
		{
			ShowAlertDialogOK(R.string.playtoactivity_notfoundtitle, R.string.playtoactivity_notfoundtext, clicklistener);
		}
		else if (state == State.choosing)
		{
			// Builds a fresh chooser from the saved stblist each time, so it needs stblist to be
			// set.
			choosebox(stblist);
		}
		else if (state == State.connecting)
		{
			// Connecting reuses the share cancel listener, so cancelling it cancels by shareid and
			// finishes.
			ShowBusyDialogCreateOrUpdate(R.string.playtoactivity_connectingtitle, R.string.playtoactivity_connectingtext,
					sharecancellistener);
		}
		else if (state == State.notallowed)
		{
			ShowAlertDialogOK(R.string.playtoactivity_notallowedtitle, R.string.playtoactivity_notallowedtext, clicklistener);
		}
		else if (state == State.wifi)
		{
			ShowAlertDialogOK(R.string.playtoactivity_notwifititle, R.string.playtoactivity_notwifitext, clicklistener);
		}
	}

	/**
	 * Listener of actions of interest
	 */
	BroadcastReceiver resultreceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(STBRemoteControl.ACTION_CONNECT_STB))
			{
				// Did user actively connect?
				if (connectstbid == intent.getIntExtra(STBRemoteControl.EXTRA_TASKID, 0) || allowconnect)
				{
					allowconnect = false;
			
					if (stbchooser != null)
					{
						// Closes an open chooser so it cannot start a second connect after this
						// one succeeded.
						stbchooser.dismiss();
						stbchooser = null;
					}
					state = State.sending;
					sharecontent();
				}
			}
			else if (action.equals(STBRemoteControl.ACTION_STB_DISCOVERY))
			{
				if (intent.hasExtra(STBRemoteControl.EXTRA_PROGRESS))
				{
					// update progress
					int progress = intent.getIntExtra(STBRemoteControl.EXTRA_PROGRESS, -1);
					// A progress extra without an int value reads as -1 and is ignored.
					if (progress > -1)
						SetBusyDialogProgress(progress);
				}
				else if (intent.hasExtra(action))
				{
					// got results
					stblist = intent.getParcelableArrayListExtra(STBRemoteControl.ACTION_STB_DISCOVERY);

					HideBusyDialog();

					if (stblist.size() > 0)
					{
						// With exactly one box the content is shared straight away, without a
						// connect step.
						if (stblist.size() == 1)
						{
							// In case there's only one box, just send it
							state = State.sending;
							sharecontent();
						}
						else
						{
							allowconnect = true;
							// check if any is on
							boolean show = true;
							if (!STBRemoteControl.isActionInProgress(STBRemoteControl.ACTION_CONNECT_STB))
							{
								for (DataBoxInfo dbi : stblist)
								{
									// A box reporting getInUse() of 1 is connected automatically;
									// for three boxes where only the second reports 1, that box is
									// connected and the chooser never appears.
									if (dbi.getInUse() == 1)
									{
										// connect box instead
										show = false;
										state = State.connecting;
										connectstbid = STBRemoteControl.ConnectSTB(context, dbi);
										ShowDialog(state);
										break;
									}
								}
							}
							else
							{
								// A connect already running elsewhere is awaited; allowconnect
								// lets its broadcast through.
								show = false;
								state = State.connecting;
								ShowDialog(state);
							}
							if (show)
							{
								state = State.choosing;
								choosebox(stblist);
							}
						}
					}
					else
					{
						state = State.notfound;
						ShowDialog(state);
					}
				}
			}
			else if (action.equals(STBRemoteControl.ACTION_SHARE_EXTERNAL_CONTENT))
			{
				// get sharing result
				HideBusyDialog();
				// The share result is an OperationResult stored under the action name.
				ShareExternalMediaToSTB.OperationResult shared = (ShareExternalMediaToSTB.OperationResult) intent.getSerializableExtra(action);
				if (shared == ShareExternalMediaToSTB.OperationResult.success)
				{
					// close activity
					ShowToast(R.string.playto_sent, 11);
					finish();
					// On success the main remote screen is brought to the front with CLEAR_TOP and
					// NEW_TASK, and this activity finishes.
					Intent in = new Intent(PlayToActivity.this, Remote5.class);
					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(in);
					finish();
				}
				else
				{
					if (shared == ShareExternalMediaToSTB.OperationResult.notvalid)
					{
						// not playable content
						state = State.notvalid;
						ShowDialog(state);
					}
					else if (shared == ShareExternalMediaToSTB.OperationResult.notsupported)
					{
						// STB doesn't support it
						state = State.notsupported;
						ShowDialog(state);
					}
					else if (shared == ShareExternalMediaToSTB.OperationResult.notallowed)
					{
						// user not allowed to that option
						state = State.notallowed;
						ShowDialog(state);
					}
				}
			}
		}
	};
	boolean allowconnect = false;

	/**
	 * Listener of errors
	 */
	BroadcastReceiver errorreceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent)
		{
			// Any error broadcast for the three actions replaces the current state, so the error
			// dialog's button ends the activity.
			state = State.error;

			String action = intent.getAction();

			if (STBRemoteControl.ACTION_CONNECT_STB.equals(action))
			{

			}
			HideBusyDialog();
			ShowDialog(state);
		}
	};

	/**
	 * cancel listeners (to cancel actions in progress)
	 */
	DialogInterface.OnCancelListener stbdiscoverycancellistener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// When discovery was already running at init, discoveryid is -1 here.
			STBRemoteControl.CancelSTBDiscovery(context, discoveryid);
			finish();
		}
	};
	boolean alreadysent = false;
	DialogInterface.OnCancelListener sharecancellistener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog)
		{
			STBRemoteControl.CancelShareExternalContent(context, shareid);
			finish();
		}
	};
	/**
	 * Shared by all the alert dialogs: closing any of them ends the activity.
	 */
	DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			finish();
		}
	};

	/**
	 * If we have multiple boxes, we ask the user which one he wants to PlayTo
	 * 
	 * @param stblist
	 */
	private void choosebox(ArrayList<DataBoxInfo> stblist)
	{
		// A new chooser replaces any earlier reference; the result receiver dismisses it if a
		// connect finishes first.
		stbchooser = new DialogChooseSTB(this);
		stbchooser.init(stblist);
		DialogChooseSTB.STBChosen listener = new DialogChooseSTB.STBChosen() {

			@Override
			public void onSTBChosen(DataBoxInfo dbi)
			{
				// The chooser dismisses itself after this callback, so only the reference is
				// cleared.
				stbchooser = null;
				state = State.connecting;
				// The resulting ACTION_CONNECT_STB broadcast matches this id, which leads
				// resultreceiver to share.
				connectstbid = STBRemoteControl.ConnectSTB(context, dbi);
				DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the connect busy dialog stops the connection attempt and ends
						// the activity.
						STBRemoteControl.CancelConnectSTB(context);
						finish();
					}
				};
				ShowBusyDialog(R.string.playtoactivity_connectingtitle, R.string.playtoactivity_connectingtext, cancellistener);
			}
		};
		stbchooser.setOnSTBChosenListener(listener);
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Backing out of the chooser ends the activity without connecting.
				finish();
			}
		};
		stbchooser.setOnCancelListener(cancel);
		stbchooser.show();
	}

	void showlegal()
	{
		legaldialog = new DialogLegal(this);
		DialogInterface.OnDismissListener dismisslistener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (DEBUG)
					Log.e("oiremote", "dismiss");
				// Clears the reference whenever the dialog closes, whether it was accepted or
				// cancelled.
				legaldialog = null;
			}
		};
		DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (DEBUG)
					Log.e("oiremote", "cancel");
				legaldialog = null;
				finish();
			}
		};
		legaldialog.setOnCancelListener(cancellistener);
		DialogLegal.LegalChoice legallistener = new DialogLegal.LegalChoice() {
			@Override
			public void onLegalChoice(boolean accepted)
			{
				if (accepted)
				{
					// Storing acceptance makes onStart call init directly next time instead of
					// showing this dialog.
					STBRemoteCurrentConfiguration.setLegalAccepted(context);
					init();
				}
				else
				{
					// Declining opens the legal text from the string resource in an external
					// viewer instead of continuing.
					String url = getString(R.string.legal);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			}
		};
		legaldialog.setOnLegalChoiceListener(legallistener);
		legaldialog.show();
	}
}
