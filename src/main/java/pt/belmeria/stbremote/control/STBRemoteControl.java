/*
 * Lets the rest of the app drive background work through one Android service that runs tasks by
 * intent. Each public static helper builds an intent with getIntent, adds a category
 * (CATEGORY_TOSERVICE to start work, CATEGORY_TOSERVICECANCEL to cancel it), sets one of the
 * ACTION_ strings, and puts its arguments as extras keyed by the toString names of the parameter
 * enums. It also stamps a task id from GetAndUpdateTaskIdCounter and sends the intent with
 * StartService. On the service side, onProcessIntent reads the same keys back and builds the
 * matching ThreadedTask, so the helper and the dispatcher must use the same enum constant for
 * every extra. The service also empties its bitmap, EPG and file caches on low memory and on
 * shutdown.
 */
package pt.belmeria.stbremote.control;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Date;

import pt.belmeria.stbconnection.control.STBConnectionService;
import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.control.tasks.RoseButton;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.tasks.AddUser;
import pt.belmeria.stbremote.control.tasks.FavoriteChannel;
import pt.belmeria.stbremote.control.tasks.MeofrontPopulation;
import pt.belmeria.stbremote.control.tasks.PopulateChannelList;
import pt.belmeria.stbremote.control.tasks.RetrieveChannelList;
import pt.belmeria.stbremote.control.tasks.RetrieveCloudMessage;
import pt.belmeria.stbremote.control.tasks.RetrieveEPG;
import pt.belmeria.stbremote.control.tasks.RetrieveProgramInfo;
import pt.belmeria.stbremote.control.tasks.RetrieveScheduledRecordings;
import pt.belmeria.stbremote.control.tasks.RetrieveUsers;
import pt.belmeria.stbremote.control.tasks.ScheduleRecording;
import pt.belmeria.stbremote.control.tasks.SearchProgramsAndFacets;
import pt.belmeria.stbremote.control.tasks.UnscheduleRecording;
import pt.belmeria.stbremote.control.tasks.UpdateUser;
import pt.belmeria.stbremote.control.tasks.UserLogin;
import pt.belmeria.stbremote.control.tasks.UserLogout;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.datamodel.User;
import pt.belmeria.stbremote.epg.EPGCache;
import pt.belmeria.stbremote.epg.RetrieveCurrentPrograms;
import pt.belmeria.stbremote.epg.SearchCurrentPrograms;
import pt.belmeria.stbremote.epg.SearchPrograms;
import pt.belmeria.stbremote.playto.FileCache;
import pt.belmeria.stbremote.playto.ShareExternalMediaToSTB;
import pt.belmeria.stbremote.playto.WebServer;
import pt.belmeria.stbremote.rms.DataTvEvent;
import pt.belmeria.stbremote.rms.RMSEPGItem;
import pt.belmeria.stbremote.sapo.Program;
import pt.belmeria.stbremote.social.WhatsOnTv;
import pt.belmeria.stbremote.util.BitmapCache;

/**
 * Extends STBConnectionService, which supplies the intent plumbing used here: getIntent,
 * StartService, GetAndUpdateTaskIdCounter, CancelAction, the category constants and the
 * rose-button action. This class adds its own actions on top of those.
 */
public class STBRemoteControl extends STBConnectionService {

	/**
	 * Both values are copied from STBRemoteCurrentConfiguration when the class initialises. TAG is
	 * the prefix of every action string below, so changing TAG later does not rename actions that
	 * have already been built.
	 */
	static boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	static String TAG = STBRemoteCurrentConfiguration.TAG;

