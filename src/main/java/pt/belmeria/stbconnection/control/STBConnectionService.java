/*
 * Runs requested set-top-box operations as background tasks and reports their results as
 * broadcasts. Static helpers build an explicit intent that carries an action, a category and a
 * fresh task id, then start the service. onStartCommand either cancels tasks or builds a
 * ThreadedTask for the action, attaches the three listeners, records it in the shared static
 * taskmap and starts it. Tasks report back through those listeners, which drop finished entries
 * from taskmap and rebroadcast their intents. Screen and connectivity receivers registered in
 * onCreate also cancel work, disconnect, rediscover or reconnect as the device state changes.
 */
package pt.belmeria.stbconnection.control;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import pt.belmeria.stbconnection.control.ThreadedTask.ErrorReturn;
import pt.belmeria.stbconnection.control.ThreadedTask.OutputReturn;
import pt.belmeria.stbconnection.control.ThreadedTask.SendIntent;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.control.tasks.AddSTBManually;
import pt.belmeria.stbconnection.control.tasks.ChangeSTBName;
import pt.belmeria.stbconnection.control.tasks.ConnectSTB;
import pt.belmeria.stbconnection.control.tasks.DisconnectSTB;
import pt.belmeria.stbconnection.control.tasks.IsMEONetwork;
import pt.belmeria.stbconnection.control.tasks.RetrieveConnectionState;
import pt.belmeria.stbconnection.control.tasks.RoseButton;
import pt.belmeria.stbconnection.control.tasks.RoseButton.ActionType;
import pt.belmeria.stbconnection.control.tasks.SendCharacter;
import pt.belmeria.stbconnection.control.tasks.SendRemoteCommand;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;
import pt.belmeria.stbconnection.discovery.GetSTBList;
import pt.belmeria.stbconnection.discovery.STBDiscovery;
import pt.belmeria.stbconnection.discovery.STBDiscoveryUtils;
import pt.belmeria.stbconnection.stbinterface.RemoteKeyManager.RemoteCommand;
import pt.belmeria.stbconnection.stbinterface.STBConnectionManager.STBConnectionState;
import pt.belmeria.stbconnection.stbinterface.STBConnectionManager.STBConnectionStateListener;
import pt.belmeria.stbconnection.stbinterface.STBManager;
import pt.belmeria.stbconnection.util.HandledException;

/**
 * Abstract: a concrete subclass must supply onProcessIntent, and getIntent addresses
 * STBConnectionCurrentConfiguration.serviceclass, so the configuration decides which subclass
 * receives the helper intents.
 */
public abstract class STBConnectionService extends Service
{
	/**
	 * Reassigned on every onStartCommand and never cleared, so it stays null until the first
	 * command is delivered.
	 */
	static STBConnectionService singleton;
	
	/**
	 * Read once at class initialisation; every DEBUG guard in this class uses this copy.
	 */
	static boolean DEBUG = STBConnectionCurrentConfiguration.DEBUG_CONTROLLER;
	
	public static String TAG = STBConnectionCurrentConfiguration.TAG;

	/**
	 * Extra keys share the TAG prefix; onStartCommand reads EXTRA_TASKID with a default of 0 when
	 * an intent lacks it.
	 */
	public static final String EXTRA_TASKID = TAG + ".EXTRA_TASKID";
	public static final String EXTRA_PROGRESS = TAG + ".EXTRA_PROGRESS";
	public static final String EXTRA_NEWTASKID = TAG + ".EXTRA_NEWTASKID";

	/**
	 * Request actions are compared with equals in onStartCommand, so a helper and the dispatch
	 * branch must use the same constant.
	 */
	public static final String ACTION_SEND_REMOTE_COMMAND = TAG + ".ACTION_SEND_REMOTE_COMMAND";
	public static final String ACTION_CONNECT_STB = TAG + ".ACTION_CONNECT_STB";
	public static final String ACTION_DISCONNECT_STB = TAG + ".ACTION_DISCCONNECT_STB";
	public static final String ACTION_SEND_ROSEBUTTON = TAG + ".ACTION_SEND_ROSEBUTTON";
	public static final String ACTION_RETRIEVE_CONNECTION_STATE = TAG + ".ACTION_RETRIEVE_CONNECTION_STATE";
	public static final String ACTION_STB_DISCOVERY = TAG + ".ACTION_STB_DISCOVERY";
	public static final String ACTION_RETRIEVE_STB_LIST = TAG + ".ACTION_RETRIEVE_STB_LIST";
	public static final String ACTION_CHANGE_STB_NAME = TAG + ".ACTION_CHANGE_STB_NAME";
	public static final String ACTION_SEND_CHARACTER = TAG + ".ACTION_SEND_CHARACTER";
	public static final String ACTION_ADD_STB_MANUALLY = TAG + ".ACTION_ADD_STB_MANUALLY";

