package pt.belmeria.oitvremote.interactive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

/**
 * Entry screen for the interactive front. If the database already exists it opens RemoteFrontT
 * straight away. Otherwise it starts the population task, shows its progress, and opens
 * RemoteFrontT when the task ends.
 */
public class MeoInteractivoBuffer extends ActivityTemplate
{

	int taskid;
	static boolean inited = false;
	// BroadcastReceiver for the population process
	BroadcastReceiver resultreceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The upadte info on the progress
			int progress = intent.getIntExtra(STBRemoteControl.EXTRA_PROGRESS, -1);
			// Progress from 1 to 100 updates the dialog. -1, which is also the default when the
			// extra is missing, means population finished. 0 and any other value are ignored.
			if (progress > 0 && progress <= 100)
			{
				SetBusyDialogProgress(progress);
			} else if (progress == -1) // The process of populate was sucessful
			{
				// Lunch the application list view
				inited = true;
				// The same "origin" extra as the direct path in onStart, so RemoteFrontT cannot
				// tell the two paths apart.
				Intent intent1 = new Intent(reference, RemoteFrontT.class);
				intent1.putExtra("origin", "remote");
				startActivity(intent1);
				finish();
				HideBusyDialog();
			}
		}
	};
	// BroadcastReceiver dealing with errors off the population process
	BroadcastReceiver errorreceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			};

			// Dismissing the error closes this screen, so a failed population never reaches
			// RemoteFrontT.
			TemplateUtil.ShowAutomaticError(context, reference, clicklistener);
		}
	};

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Set the receivers
		ArrayList<String> actions = new ArrayList<String>();
		// Only the population action is registered. The result and error receivers both hang off
		// it.
		actions.add(STBRemoteControl.ACTION_MEOFRONT_POPULATION);
		this.SetReceivers(actions, resultreceiver, errorreceiver);
	}

	@Override
	public void onStart()
	{
		// Checks run in order: Wi-Fi first, then an existing database, then network. Only the last
		// branch starts a download.
		super.onStart();
		// Check conditions to procced and poulate the DataBase
		// check if wifi is on
		if (STBRemoteCurrentConfiguration.isWifiOn(context))
		{
			// Check if there is already a DataBase
			if (STBRemoteCurrentConfiguration.isMeoInteractiveAvailable(context))
			{

				Intent intent = new Intent(reference, RemoteFrontT.class);

				intent.putExtra("origin", "remote");
				startActivity(intent);

				finish();
			}
			else
			{
				if (STBRemoteCurrentConfiguration.isNetworkOn(context))
				{

					// Kept so that both the cancel listener and onStop cancel this same task.
					taskid = STBRemoteControl.MeoFrontPopulation(context);
					DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener()
					{

						public void onCancel(DialogInterface dialog)
						{

							// Cancelling the busy dialog stops the task first, then shows an alert
							// whose button closes the screen.
							STBRemoteControl.CancelMeoFrontPopulation(context, taskid);

							DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
							};

							TemplateUtil.ShowRequiredActionAlert(context, reference, clicklistener);
						}
					};
					// Show a progresstil the download of the files to poulte the DataBase
					// finishs
					TemplateUtil.ShowRequiredActionBusyDialog(context, reference, cancellistener,
							TemplateUtil.InformationType.meointeractive);
				}
				else
				{

					// Show a alert that there is no network
					DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}

					};

					TemplateUtil.NoNetworkAlert(reference, clicklistener);
				}
			}
		}
		else
		{
			DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			};
			// Show a Alert indiacting that is necescery to be in a wifi network
			TemplateUtil.NoWifiAlert(reference, clicklistener);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		HideBusyDialog();
		// Leaving the screen cancels any running population, so the next onStart starts over. If
		// no task was started here, taskid still holds 0.
		STBRemoteControl.CancelMeoFrontPopulation(context, taskid);

	}
}