	// Service Public Actions
	///////////////////////////////
	public static final String ACTION_MEOFRONT_POPULATION = TAG+".ACTION_MEOFRONT_POPULATION";
	/**
	 * Each action is TAG followed by a fixed suffix. onProcessIntent matches them with equals, so
	 * a sender must use the exact constant, not a string with the same suffix.
	 */
	public static final String ACTION_POPULATECHANNELLIST = TAG+".ACTION_POPULATECHANNELLIST";
	public static final String ACTION_RETRIEVECHANNELLIST = TAG+".ACTION_RETRIEVECHANNELLIST";
	public static final String ACTION_SET_FAVORITE = TAG+".ACTION_SET_FAVORITE";
	public static final String ACTION_USER_LOGIN = TAG+".ACTION_USER_LOGIN";
	public static final String ACTION_RETRIEVE_USERS = TAG+".ACTION_RETRIEVE_USERS";
	public static final String ACTION_ADD_USER = TAG+".ACTION_ADD_USER";
	public static final String ACTION_USER_LOGOUT = TAG+".ACTION_USER_LOGOUT";
	public static final String ACTION_USER_UPDATE = TAG+".ACTION_USER_UPDATE";
	public static final String ACTION_WHATSONTV = TAG+".ACTION_WHATSONTV";
	public static final String ACTION_RETRIEVE_PROGRAM_INFO = TAG+".ACTION_RETRIEVE_PROGRAM_INFO";
	public static final String ACTION_RETRIEVERECORDINGCONTENT = TAG+".ACTION_RETRIEVERECORDINGCONTENT";
	public static final String ACTION_SCHEDULE_RECORDING = TAG+".ACTION_SCHEDULE_RECORDING";
	public static final String ACTION_UNSCHEDULE_RECORDING = TAG+".ACTION_UNSCHEDULE_RECORDING";
	public static final String ACTION_RETRIEVE_EPG = TAG+".ACTION_RETRIEVE_EPG";
	public static final String ACTION_SEARCH_PROGRAMS_AND_FACETS = TAG+".ACTION_SEARCH_PROGRAMS_AND_FACETS";
	public static final String ACTION_SHARE_EXTERNAL_CONTENT = TAG+".ACTION_SHARE_EXTERNAL_CONTENT";
	public static final String ACTION_RETRIEVE_CURRENTPROGRAM = TAG+".ACTION_RETRIEVE_CURRENTPROGRAM";
	public static final String ACTION_SEARCH_CURRENT_PROGRAM = TAG+".ACTION_SEARCH_CURRENT_PROGRAM";
	public static final String ACTION_SEARCH_PROGRAM = TAG+".ACTION_SEARCH_PROGRAM";
	public static final String ACTION_RETRIEVE_CLOUDMESSAGE = TAG+".ACTION_RETRIEVE_CLOUDMESSAGE";
	


	// Intents
	///////////////////////////////
	public static String MeoInteractivePopulationIntent = ACTION_MEOFRONT_POPULATION; 
	/**
	 * These public fields alias the ACTION_ constants, but they are not final. onProcessIntent
	 * compares against the ACTION_ constants, so assigning a new value to one of these fields does
	 * not change what the service accepts.
	 */
	public static String PopulateChannelListIntent = ACTION_POPULATECHANNELLIST; 
	public static String RetrieveChannelListIntent = ACTION_RETRIEVECHANNELLIST; 
	public static String SetFavoriteIntent = ACTION_SET_FAVORITE; 
	public static String UserLoginIntent = ACTION_USER_LOGIN;
	public static String RetrieveUsersIntent = ACTION_RETRIEVE_USERS;
	public static String UserLogoutIntent = ACTION_USER_LOGOUT;
	public static String AddUserIntent = ACTION_ADD_USER;
	public static String RetrieveRecordingContentIntent = ACTION_RETRIEVERECORDINGCONTENT;
	public static String ScheduleRecordingIntent = ACTION_SCHEDULE_RECORDING;
	public static String UnscheduleRecordingIntent = ACTION_UNSCHEDULE_RECORDING;
	public static String RetrieveEPGIntent = ACTION_RETRIEVE_EPG;
	public static String UpdateUserIntent = ACTION_USER_UPDATE;
	public static String SearchProgramsAndFacetsIntent = ACTION_SEARCH_PROGRAMS_AND_FACETS;
	public static String SearchCurrentProgramsIntent = ACTION_SEARCH_CURRENT_PROGRAM;
	public static String ShareExternalContentIntent = ACTION_SHARE_EXTERNAL_CONTENT;
	public static String RetrieveCurrentProgram = ACTION_RETRIEVE_CURRENTPROGRAM;
	public static String SearchProgram = ACTION_SEARCH_PROGRAM;