	/**
	 * ACTION_STB_STATE is what this service broadcasts; ACTION_NETWORK_STATE is handled inline by
	 * processcoms and creates no task.
	 */
	public static final String ACTION_STB_STATE = TAG + ".ACTION_STB_STATE";
	public static final String ACTION_NETWORK_STATE = TAG + ".ACTION_NETWORK_STATE";
	public static final String ACTION_IS_MEO_NETWORK = TAG + ".ACTION_IS_MEO_NETWORK";

	/**
	 * TOSERVICECANCEL makes onStartCommand cancel instead of start work; the two presentation
	 * categories are handed to each task for its replies and are what the filter helpers match.
	 */
	public static final String CATEGORY_TOSERVICE = TAG + ".CATEGORY_TOSERVICE";
	public static final String CATEGORY_TOSERVICECANCEL = TAG + ".CATEGORY_TOSERVICECANCEL";
	public static final String CATEGORY_TOPRESENTATION = TAG + ".CATEGORY_TOPRESENTATION";
	public static final String CATEGORY_TOPRESENTATIONWITHERROR = TAG + ".CATEGORY_TOPRESENTATIONWITHERROR";

	
	/**
	 * Running tasks keyed by task id, guarded by synchronizing on the map itself. put replaces an
	 * entry with the same id, so tasks started from intents without an id all share key 0 and only
	 * the last is kept.
	 */
	static HashMap<Integer, ThreadedTask> taskmap = new HashMap<Integer, ThreadedTask>();

	/**
	 * Returns the running service instance, or null if no command has yet reached onStartCommand.
	 */
	public static Context getContext()
	{
		return singleton;
	}
	
	/**
	 * Binding is not offered; callers reach the service only through startService intents and
	 * receive results as broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Set true by onStartCommand and reset to false by onDestroy.
	 */
	public static boolean applicationstarted = false;

	/**
	 * Each parameter enum's constant name, via toString(), is the extra key on both the writing
	 * helper and the reading branch, so renaming a constant changes the key on both sides at once.
	 */
	enum SendRemoteCommandParameters
	{
		command, delayfilter, withvibration
	}

	enum ConnectSTBParameters
	{
		address, databoxinfo
	}

	enum DisconnectSTBParameters
	{
		manuallydisconnected
	}

	enum STBDiscoveryParameters
	{
		advancedmode
	}

	enum NetworkStateChangedParameters
	{
		networktype, value
	}

	/**
	 * Passed to NetworkStateChanged; processcoms acts only on wifi and ignores other.
	 */
	public enum NetworkType
	{
		wifi, other
	}

	/**
	 * Protected so subclasses handling their own intents can use the same keys.
	 */
	protected enum SendRoseButtonParameters
	{
		action, type
	}

	enum ChangeSTBNameParameters
	{
		databoxinfo, newname
	}

	enum SendCharacterParameters
	{
		character
	}

	enum AddSTBManuallyParameters
	{
		ip
	}
	
	/**
	 * Starts at 1 so every issued id is positive, which CancelAction(int) needs; updates go
	 * through the synchronized getter.
	 */
	static volatile int taskidcounter = 1;

	/**
	 * Aliases holding the same strings as the ACTION_ constants; either name matches in
	 * onStartCommand.
	 */
	public static String NetworkStateChangedIntent = STBConnectionService.ACTION_NETWORK_STATE;
	public static String SendRemoteCommand = STBConnectionService.ACTION_SEND_REMOTE_COMMAND;
	public static String ConnectSTBIntent = STBConnectionService.ACTION_CONNECT_STB;
	public static String DisconnectSTBIntent = STBConnectionService.ACTION_DISCONNECT_STB;
	public static String SendRoseButtonIntent = STBConnectionService.ACTION_SEND_ROSEBUTTON;
	public static String RetrieveConnectionState = STBConnectionService.ACTION_RETRIEVE_CONNECTION_STATE;
	public static String STBDiscoveryIntent = STBConnectionService.ACTION_STB_DISCOVERY;
	public static String ChangeSTBNameIntent = STBConnectionService.ACTION_CHANGE_STB_NAME;
	public static String SendCharacterIntent = STBConnectionService.ACTION_SEND_CHARACTER;
	public static String AddSTBManuallyIntent = STBConnectionService.ACTION_ADD_STB_MANUALLY;
	public static String RetrieveSTBListIntent = STBConnectionService.ACTION_RETRIEVE_STB_LIST;

	/**
	 * Returns the current value and then increments it: the first call yields 1, the second 2.
	 * Being static synchronized, two threads never get the same id. Past Integer.MAX_VALUE the
	 * counter wraps to negative ids, which CancelAction(int) ignores.
	 */
	public static synchronized int GetAndUpdateTaskIdCounter()
	{
		int oldtaskid = taskidcounter;
		taskidcounter++;
		return oldtaskid;
	}