	// Service parameters and outputs
	///////////////////////
	public enum SearchProgramsAndFacetsReturnValues { 
		/**
		 * The enum is public so callers outside the package can name its constants. Nothing in
		 * this class reads them.
		 */
		simple, grouped
	}
	public enum UserLogoutParameters {
		/**
		 * The constant name userid is the extra key. The UserLogout overload that takes only a
		 * context leaves this extra out, so the task then receives a null id.
		 */
		userid
	}
	public enum AddUserParameters {
		user
	}
	enum ShareExternalContentParameters {
		/**
		 * The key under which ShareExternalContent stores the caller's own Intent as a nested
		 * parcelable extra.
		 */
		intent
	}

	// Internal parameters and outputs
	////////////////////////
	enum SearchProgramsAndFacetsParameters {
		/**
		 * The searchdescription flag is stored as a boxed Boolean. onProcessIntent reads it with
		 * getSerializableExtra and unboxes it. The helper always puts the flag, so the unboxing
		 * has a value; an intent built by hand without this extra would fail with a
		 * NullPointerException at the cast.
		 */
		query, searchdescription
	}
	enum RetrieveCurrentProgramParameters {
		channels
	}
	public enum RetrieveCurrentProgramOutput {
		/**
		 * Public key names for results that carry a channel and its EPG item. They are not read or
		 * written in this class.
		 */
		channel, epgitem
	}
	enum SearchCurrentProgramsParameters {
		query, searchdescription
	}
	enum SearchProgramParameters {
		query, searchdescription
	}
	enum SetFavoriteParameters {
		/**
		 * The acronym identifies the channel. The isfavorite flag is boxed into a Boolean by
		 * putExtra and cast back in onProcessIntent.
		 */
		acronym, isfavorite
	}
	enum UpdateUserParameters {
		olduser, newuser
	}
	enum ScheduleRecordingParameters
	{
		/**
		 * The date and time of the recording are sent as five separate ints. When any of them is
		 * missing, onProcessIntent reads it through getIntExtra with a default of 0.
		 */
		channel, programid, year, month, day, hour, min
	}
	enum UnscheduleRecordingParameters
	{
		/**
		 * Two UnscheduleRecording overloads fill different subsets of these keys. One sends
		 * datatvevent alone; the other sends epgitem, channel, year and month. The dispatcher
		 * always reads all five, so the keys that were not sent arrive as null parcelables or 0
		 * ints.
		 */
		datatvevent, epgitem, channel, year, month
	}
	enum RetrieveProgramInfoParameters
	{
		/**
		 * The program travels as a Parcelable and the date as a Serializable java.util.Date.
		 */
		program, date
	}
	enum UserLoginParameters
	{
		/**
		 * Both the username and the password are carried as plain string extras in the intent.
		 */
		username, password
	}
	enum RetrieveEPGParameters
	{
		/**
		 * The EPG day is passed as year, month and day ints, each defaulting to 0 when absent. The
		 * hour is not part of the request.
		 */
		channel, year, month, day
	}
	enum RetrieveChannelListParameters {
		/**
		 * Both values are ChannelsManager enums, which are Serializable. They are read back with
		 * getSerializableExtra and cast to their enum types.
		 */
		searchtype, sortmethod
	}

	/**
	 * Runs the base low-memory handling first, then empties the BitmapCache and EPGCache
	 * singletons. Each getInstance result is checked because either cache may not have been
	 * created yet.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		BitmapCache cache = BitmapCache.getInstance();
		if (cache != null) cache.clear();
		EPGCache epgcache = EPGCache.getInstance();
		if (epgcache != null) epgcache.clear();
	}

	/**
	 * Returning null means no client can bind to this service. All communication goes through
	 * started intents and task ids.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Shutdown hook that runs after the base class's own teardown. It stops the web server
	 * singleton, if one exists, and discards that instance. It then cleans up the file cache and
	 * empties the same two memory caches as onLowMemory.
	 */
	@Override
	public void stopthings() {
		super.stopthings();
		WebServer webserver = WebServer.getInstance();
		if (webserver!=null) {
			webserver.stop();
			WebServer.discardInstance();
		}
		// A new FileCache is created against this service's context just to run cleanup. It is not
		// kept afterwards.
		FileCache fc = new FileCache(this);
		fc.cleanup();
		BitmapCache cache = BitmapCache.getInstance();
		if (cache != null) cache.clear();
		EPGCache epgcache = EPGCache.getInstance();
		if (epgcache != null) epgcache.clear();

	}

	/**
	 * Turns a start intent into the task the base class will run. FileCache cleanup runs first on
	 * every call. The action is then tested against each known action in turn; the first match
	 * reads its extras using the same enum keys the helpers used and constructs the task. An
	 * unknown action leaves task null and falls through to onExternalCommand. The unchecked
	 * warning is suppressed for the generic extra getters.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ThreadedTask onProcessIntent(Intent intent) {
		FileCache fc = new FileCache(this);
		fc.cleanup();
		ThreadedTask task = null;
		// getAction is called without a null check. Every helper in this class sets an action, so
		// intents built by them always have one.
		String action = intent.getAction();
		if (action.equals(ACTION_MEOFRONT_POPULATION)) 
		{
			task = new MeofrontPopulation();
		} else if (action.equals(ACTION_SEARCH_PROGRAMS_AND_FACETS)) {
			String query = intent.getStringExtra(SearchProgramsAndFacetsParameters.query.toString());
			boolean searchdescription = (Boolean)intent.getSerializableExtra(SearchProgramsAndFacetsParameters.searchdescription.toString());
			task = new SearchProgramsAndFacets(query, searchdescription); 
		} else if (action.equals(ACTION_SEARCH_CURRENT_PROGRAM)) {
			String query = intent.getStringExtra(SearchCurrentProgramsParameters.query.toString());
			boolean searchdescription = (Boolean)intent.getSerializableExtra(SearchCurrentProgramsParameters.searchdescription.toString());
			task = new SearchCurrentPrograms(query, searchdescription); 
		} else if (action.equals(ACTION_POPULATECHANNELLIST)) {
			task = new PopulateChannelList(); 
		} else if (action.equals(ACTION_RETRIEVECHANNELLIST)) {
			// If the helper was called with a null searchtype or sortmethod, the extra is stored
			// as null, and the RetrieveChannelList task receives null.
			ChannelsManager.SearchType searchtype = (ChannelsManager.SearchType)intent.getSerializableExtra(RetrieveChannelListParameters.searchtype.toString());
			ChannelsManager.SortMethod sortmethod = (ChannelsManager.SortMethod)intent.getSerializableExtra(RetrieveChannelListParameters.sortmethod.toString());
			task = new RetrieveChannelList(searchtype, sortmethod); 
		} else if (action.equals(ACTION_SET_FAVORITE)) {
			String acronym = intent.getStringExtra(SetFavoriteParameters.acronym.toString());
			boolean isfavorite = (Boolean)intent.getSerializableExtra(SetFavoriteParameters.isfavorite.toString());
			task = new FavoriteChannel(acronym, isfavorite);
		} else if (action.equals(ACTION_USER_LOGIN)) {
			String username = intent.getStringExtra(UserLoginParameters.username.toString());
			String password = intent.getStringExtra(UserLoginParameters.password.toString());
			task = new UserLogin(username, password); 
		} else if (action.equals(ACTION_USER_LOGOUT)) {
			String userid = intent.getStringExtra(UserLogoutParameters.userid.toString());
			task = new UserLogout(userid); 
		} else if (action.equals(ACTION_RETRIEVE_USERS)) {
			task = new RetrieveUsers(); 
		} else if (action.equals(ACTION_ADD_USER)) {
			User u = (User)intent.getParcelableExtra(AddUserParameters.user.toString());
			task = new AddUser(u); 
		} else if (action.equals(ACTION_RETRIEVERECORDINGCONTENT)) {
			task = new RetrieveScheduledRecordings(); 
		} else if (action.equals(ACTION_SCHEDULE_RECORDING)) {
			Channel channel = (Channel)intent.getParcelableExtra(ScheduleRecordingParameters.channel.toString());
			String programid = intent.getStringExtra(ScheduleRecordingParameters.programid.toString());
			// 0 is the value used when an extra is absent. For example, an intent without the min
			// extra schedules at minute 0 of the given hour.
			int year = intent.getIntExtra(ScheduleRecordingParameters.year.toString(), 0);
			int month = intent.getIntExtra(ScheduleRecordingParameters.month.toString(), 0);
			int day = intent.getIntExtra(ScheduleRecordingParameters.day.toString(), 0);
			int hour = intent.getIntExtra(ScheduleRecordingParameters.hour.toString(), 0);
			int min = intent.getIntExtra(ScheduleRecordingParameters.min.toString(), 0);
			task = new ScheduleRecording(channel, programid, year, month, day, hour, min);
		} else if (action.equals(ACTION_UNSCHEDULE_RECORDING)) {
			// Only one of datatvevent and epgitem is normally present, depending on which
			// UnscheduleRecording overload built the intent. The other comes back null.
			DataTvEvent datatvevent = (DataTvEvent)intent.getParcelableExtra(UnscheduleRecordingParameters.datatvevent.toString());
			RMSEPGItem epgitem = (RMSEPGItem)intent.getParcelableExtra(UnscheduleRecordingParameters.epgitem.toString());
			Channel channel = (Channel)intent.getParcelableExtra(UnscheduleRecordingParameters.channel.toString());
			int year = intent.getIntExtra(UnscheduleRecordingParameters.year.toString(), 0);
			int month = intent.getIntExtra(UnscheduleRecordingParameters.month.toString(), 0);
			task = new UnscheduleRecording(datatvevent, epgitem, channel, year, month);
		} else if(action.equals(ACTION_RETRIEVE_EPG)) {
			Channel channel = (Channel)intent.getParcelableExtra(RetrieveEPGParameters.channel.toString());
			int year = intent.getIntExtra(RetrieveEPGParameters.year.toString(), 0);
			int month = intent.getIntExtra(RetrieveEPGParameters.month.toString(), 0);
			int day = intent.getIntExtra(RetrieveEPGParameters.day.toString(), 0);
			task = new RetrieveEPG(channel, year, month, day);
		} else if (action.equals(ACTION_USER_UPDATE)) {
			User olduser = (User)intent.getParcelableExtra(UpdateUserParameters.olduser.toString());
			User newuser = (User)intent.getParcelableExtra(UpdateUserParameters.newuser.toString());
			task = new UpdateUser(olduser, newuser);
		} else if (action.equals(ACTION_WHATSONTV)) {
			task = new WhatsOnTv();
		} else if (action.equals(ACTION_RETRIEVE_PROGRAM_INFO)) {
			// The parcelable extra is assigned to Program without a cast; its type is inferred
			// from the target variable.
			Program program = intent.getParcelableExtra(RetrieveProgramInfoParameters.program.toString());
			Date date = (Date)intent.getSerializableExtra(RetrieveProgramInfoParameters.date.toString());
			task = new RetrieveProgramInfo(program, date);
		} else if (action.equals(ACTION_SHARE_EXTERNAL_CONTENT)) {
			// CancelAction is called for this action before the new share task is built. Any share
			// already under way for the same action is therefore targeted first, so a new share
			// request does not run alongside an older one.
			CancelAction(ACTION_SHARE_EXTERNAL_CONTENT);
			Intent shareintent = intent.getParcelableExtra(ShareExternalContentParameters.intent.toString());
			task = new ShareExternalMediaToSTB(shareintent);
		} else if (action.equals(ACTION_RETRIEVE_CURRENTPROGRAM)) {
			// The list is whatever RetrieveCurrentProgram put under the channels key. If the extra
			// is absent, it is null.
			ArrayList<Channel> channels = intent.getParcelableArrayListExtra(RetrieveCurrentProgramParameters.channels.toString());
			task = new RetrieveCurrentPrograms(channels);
		} else if (action.equals(ACTION_SEARCH_PROGRAM)) {
			String query = intent.getStringExtra(SearchProgramParameters.query.toString());
			boolean indescription = (Boolean)intent.getSerializableExtra(SearchProgramParameters.searchdescription.toString());
			task = new SearchPrograms(query, indescription);
		} else if (action.equals(ACTION_RETRIEVE_CLOUDMESSAGE)) {
			task = new RetrieveCloudMessage();
		}
		// Gives subclasses a chance to handle actions that this class does not know. A null result
		// from both paths means the intent produces no task.
		if (task==null) task = onExternalCommand(intent);
		return task;
	}

	/**
	 * Extension point for subclasses. Override it to map further actions to tasks. The default
	 * returns null, so unknown actions create nothing.
	 */
	public ThreadedTask onExternalCommand(Intent intent)
	{
		return null;
	}