	/**
	 * Scans every stored task under the taskmap lock and answers true on the first whose action
	 * equals the argument; used to avoid starting a second discovery.
	 */
	public static boolean isActionInProgress(String action)
	{
		synchronized (taskmap)
		{
			Set<Integer> tasks = taskmap.keySet();
			for (int i : tasks)
			{
				if (taskmap.get(i) != null && taskmap.get(i).action != null && taskmap.get(i).action.equals(action))
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Ids of 0 or less are ignored: 0 is the missing-extra default and -1 means cancel by action,
	 * handled in onStartCommand. An unknown id is a no-op.
	 */
	public static void CancelAction(int taskid)
	{
		if (taskid > 0)
		{
			synchronized (taskmap)
			{
				ThreadedTask tt = taskmap.get(taskid);
				if (tt != null)
				{
					// Stop and removal happen inside the same lock, so no other thread sees a
					// stopped task still in the map.
					tt.stop();
					taskmap.remove(taskid);
					if (DEBUG)
						android.util.Log.e(TAG, "Canceled: ID=" + taskid + " Action=" + tt.action);
				}
			}
		}
	}

	/**
	 * Cancels every stored task whose action equals the argument; two cancel by-action requests
	 * for the same action are harmless because the second finds nothing.
	 */
	public static void CancelAction(String action)
	{
		if (DEBUG)
			Log.e(TAG, "MEORemoteControl CancelAction");
		synchronized (taskmap)
		{
			Set<Integer> tasks = taskmap.keySet();
			// Ids are collected first and removed in a second loop, because removing from the map
			// while iterating its keySet would throw ConcurrentModificationException.
			ArrayList<Integer> taskstocancel = new ArrayList<Integer>();
			for (int i : tasks)
			{
				ThreadedTask tt = taskmap.get(i);
				if (tt != null && tt.action != null && tt.action.equals(action))
				{
					taskstocancel.add(i);
				}
			}

			for (int taskid : taskstocancel)
			{
				ThreadedTask tt = taskmap.get(taskid);
				tt.stop();
				taskmap.remove(taskid);
				if (DEBUG)
					Log.e(TAG, "Canceled: ID=" + taskid + " Action=" + tt.action);
			}
		}
	}

	/**
	 * Returns a copy of the ids so callers can iterate while CancelAction removes entries.
	 */
	static ArrayList<Integer> getTaskList()
	{
		synchronized (taskmap)
		{
			Set<Integer> tasks = taskmap.keySet();
			ArrayList<Integer> tasksidcopy = new ArrayList<Integer>();
			for (int i : tasks)
				tasksidcopy.add(i);
			return tasksidcopy;
		}
	}

	/**
	 * Cancels by id from a snapshot; because CancelAction(int) skips ids of 0 or less, a task
	 * stored under 0 is not stopped here. Any exception is swallowed.
	 */
	public static void CancelAllActions()
	{
		try
		{
			ArrayList<Integer> tasks = getTaskList();
			for (int i : tasks)
			{
				CancelAction(i);
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Cancels tasks and requests a disconnect before unregistering the receivers; each unregister
	 * has its own try so a failure on the first still lets the second run.
	 */
	@Override
	public void onDestroy()
	{
		if (DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "stopping MEORemote service");
		stopthings();
		try
		{
			unregisterReceiver(sleeplistener);
		}
		catch (Exception e)
		{
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
		}
		try
		{
			unregisterReceiver(connectivitylistener);
		}
		catch (Exception e)
		{
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
		}

		// Cleared so the next onStartCommand sets it again.
		applicationstarted = false;
	}

	/**
	 * Receivers registered here are unregistered in onDestroy, so the two methods must stay
	 * paired.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Screen on and off events drive sleeplistener.
		IntentFilter screenchangesIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenchangesIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(sleeplistener, screenchangesIntentFilter);

		// Connectivity, wifi state and supplicant state changes all go to ConnectivityListener.
		IntentFilter connectivitychangesintentfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivitychangesintentfilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		connectivitychangesintentfilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		registerReceiver(connectivitylistener, connectivitychangesintentfilter);
	}

	/**
	 * Field initialisers run before onCreate, so both receivers exist when they are registered.
	 */
	final ConnectivityListener connectivitylistener = new ConnectivityListener();

	/**
	 * Screen off stops everything; screen on starts a non-advanced discovery only when wifi is on
	 * and no discovery task is stored. The literals equal the values of Intent.ACTION_SCREEN_OFF
	 * and ACTION_SCREEN_ON.
	 */
	final BroadcastReceiver sleeplistener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			if (intent.getAction().equals("android.intent.action.SCREEN_OFF"))
			{
				if (DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "ACTION_SCREEN_OFF");
				stopthings();
			}
			else if (intent.getAction().equals("android.intent.action.SCREEN_ON"))
			{
				if (DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "ACTION_SCREEN_ON");
				if (STBConnectionCurrentConfiguration.isWifiOn(context) && !STBConnectionService.isActionInProgress(STBConnectionService.ACTION_STB_DISCOVERY))
					STBDiscovery(context, false);
			}
		}
	};

	/**
	 * Cancels every tracked task first, then sends a disconnect request with manuallydisconnected
	 * false; that request comes back through onStartCommand as a new task, so it is not among
	 * those just cancelled.
	 */
	public void stopthings()
	{
		CancelAllActions();
		DisconnectSTB(STBConnectionService.this, false);
	}

	/**
	 * Dispatch order: cancel-category intents return early; otherwise the action chooses a
	 * built-in task, onProcessIntent may supply or replace it, and a non-null task is configured,
	 * recorded and started.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Refreshed here so getContext and stopthings see the current instance.
		singleton = this;
		
		if (!applicationstarted)
		{
			applicationstarted = true;
		}

		if (DEBUG)
			Log.e(TAG, "received " + intent.getAction());

		if (intent == null)
			return START_NOT_STICKY;

		final String action = intent.getAction();

		// 0 when the extra is absent; ACTION_NETWORK_STATE intents carry none.
		int taskid = intent.getIntExtra(EXTRA_TASKID, 0);

		// Every intent must carry at least one category, since getCategories gives null otherwise;
		// all helpers below add one.
		Set<String> cats = intent.getCategories();
		for (String s : cats)
		{
			// With this category: a positive id cancels that task, -1 cancels every task of this
			// action (as CancelConnectSTB sends), and 0 cancels nothing. No new task is built in
			// any case.
			if (s.equalsIgnoreCase(CATEGORY_TOSERVICECANCEL))
			{
				if (taskid > 0)
					CancelAction(taskid);
				else if (taskid == -1)
				{
					CancelAction(action);
				}
				return START_REDELIVER_INTENT;
			}
		}

		ThreadedTask task = null;

		if (action.equals(ACTION_SEND_REMOTE_COMMAND))
		{
			// Defaults when extras are absent: delay filter off, vibration on.
			boolean withdelayfilter = intent.getBooleanExtra(SendRemoteCommandParameters.delayfilter.toString(), false);

			boolean withvibration = intent.getBooleanExtra(SendRemoteCommandParameters.withvibration.toString(), true);

			RemoteCommand rc = (RemoteCommand) intent.getSerializableExtra(SendRemoteCommandParameters.command.toString());

			task = new SendRemoteCommand(rc, withdelayfilter, withvibration);

		}
		else if (action.equals(ACTION_CONNECT_STB))
		{

			String address = intent.getStringExtra(ConnectSTBParameters.address.toString());

			DataBoxInfo dbi = intent.getParcelableExtra(ConnectSTBParameters.databoxinfo.toString());

			// A DataBoxInfo takes precedence over the address when both are present. Both forms
			// pass stbconnectionstatelistener and the fixed value 8082, so state changes from the
			// connection become ACTION_STB_STATE broadcasts.
			if (dbi != null)
				task = new ConnectSTB(this.stbconnectionstatelistener, dbi, 8082);
			else
				task = new ConnectSTB(this.stbconnectionstatelistener, address, 8082);
		}
		else if (action.equals(ACTION_DISCONNECT_STB))
		{

			boolean manuallydisconnected = intent.getBooleanExtra(DisconnectSTBParameters.manuallydisconnected.toString(), false);

			task = new DisconnectSTB(manuallydisconnected);

		}
		else if (action.equals(ACTION_SEND_ROSEBUTTON))
		{
			// Any earlier rose-button tasks are cancelled before the new one is built; the new
			// task is not in taskmap yet, so it survives.
			CancelAction(STBConnectionService.ACTION_SEND_ROSEBUTTON);

			ActionType rbactiontype = (ActionType) intent.getSerializableExtra(SendRoseButtonParameters.type.toString());

			// The type extra decides how the action extra is read: a RemoteCommand for
			// ActionType.command, a String for any other type.
			if (rbactiontype == ActionType.command)
			{
				RemoteCommand rc = (RemoteCommand) intent.getSerializableExtra(SendRoseButtonParameters.action.toString());

				task = new RoseButton(rc);
			}
			else
			{
				String rbaction = intent.getStringExtra(SendRoseButtonParameters.action.toString());

				task = new RoseButton(rbaction, rbactiontype);
			}

		}
		else if (action.equals(ACTION_RETRIEVE_CONNECTION_STATE))
		{

			task = new RetrieveConnectionState();

		}
		else if (action.equals(ACTION_STB_DISCOVERY))
		{

			// Read as a Serializable Boolean, which is how the boolean put by the STBDiscovery
			// helper comes back from the extras.
			boolean advancedmode = (Boolean) intent.getSerializableExtra(STBDiscoveryParameters.advancedmode.toString());

			task = new STBDiscovery(advancedmode);

		}
		else if (action.equals(ACTION_CHANGE_STB_NAME))
		{

			String name = intent.getStringExtra(ChangeSTBNameParameters.newname.toString());

			DataBoxInfo dbi = intent.getParcelableExtra(ChangeSTBNameParameters.databoxinfo.toString());

			task = new ChangeSTBName(dbi, name);
		}
		else if (action.equals(ACTION_SEND_CHARACTER))
		{
			// A missing character extra yields char 0.
			char temp = 0;
			char ch = intent.getCharExtra(SendCharacterParameters.character.toString(), temp);

			task = new SendCharacter(ch);
		}
		else if (action.equals(ACTION_ADD_STB_MANUALLY))
		{
			String ip = intent.getStringExtra(AddSTBManuallyParameters.ip.toString());
			task = new AddSTBManually(ip);
		}
		else if (action.equals(ACTION_NETWORK_STATE))
		{
			// Missing value defaults to false, which processcoms treats as wifi off.
			boolean value = intent.getBooleanExtra(NetworkStateChangedParameters.value.toString(), false);

			NetworkType networktype = (NetworkType) intent.getSerializableExtra(NetworkStateChangedParameters.networktype.toString());

			// Runs on its own thread and leaves task null, so onProcessIntent is still consulted
			// below.
			processcoms(networktype, value);
		}
		else if (action.equals(ACTION_RETRIEVE_STB_LIST))
		{
			task = new GetSTBList();
		}
		else if (action.equals(ACTION_IS_MEO_NETWORK))
		{
			task = new IsMEONetwork();
		}
		
		// For actions with no built-in branch task is null, so onProcessIntent decides; a true
		// override lets it replace a built-in task as well.
		boolean overrideAction = shouldOverrideAction(action);
		
		if(task == null || overrideAction) task = onProcessIntent(intent);
		
		if (task != null)
		{
			// The task receives its id, this service as context, both reply categories and the
			// action; listeners are attached before start so no result is reported without them.
			task.settaskparameters(taskid, this, CATEGORY_TOPRESENTATION, CATEGORY_TOPRESENTATIONWITHERROR, action);
			task.AddErrorReturnListener(errorreturnlistener);
			task.AddOutputReturnListener(outputreturnlistener);
			task.AddSendIntentListener(sendintentlistener);

			// Recorded before start: if a fast task reported removetask first, the later put would
			// leave a finished task in the map.
			synchronized (taskmap)
			{
				taskmap.put(taskid, task);
			}

			task.start();
		}

		// START_NOT_STICKY: a killed service is not restarted with a pending intent.
		return START_NOT_STICKY;
	}
	
	/**
	 * Hook for subclasses: returning true sends the intent to onProcessIntent even when a built-in
	 * task was built.
	 */
	public boolean shouldOverrideAction(String action)
	{
		//dont override
		return false;
	}

	/**
	 * Tasks hand finished intents here and they are broadcast unchanged.
	 */
	ThreadedTask.SendIntent sendintentlistener = new SendIntent()
	{

		@Override
		public void IntentToSend(Intent intent)
		{
			STBConnectionService.this.sendBroadcast(intent);
		}
	};

	/**
	 * Handed to every ConnectSTB task; forwards each connection state change to processcoms.
	 */
	STBConnectionStateListener stbconnectionstatelistener = new STBConnectionStateListener()
	{

		@Override
		public void stbconnectionstatechanged(STBConnectionState connectionstate)
		{
			processcoms(connectionstate);
		}
	};

	/**
	 * Broadcasts ACTION_STB_STATE with the state stored under the same ACTION_STB_STATE key, so
	 * receivers matching the presentation filter get it. With DEBUG on, a null state throws in the
	 * log call.
	 */
	protected void processcoms(STBConnectionState connectionstate)
	{
		Intent intent = new Intent();
		intent.setAction(STBConnectionService.ACTION_STB_STATE);
		intent.addCategory(STBConnectionService.CATEGORY_TOPRESENTATION);
		intent.putExtra(STBConnectionService.ACTION_STB_STATE, connectionstate);
		if (DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "sent ACTION_STB_STATE:" + connectionstate.toString());
		this.sendBroadcast(intent);
	}

	/**
	 * Removes the task only when removetask is set, then broadcasts the error intent. For
	 * remote-command and rose-button errors it also broadcasts an ACTION_STB_STATE intent with no
	 * state extra. The action comes from the error intent itself.
	 */
	ThreadedTask.ErrorReturn errorreturnlistener = new ErrorReturn()
	{

		@Override
		public void ErrorReturned(int taskid, Intent intent, boolean removetask)
		{
			if (removetask)
			{
				try
				{
					synchronized (taskmap)
					{
						taskmap.remove(taskid);
					}
				}
				catch (Exception e)
				{
					if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
				}
			}

			if (DEBUG)
				Log.e(TAG, "Sent error return broadcast " + intent.getAction());

			// Broadcast after removal, so a receiver reacting to it no longer sees the task
			// through isActionInProgress.
			STBConnectionService.this.sendBroadcast(intent);

			try
			{
				final String action = intent.getAction();
				if (action != null)
				{
					if (action.equals(ACTION_SEND_REMOTE_COMMAND))
					{
						Intent ise = new Intent();
						ise.setAction(ACTION_STB_STATE);
						ise.addCategory(CATEGORY_TOPRESENTATION);
						STBConnectionService.this.sendBroadcast(ise);
					}
					else if (action.equals(ACTION_SEND_ROSEBUTTON))
					{
						Intent ise = new Intent();
						ise.setAction(ACTION_STB_STATE);
						ise.addCategory(CATEGORY_TOPRESENTATION);
						STBConnectionService.this.sendBroadcast(ise);
					}
				}
			}
			catch (Exception e)
			{
				if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			}

			// Unlike the output listener, garbage collection runs here whether or not the task was
			// removed.
			if (STBConnectionCurrentConfiguration.USE_GC)
				System.gc();
		}
	};

	/**
	 * Same flow as the error listener, but the action comes as a parameter and may be null, and
	 * garbage collection runs only when the task was removed, so partial progress outputs avoid
	 * it.
	 */
	ThreadedTask.OutputReturn outputreturnlistener = new OutputReturn()
	{

		@Override
		public void OutputReturned(int taskid, String action, Intent intent, boolean removetask)
		{
			if (removetask)
			{
				try
				{
					synchronized (taskmap)
					{
						taskmap.remove(taskid);
					}
				}
				catch (Exception e)
				{
					if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
				}
			}

			STBConnectionService.this.sendBroadcast(intent);

			if (action != null)
			{
				try
				{
					if (action.equals(ACTION_SEND_REMOTE_COMMAND))
					{
						Intent ise = new Intent();
						ise.setAction(ACTION_STB_STATE);
						ise.addCategory(CATEGORY_TOPRESENTATION);
						STBConnectionService.this.sendBroadcast(ise);
					}
					else if (action.equals(ACTION_SEND_ROSEBUTTON))
					{
						Intent ise = new Intent();
						ise.setAction(ACTION_STB_STATE);
						ise.addCategory(CATEGORY_TOPRESENTATION);
						STBConnectionService.this.sendBroadcast(ise);
					}
				}
				catch (Exception e)
				{
					if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
				}
			}

			if (removetask && STBConnectionCurrentConfiguration.USE_GC)
				System.gc();
		}
	};

	/**
	 * Called for intents with no built-in task or when shouldOverrideAction is true; returning
	 * null starts nothing, and a returned task gets the same setup and registration as built-in
	 * ones.
	 */
	public abstract ThreadedTask onProcessIntent(Intent intent);

	/**
	 * Handles a network change on a new thread; only NetworkType.wifi does anything. Each branch
	 * that acts broadcasts an ACTION_STB_STATE intent without a state extra.
	 */
	void processcoms(final NetworkType networktype, final boolean value)
	{
		final Intent intent = new Intent();
		intent.setAction(STBConnectionService.ACTION_STB_STATE);
		intent.addCategory(STBConnectionService.CATEGORY_TOPRESENTATION);
		Runnable runnable = new Runnable()
		{

			@SuppressWarnings("deprecation")
			@Override
			public void run()
			{
				try
				{
					if (networktype == NetworkType.wifi)
					{
						STBManager stbmanager = STBManager.getinstance();
						if (stbmanager != null)
						{

							if (value)
							{
								// The network stored in STBManager is compared with the gateway
								// MAC from WifiManager. A null stored network throws, and the
								// catch below handles it.
								String currentnetwork = stbmanager.getCurrentNetwork();

								WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

								String currentstb = STBDiscoveryUtils.getGatewayMAC(wm);

								// Same network: notify, and reconnect only if the manager is set
								// to keep the connection alive.
								if (currentnetwork.equals(currentstb))
								{
									if (DEBUG)
										Log.e(STBConnectionService.TAG, "same network");
									STBConnectionService.this.sendBroadcast(intent);
									if (stbmanager.iskeepalive())
									{
										stbmanager.connect();
									}
								}
								else
								{
									if (DEBUG)
										Log.e(STBConnectionService.TAG, "different networks!");
									// Different network: the manual-disconnect flag is cleared,
									// the manager disconnected and discarded, and a non-advanced
									// discovery started unless one is already stored.
									STBConnectionCurrentConfiguration.wasManuallyDisconnected(STBConnectionService.this, false);
									stbmanager.disconnect();
									STBManager.discardSTBManager();
									STBConnectionService.this.sendBroadcast(intent);
									if (!STBConnectionService.isActionInProgress(STBConnectionService.ACTION_STB_DISCOVERY))
										STBDiscovery(STBConnectionService.this, false);
								}

							}
							else
							{
								// Wifi off with a manager present: disconnect, then notify.
								stbmanager.disconnect();
								STBConnectionService.this.sendBroadcast(intent);
							}
						}
						else
						{
							// stbmanager is null
							if (value)
							{
								// wifi on
								STBConnectionService.this.sendBroadcast(intent);

								// Wifi on with no manager: clear the manual-disconnect flag and
								// discover unless a discovery task is already stored. Wifi off
								// with no manager does nothing.
								STBConnectionCurrentConfiguration.wasManuallyDisconnected(STBConnectionService.this, false);
								
								if (!STBConnectionService.isActionInProgress(STBConnectionService.ACTION_STB_DISCOVERY))
									STBDiscovery(STBConnectionService.this, false);
							}
						}
					}
				}
				catch (HandledException he)
				{

				}
				catch (Exception e)
				{
					// HandledException above is swallowed silently; other exceptions are printed
					// only when DEBUG_SHOW_EXCEPTIONS is set.
					if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
				}
			}

		};

		// onStartCommand returns without waiting for this thread; it is not stored in taskmap, so
		// CancelAllActions cannot stop it.
		Thread temp = new Thread(runnable);
		temp.start();
	}

	/**
	 * Filter matching only the error-reply category that tasks receive from settaskparameters.
	 */
	public static IntentFilter RetrieveIntentFilterControlToPresentationError()
	{
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addCategory(CATEGORY_TOPRESENTATIONWITHERROR);
		return intentfilter;
	}

	/**
	 * Filter matching the normal presentation category used by tasks and by every ACTION_STB_STATE
	 * broadcast here.
	 */
	public static IntentFilter RetrieveIntentFilterControlToPresentation()
	{
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addCategory(STBConnectionService.CATEGORY_TOPRESENTATION);
		return intentfilter;
	}

	/**
	 * Every helper below goes through here; each call delivers one intent to onStartCommand.
	 */
	public static void StartService(Context context, Intent intent)
	{
		context.startService(intent);
	}
	
	/**
	 * Explicit intent for the configured service class; callers add action, category and extras.
	 */
	public static Intent getIntent(Context context)
	{
		Intent intent = new Intent(context, STBConnectionCurrentConfiguration.serviceclass);
		return intent;
	}

	/**
	 * Carries no task id and builds no task, so there is nothing to cancel for it.
	 */
	public static void NetworkStateChanged(final Context context, NetworkType networktype, boolean value)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_NETWORK_STATE);
		intent.putExtra(NetworkStateChangedParameters.networktype.toString(), networktype);
		intent.putExtra(NetworkStateChangedParameters.value.toString(), value);
		StartService(context, intent);
	}

	/**
	 * The id is taken before the intent is sent and returned at once; it is the key the task is
	 * stored under and can be passed to a cancel helper.
	 */
	public static int SendRemoteCommand(Context context, RemoteCommand rc, boolean withdelayfilter, boolean withvibration)
	{
		int taskid = GetAndUpdateTaskIdCounter();
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_SEND_REMOTE_COMMAND);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		intent.putExtra(SendRemoteCommandParameters.withvibration.toString(), withvibration);
		intent.putExtra(SendRemoteCommandParameters.command.toString(), rc);
		intent.putExtra(SendRemoteCommandParameters.delayfilter.toString(), withdelayfilter);
		StartService(context, intent);
		return taskid;
	}

	/**
	 * Connect by address; the service uses the address only when no DataBoxInfo extra is present.
	 */
	public static int ConnectSTB(Context context, String address)
	{
		int taskid = GetAndUpdateTaskIdCounter();

		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_CONNECT_STB);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		intent.putExtra(ConnectSTBParameters.address.toString(), address);

		StartService(context, intent);

		return taskid;
	}