	//////////////////////
	// Actions Beginning
	//
	
	// Rose button 
	//////////////////////////////
	public static int SendRoseButton(Context context, Channel channel)
	{
		// Tunes the box to a channel. The channel's acronym goes in as the rose-button action,
		// with type tune. The channel must be non-null because its acronym field is read directly.
		// The returned id lets the caller match results to this request.
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_SEND_ROSEBUTTON);
		intent.putExtra(STBConnectionService.SendRoseButtonParameters.action.toString(), channel.acronym);
		intent.putExtra(STBConnectionService.SendRoseButtonParameters.type.toString(), RoseButton.ActionType.tune);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
		return taskid;
	}
	
	public static int SendRoseButton(Context context, String action)
	{
		// Same as the channel overload, except that the raw action string is sent with type direct
		// instead of a channel acronym with type tune.
		Intent intent = getIntent(context);
		intent.addCategory(STBConnectionService.CATEGORY_TOSERVICE);
		intent.setAction(STBConnectionService.ACTION_SEND_ROSEBUTTON);
		intent.putExtra(STBConnectionService.SendRoseButtonParameters.action.toString(), action);
		intent.putExtra(STBConnectionService.SendRoseButtonParameters.type.toString(), RoseButton.ActionType.direct);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
		return taskid;
	}
	
	// Meofront population
	/////////////////////
	public static int MeoFrontPopulation(Context context)
	{
		// Template followed by every start helper below. Build the intent, add the start category,
		// set the action, put any parameters, take a fresh id from the shared counter, attach it
		// as EXTRA_TASKID and start the service. The id is returned so the caller can cancel with
		// it later.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_MEOFRONT_POPULATION);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
		return taskid;
	}

	public static void CancelMeoFrontPopulation(Context context, int taskid)
	{
		// Template followed by every cancel helper. Use the same action as the start request, but
		// with the cancel category and the caller's existing task id. No new id is taken from the
		// counter.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_MEOFRONT_POPULATION);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	
	// Populate the channelList
	//////////////////////////
	public static int PopulateChannelList(Context context)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_POPULATECHANNELLIST);
		int taskid = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
		return taskid;
	}
	
	public static void CancelPopulateChannelList(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_POPULATECHANNELLIST);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}

	// Retrieve Channel List
	// returns the channel list 
	// possible to define filter parameters 
	////////////////////////////
	public static int RetrieveChannelList(Context context, ChannelsManager.SearchType searchtype, ChannelsManager.SortMethod sortmethod)
	{
		// The filter and sort choices travel as Serializable enums under their parameter keys.
		// Either one may be null.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_RETRIEVECHANNELLIST);
		intent.putExtra(RetrieveChannelListParameters.searchtype.toString(), searchtype);
		intent.putExtra(RetrieveChannelListParameters.sortmethod.toString(), sortmethod);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;
	}

	public static int SetFavorite(Context context, String acronym, boolean isfavorite)
	{
		// The isfavorite boolean is autoboxed into a Boolean extra, which matches the Boolean cast
		// used when onProcessIntent reads it back.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_SET_FAVORITE);
		intent.putExtra(SetFavoriteParameters.acronym.toString(), acronym);
		intent.putExtra(SetFavoriteParameters.isfavorite.toString(), isfavorite);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;
	}
	
	public static int UserLogin(Context context, String username, String password)
	{
		// The credentials are placed as string extras in the intent delivered to the service.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_USER_LOGIN);
		intent.putExtra(UserLoginParameters.username.toString(), username);
		intent.putExtra(UserLoginParameters.password.toString(), password);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;
	}
	
	public static void CancelUserLogin(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_USER_LOGIN);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	
	public static int RetrieveUsers(Context context)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_RETRIEVE_USERS);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;
	}
	
	public static void CancelRetrieveUsers(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_RETRIEVE_USERS);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	
	public static int UserLogout(Context context, String userid)
	{
		// This overload logs out the user with the given id. The context-only overload below omits
		// the id.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_USER_LOGOUT);
		intent.putExtra(UserLogoutParameters.userid.toString(), userid);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;			

	}

	public static int UserLogout(Context context)
	{
		// No userid extra is put here, so onProcessIntent's getStringExtra returns null and the
		// UserLogout task is created with a null id.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_USER_LOGOUT);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;			

	}

	public static void CancelUserLogout(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_USER_LOGOUT);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	
	public static int AddUser(Context context, User user)
	{
		// The User goes in as a Parcelable under the user key and is read back with
		// getParcelableExtra.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_ADD_USER);
		intent.putExtra(AddUserParameters.user.toString(), user);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;			
	}
	
	public static void CancelAddUser(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_ADD_USER);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	
	public static int RetrieveRecordingContent(Context context)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_RETRIEVERECORDINGCONTENT);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;			
	}
	
	public static void CancelRetrieveRecordingContent(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_RETRIEVERECORDINGCONTENT);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	
	public static int ScheduleRecording(Context context, Channel channel, String programid, int year, int month, int day, int hour, int min)
	{
		// The date and time values are passed through unchanged. No range check is made here, so
		// the task receives exactly what the caller gave, including month numbering.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_SCHEDULE_RECORDING);
		intent.putExtra(ScheduleRecordingParameters.channel.toString(), channel);
		intent.putExtra(ScheduleRecordingParameters.programid.toString(), programid);
		intent.putExtra(ScheduleRecordingParameters.year.toString(), year);
		intent.putExtra(ScheduleRecordingParameters.month.toString(), month);
		intent.putExtra(ScheduleRecordingParameters.day.toString(), day);
		intent.putExtra(ScheduleRecordingParameters.hour.toString(), hour);
		intent.putExtra(ScheduleRecordingParameters.min.toString(), min);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;			
	}
	
	public static void CancelScheduleRecording(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_SCHEDULE_RECORDING);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	
	public static int UnscheduleRecording(Context context, DataTvEvent event)
	{
		// Unschedules by DataTvEvent alone. On the service side, epgitem and channel arrive as
		// null, and year and month arrive as 0.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_UNSCHEDULE_RECORDING);
		intent.putExtra(UnscheduleRecordingParameters.datatvevent.toString(), event);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;			
	}
	
	public static int UnscheduleRecording(Context context, Channel channel, RMSEPGItem event, int year, int month)
	{
		// Unschedules by EPG item, channel, year and month. The datatvevent extra is left out, so
		// the task receives null for it.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_UNSCHEDULE_RECORDING);
		intent.putExtra(UnscheduleRecordingParameters.epgitem.toString(), event);
		intent.putExtra(UnscheduleRecordingParameters.channel.toString(), channel);
		intent.putExtra(UnscheduleRecordingParameters.year.toString(), year);
		intent.putExtra(UnscheduleRecordingParameters.month.toString(), month);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;			
	}

	public static void CancelUnscheduleRecording(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_UNSCHEDULE_RECORDING);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	
	public static int RetrieveEPG(Context context, Channel channel, int year, int month, int day)
	{
		// The channel and the three date ints are written under the RetrieveEPGParameters keys
		// that onProcessIntent reads.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_RETRIEVE_EPG);
		intent.putExtra(RetrieveEPGParameters.channel.toString(), channel);
		intent.putExtra(RetrieveEPGParameters.year.toString(), year);
		intent.putExtra(RetrieveEPGParameters.month.toString(), month);
		intent.putExtra(RetrieveEPGParameters.day.toString(), day);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;			
	}

	public static void CancelRetrieveEPG(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_RETRIEVE_EPG);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}

	public static int UpdateUser(Context context, User olduser, User newuser)
	{
		// Both the old and the new User are sent, so the task has the original record and its
		// replacement.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_USER_UPDATE);
		intent.putExtra(UpdateUserParameters.olduser.toString(), olduser);
		intent.putExtra(UpdateUserParameters.newuser.toString(), newuser);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;			
	}
	
	public static void CancelUpdateUser(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_USER_UPDATE);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	
	public static int SearchProgramsAndFacets(Context context, String query, boolean searchdescription)
	{
		// The searchdescription boolean is autoboxed here and unboxed in onProcessIntent.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_SEARCH_PROGRAMS_AND_FACETS);
		intent.putExtra(SearchProgramsAndFacetsParameters.query.toString(), query);
		intent.putExtra(SearchProgramsAndFacetsParameters.searchdescription.toString(), searchdescription);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;			
	}
	
	public static void CancelSearchProgramsAndFacets(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_SEARCH_PROGRAMS_AND_FACETS);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	
	public static int SearchCurrentPrograms(Context context, String query, boolean searchdescription)
	{
		// Same payload as SearchProgramsAndFacets, but under the current-program action and its
		// own parameter enum. The request is built into a SearchCurrentPrograms task.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_SEARCH_CURRENT_PROGRAM);
		intent.putExtra(SearchCurrentProgramsParameters.query.toString(), query);
		intent.putExtra(SearchCurrentProgramsParameters.searchdescription.toString(), searchdescription);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;			
	}
	
	public static void CancelSearchCurrentPrograms(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_SEARCH_CURRENT_PROGRAM);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}

	public static int WhatsOnTv(Context context)
	{
		// Sends no parameters. The service builds a WhatsOnTv task with its no-argument
		// constructor.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_WHATSONTV);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;			
	}
	
	public static void CancelWhatsOnTv(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_WHATSONTV);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	

	public static int RetrieveProgramInfo(Context context, Program program, Date selecteddate) {
		// The selected date is stored as a Serializable and cast back to Date in onProcessIntent.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_RETRIEVE_PROGRAM_INFO);
		intent.putExtra(RetrieveProgramInfoParameters.program.toString(), program);
		intent.putExtra(RetrieveProgramInfoParameters.date.toString(), selecteddate);
		int taskidcounter = GetAndUpdateTaskIdCounter();
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskidcounter);
		StartService(context, intent);
		return taskidcounter;
	}
	
	public static void CancelRetrieveProgramInfo(Context context, int taskid) {
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_RETRIEVE_PROGRAM_INFO);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	

	public static int ShareExternalContent(Context context, Intent shareintent)
	{
		// The task id is taken before the intent is built. The result is the same as in the other
		// helpers because the id is only attached afterwards.
		int taskid = GetAndUpdateTaskIdCounter();
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_SHARE_EXTERNAL_CONTENT);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		// The caller's share intent is nested as a Parcelable extra and handed unchanged to
		// ShareExternalMediaToSTB.
		intent.putExtra(ShareExternalContentParameters.intent.toString(), shareintent);
		StartService(context, intent);
		return taskid;
	}
	
	public static void CancelShareExternalContent(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_SHARE_EXTERNAL_CONTENT);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	
	
	public static int RetrieveCurrentProgram(Context context, ArrayList<Channel> items)
	{
		// The whole channel list is sent as one extra under the channels key. The service reads it
		// back with getParcelableArrayListExtra.
		int taskid = GetAndUpdateTaskIdCounter();
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_RETRIEVE_CURRENTPROGRAM);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		intent.putExtra(RetrieveCurrentProgramParameters.channels.toString(), items);
		StartService(context, intent);
		return taskid;
	}
	
	public static void CancelRetrieveCurrentProgram(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_RETRIEVE_CURRENTPROGRAM);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	
	public static int SearchProgram(Context context, String query, boolean searchdescription)
	{
		// Same query and flag as the other searches, but under ACTION_SEARCH_PROGRAM. The service
		// builds this request into a SearchPrograms task.
		int taskid = GetAndUpdateTaskIdCounter();
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_SEARCH_PROGRAM);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		intent.putExtra(SearchProgramParameters.query.toString(), query);
		intent.putExtra(SearchProgramParameters.searchdescription.toString(), searchdescription);
		StartService(context, intent);
		return taskid;
	}
	
	public static void CancelSearchProgram(Context context, int taskid)
	{
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_SEARCH_PROGRAM);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}
	
	public static int RetrieveCloudMessage(Context context)
	{
		// Sends no parameters. The service builds a RetrieveCloudMessage task with its no-argument
		// constructor.
		int taskid = GetAndUpdateTaskIdCounter();
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICE);
		intent.setAction(ACTION_RETRIEVE_CLOUDMESSAGE);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
		return taskid;
	}
	
	public static void CancelRetrieveCloudMessage(Context context, int taskid)
	{
		// Like the other cancel helpers, this carries only the action, the cancel category and the
		// caller's task id.
		Intent intent = getIntent(context);
		intent.addCategory(CATEGORY_TOSERVICECANCEL);
		intent.setAction(ACTION_RETRIEVE_CLOUDMESSAGE);
		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		StartService(context, intent);
	}



}