	/**
	 * Connect by DataBoxInfo, which the service prefers over an address.
	 */
	public static int ConnectSTB(Context context, DataBoxInfo dbi)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_CONNECT_STB);
		intent.putExtra(ConnectSTBParameters.databoxinfo.toString(), dbi);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
		return taskid;
	}

	/**
	 * Sends id -1, so onStartCommand cancels every stored connect task instead of one id.
	 */
	public static void CancelConnectSTB(Context context)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICECANCEL);
		intent.setAction(STBConnectionService.ACTION_CONNECT_STB);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, -1);
		StartService(context, intent);
	}

	/**
	 * manuallydisconnected is passed to the DisconnectSTB task; stopthings sends false.
	 */
	public static int DisconnectSTB(Context context, boolean manuallydisconnected)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_DISCONNECT_STB);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		intent.putExtra(DisconnectSTBParameters.manuallydisconnected.toString(), manuallydisconnected);
		StartService(context, intent);
		return taskid;
	}

	/**
	 * Non-command rose button: the action travels as a String and the service reads it that way
	 * because the type is not ActionType.command.
	 */
	public static int SendRoseButton(Context context, String action, ActionType actiontype)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_SEND_ROSEBUTTON);
		intent.putExtra(SendRoseButtonParameters.action.toString(), action);
		intent.putExtra(SendRoseButtonParameters.type.toString(), actiontype);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
		return taskid;
	}

	/**
	 * Command rose button: the RemoteCommand is stored under the action key with type
	 * ActionType.command, which makes the service read it back as a RemoteCommand.
	 */
	public static int SendRoseButton(Context context, RemoteCommand remotecommand)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_SEND_ROSEBUTTON);
		intent.putExtra(SendRoseButtonParameters.action.toString(), remotecommand);
		intent.putExtra(SendRoseButtonParameters.type.toString(), ActionType.command);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
		return taskid;
	}

	/**
	 * Cancels one rose-button task by id; a positive id is needed for anything to happen.
	 */
	public static void CancelSendRoseButton(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICECANCEL);
		intent.setAction(STBConnectionService.ACTION_SEND_ROSEBUTTON);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}

	/**
	 * Starts a RetrieveConnectionState task; the helper adds no extras beyond the id.
	 */
	public static int RetrieveConnectionState(Context context)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_RETRIEVE_CONNECTION_STATE);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
		return taskid;
	}

	/**
	 * advancedmode is always put here, which the service's unboxing read relies on.
	 */
	public static int STBDiscovery(Context context, boolean advancedmode)
	{
		Intent intent = getIntent(context);
		intent.setAction(STBConnectionService.ACTION_STB_DISCOVERY);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_STB_DISCOVERY);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		intent.putExtra(STBDiscoveryParameters.advancedmode.toString(), advancedmode);
		StartService(context, intent);
		return taskid;
	}

	/**
	 * Cancels one discovery by id; -1 would cancel every discovery task.
	 */
	public static void CancelSTBDiscovery(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICECANCEL);
		intent.setAction(STBConnectionService.ACTION_STB_DISCOVERY);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}

	/**
	 * Both the DataBoxInfo and the new name are needed by the ChangeSTBName task built from them.
	 */
	public static int ChangeSTBName(Context context, DataBoxInfo dbi, String name)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_CHANGE_STB_NAME);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		intent.putExtra(ChangeSTBNameParameters.databoxinfo.toString(), dbi);
		intent.putExtra(ChangeSTBNameParameters.newname.toString(), name);
		StartService(context, intent);
		return taskid;
	}

	/**
	 * The character travels as a char extra; the service reads 0 if it is missing.
	 */
	public static int SendCharacter(Context context, char ch)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_SEND_CHARACTER);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		intent.putExtra(SendCharacterParameters.character.toString(), ch);
		StartService(context, intent);
		return taskid;
	}

	/**
	 * The ip string is passed unchanged to the AddSTBManually task.
	 */
	public static int AddSTBManually(Context context, String ip)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_ADD_STB_MANUALLY);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		intent.putExtra(AddSTBManuallyParameters.ip.toString(), ip);
		StartService(context, intent);
		return taskid;
	}

	/**
	 * Cancels the manual-add task with this id.
	 */
	public static void CancelAddSTBManually(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICECANCEL);
		intent.setAction(STBConnectionService.ACTION_ADD_STB_MANUALLY);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}

	/**
	 * Starts a GetSTBList task; the helper adds no extras beyond the id.
	 */
	public static int RetrieveSTBList(Context context)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_RETRIEVE_STB_LIST);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
		return taskid;
	}

	/**
	 * Cancels the list retrieval with this id.
	 */
	public static void CancelRetrieveSTBList(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICECANCEL);
		intent.setAction(STBConnectionService.ACTION_RETRIEVE_STB_LIST);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}

	/**
	 * Starts an IsMEONetwork task; the helper adds no extras beyond the id.
	 */
	public static int IsMEONetwork(Context context)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_IS_MEO_NETWORK);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
		return taskid;
	}

	/**
	 * Cancels the IsMEONetwork task with this id.
	 */
	public static void CancelIsMEONetwork(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICECANCEL);
		intent.setAction(STBConnectionService.ACTION_IS_MEO_NETWORK);
		intent.putExtra(EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
}
