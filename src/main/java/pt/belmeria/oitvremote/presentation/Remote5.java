/*
 * Implements the main remote-control screen: four inflated key pages shown in a looping ViewPager,
 * whose buttons send commands to the box through static STBRemoteControl calls. Taps go through
 * one click listener, while keys that can be held are driven by a touch listener that repeats
 * their command at per-key intervals as long as the finger stays still. Discovery, channel lists,
 * favorites and cloud messages are started as tasks that return ids, and their results come back
 * as broadcasts to resultreceiver and errorreceiver, which match those ids and refresh the status
 * bar through setuistbstate. Typed text reaches the box through a hidden edit text that a
 * background thread, running between onStart and onStop, empties one character at a time. Public
 * methods returning null or false are hooks for extra actions, results, errors and a menu item.
 */
package pt.belmeria.oitvremote.presentation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.adapters.FavoriteChannelGridViewAdapter;
import pt.belmeria.oitvremote.control.OiTVRemoteControl;
import pt.belmeria.oitvremote.discovery.FoundBoxs;
import pt.belmeria.oitvremote.epg.CurrentPrograms;
import pt.belmeria.oitvremote.epg.RecordingsSchedule;
import pt.belmeria.oitvremote.favorites.Favorites;
import pt.belmeria.oitvremote.interactive.MeoInteractivoBuffer;
import pt.belmeria.oitvremote.social.SocialActivity;
import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;
import pt.belmeria.stbconnection.stbinterface.RemoteKeyManager;
import pt.belmeria.stbconnection.stbinterface.STBConnectionManager;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.datamodel.CloudMessage;
import pt.belmeria.stbremote.datamodel.User;

public class Remote5 extends ActivityTemplate{
	
	/**
	 * Item ids for the options menu. onCreateOptionsMenu adds guide, favorites, recordings,
	 * configure, keyboard, interactive and help, plus experiments when onCreateOptionsMenuExternal
	 * returns true. onOptionsItemSelected dispatches on these values and returns false for any
	 * other id.
	 */
	private static final int MENU_MEOFRONT = 2;
	private static final int MENU_CONFIGURE = 3;
	private static final int MENU_GUIDE = 5;
	private static final int MENU_SEARCH = 6;
	private static final int MENU_REMOTE = 7;
	private static final int MENU_FAVS = 8;
	private static final int MENU_LOGIN = 9;
	private static final int MENU_HELP = 10;
	private static final int MENU_RECORDINGS = 11;
	private static final int MENU_KEYBOARD = 12;
	private static final int MENU_EXPERIMENTS = 13;
	private static final int MENU_GALLERY = 14;
	
	final String TAG = STBRemoteCurrentConfiguration.TAG;
	boolean DEBUG = false;
	/**
	 * While true, ACTION_UP treats a gesture as a tap when it recorded more than three moves that
	 * all share one coordinate, rather than as a drag.
	 */
	boolean archos_hack = true; 
	/**
	 * While true, the keys that can be held (arrows, channel, volume, rewind, forward) are sent
	 * only by touchlistener, and clicklistener skips them so one press is not sent twice. While
	 * false, touchlistener ignores every event and clicklistener sends these keys on click.
	 */
	boolean touchmode = true;
	/**
	 * Set the first time a discovery result opens the box list, so later discovery broadcasts
	 * reaching this activity instance do not open it again.
	 */
	boolean redirectedstbs = false;
	

	DialogLegal legaldialog;
	CloudMessageDialog cloudmessagedialog;
	TextView connectiontextview;
	String loggedintext = "Autenticado";
	TextView log_in;
	String address;
	boolean allchannelsloaded = false;
	boolean triedautoconnecting = false;
	
	int geral = 0;
	int logowall = 3;
	int zapping = 2;
	int numbers = 1;
	
	/**
	 * Middle of the adapter's 500 virtual positions, so the user can swipe about 250 pages either
	 * way before reaching an end. normalizepostion measures positions relative to it, so position
	 * 250 shows the first page.
	 */
	final int startingposition = 250;
	
	int currentscreen = geral;
	
	String connectedtext;
	String nowifitext;
	String disconnectedtext;
	String scanningtext;
	String connectingtext;
	/**
	 * Id returned by RetrieveCloudMessage in onStart, kept so that onStop can cancel that same
	 * request.
	 */
	private int cloudmessageid;
	
    EditText edittext;
    
	
	InputMethodManager imm;
	ViewPager viewPager;
    ViewGroup blocker;
    
	ImageView screenicon;
	ImageView wifiicon;
	ImageView stbicon;
	
	View numeralkeysv;
	View directionalkeysv;
	View misckeysv;
	View logowallv;

	/**
	 * Last virtual position reported by onPageSelected, in 0..499, not a page index. onStart feeds
	 * it to getClosestPage to find the way back to the first page.
	 */
	int currentpage = startingposition;
	
    /**
     * Only assigned when onCreate starts a discovery. The discovery result is matched by action
     * name in resultreceiver, not by this id.
     */
    private int stbdiscoverytaskid;

	public Remote5() {
		super();
		}
	
	// Maps a virtual pager position to one of the four page views
	int normalizepostion( int position )
	{
		// Returns (position - 250) mod 4 as a value in 0..3, used as an index into the four page
		// views. Even and odd positions are split, and each side of startingposition is handled
		// separately, so that negative differences still wrap forward. To the right: 250 gives 0,
		// 251 gives 1, 252 gives 2, 253 gives 3, 254 gives 0. To the left: 249 gives 3, 248 gives
		// 2, 247 gives 1, 246 gives 0.
		int pos = 0;
		if (position != startingposition)
		{
			boolean par = false;
			if (position % 2 == 0)
				par = true;
			
			int diff = position - startingposition;
			if (position > startingposition)				
			{
				if ( par )
				{
					// Even positions land on page 0 or page 2. A difference that is a multiple of
					// 4 gives page 0, as for 254; otherwise page 2, as for 252.
					if (diff % 4 == 0) 
						pos = 0;
					else
						pos = 2;
				}
				else
				{
					// For odd positions on the right, diff - 1 is a multiple of 4 for 251, 255 and
					// so on, which become page 1 after the increment below. Otherwise, as for 253
					// and 257, they become page 3.
					if ((diff - 1) % 4 == 0) 
						pos = 0;
					else
						pos = 2;
					pos++;
				}
			}
			else 
			{
				if ( par )
				{
					if (-diff % 4 == 0)
						pos = 0;
					else
						pos = 2;
				}
				else
				{
					// On the left the odd case takes the opposite choice. For 249, -diff is 1, so
					// pos becomes 2 and then 3. For 247, -diff is 3, so pos becomes 0 and then 1.
					if ((-diff - 1) % 4 == 0)
						pos = 2;
					else
						pos = 0;
					pos++;
				}
			}
			if (DEBUG)
				Log.e("oiremote", "position=" + position + " translated=" + pos);
		}
		return pos;
	}
	/**
	 * Returns a virtual position at most two steps from 'from' whose page index is 'to' (expected
	 * in 0..3), going the shorter way round the four-page cycle. From 253 (page 3) to 0 the diff
	 * is 3, so it steps forward once to 254, which is page 0. From 252 (page 2) the diff is 2,
	 * giving 254. From 251 (page 1) the diff is 1, giving 250. From page 0 to page 3 the diff is
	 * -3, so it steps back one.
	 */
	int getClosestPage(final int from, final int to)
	{
		int fromnormalized = normalizepostion(from);
		int diff = fromnormalized - to;
		if (diff >= 0)
		{
			if (diff == 3)
				return from + 1;
			else if (diff == 2)
				return from + 2;
			else if (diff == 1)
				return from - 1;
			else if (diff == 0)
				return from;
		}
		else
		{
			diff *= -1;
			if (diff == 3)
				return from - 1;
			else if (diff == 2)
				return from - 2;
			else if (diff == 1)
				return from + 1;
			else if (diff == 0)
				return from;
		}
		// Reached only when 'to' lies outside 0..3, so that the difference exceeds 3 either way.
		// In that case the raw difference is returned, not a position.
		return diff;
	}
	
	@Override
	public View findViewById(int id)
	{
		// The activity's own hierarchy is searched first, then the four pages. The pages are
		// inflated detached and join the window only when the pager instantiates them, so their
		// ids can be missing from the activity at first. The first match wins, in the order
		// directional, numeral, misc, logo wall. A lookup made before the pages are inflated in
		// onCreate must find its id in the activity layout, because the fallback dereferences the
		// page fields.
		View v = super.findViewById(id);
		if (v == null)
		{
			v = directionalkeysv.findViewById(id);
			if (v == null)
			{
				v = numeralkeysv.findViewById(id);
				if (v == null)
				{
					v = misckeysv.findViewById(id);
					if (v == null)
					{
						v = logowallv.findViewById(id);
						if (v == null)
							return null;
					}
				}
			}
		}
		return v;
		
	}
	@Override
	protected boolean overrideFeatures()	
	{
		return true;
	}

	public static final int MEDIA_IMAGE_REQUEST_CODE = 203948;
	/**
	 * Static and public so other screens can set it. The next onStart then steps the pager toward
	 * page 0, and onPageSelected clears the flag once page 0 is showing.
	 */
	public static boolean switch_to_first_screen = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order: status strings, the window feature and content, the detached pages and
		// pager, the hidden edit text, the connection status, key listeners, gallery sizing, and
		// finally broadcast receivers for the task actions.
		super.onCreate(savedInstanceState);

		connectedtext = getString(R.string.remote5_stbstatusconnected);
		nowifitext = getString(R.string.remote5_stbstatusnowifi);
		disconnectedtext = getString(R.string.remote5_stbstatusdisconnected);
		connectingtext = getString(R.string.remote5_stbstatusconnecting);
		scanningtext = getString(R.string.remote5_stbstatusscanning);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// requestWindowFeature must run before setContentView, because the platform refuses
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remote5);
		screenicon = (ImageView)findViewById(R.id.screen_icon);
		log_in = (TextView)findViewById(R.id.log_in);
		wifiicon = (ImageView)findViewById(R.id.wifi_icon);
		// Both status icons start in their off state and the box icon hidden. setuistbstate
		// switches them once the connection state is known.
		wifiicon.setImageResource(R.drawable.status_bar_wifi_off);
		stbicon = (ImageView)findViewById(R.id.box_icon);
		stbicon.setImageResource(R.drawable.status_bar_box_off);
		stbicon.setVisibility(View.INVISIBLE);
		blocker = (ViewGroup)findViewById(R.id.blocker);
		
		ViewGroup root = (ViewGroup)findViewById(R.id.remoteroot);
		// Inflated against root only to get layout parameters (attachToRoot is false).
		// MyPagerAdapter attaches these views as pages later.
		directionalkeysv = LayoutInflater.from(this).inflate(R.layout.viewpager_directionalkeys, root,false);
		numeralkeysv = LayoutInflater.from(this).inflate(R.layout.viewpager_numeralkeys, root,false);
		misckeysv = LayoutInflater.from(this).inflate(R.layout.viewpager_misckeys, root,false);
		logowallv = LayoutInflater.from(this).inflate(R.layout.viewpager_logowall, root,false);
				
		viewPager = (ViewPager)findViewById(R.id.horizontalgestures);
		// List order fixes the page indices: 0 directional, 1 numeral, 2 misc, 3 logo wall.
		// normalizepostion results, getClosestPage targets and the screen icons in onPageSelected
		// all depend on this order.
		ArrayList<View> views = new ArrayList<View>();
		views.add(directionalkeysv);
		views.add(numeralkeysv);
		views.add(misckeysv);
		views.add(logowallv);
		MyPagerAdapter adapter = new MyPagerAdapter(this, views);
		viewPager.setAdapter(adapter);
		// The adapter must be set first so the position exists. The pager then opens at the middle
		// of its 500 virtual positions.
		viewPager.setCurrentItem(startingposition);
		// Attached after the initial setCurrentItem, so that first selection does not reach
		// pagelistener. The screen icon keeps its layout default until the first swipe.
		viewPager.setOnPageChangeListener(pagelistener );
					
		// Receives typed text. keylistener forwards navigation keys pressed in it, and
		// keyboardrunnable drains its contents one character at a time.
		edittext = (EditText)findViewById(R.id.invisibileedittext); 
		edittext.setOnKeyListener(keylistener);
				
		hidekeyboard();
		
		address = getIntent().getStringExtra("address");

    	connectiontextview = (TextView) findViewById(R.id.text_connected);
    	
		// Tapping the connection status text opens the box list, whatever the current state.
		final View.OnClickListener connectiontextviewlistener = new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(Remote5.this, FoundBoxs.class);
	    		Remote5.this.startActivity(intent);
			}
		};
		connectiontextview.setOnClickListener(connectiontextviewlistener);

		// With Wi-Fi on and the box already connected, only the UI needs refreshing. Otherwise the
		// status shows scanning, and a discovery starts unless one is already running; its outcome
		// arrives as ACTION_STB_DISCOVERY in resultreceiver.
		if (STBRemoteCurrentConfiguration.isWifiOn(context))
		{
			STBConnectionManager.STBConnectionState state = STBConnectionCurrentConfiguration.getSTBState();
			if (state == STBConnectionManager.STBConnectionState.connected)
				setuistbstate(state);
			else
			{
				connectiontextview.setText(scanningtext);
				if (STBRemoteControl.isActionInProgress(STBRemoteControl.ACTION_STB_DISCOVERY) == false)
					stbdiscoverytaskid = STBRemoteControl.STBDiscovery(context,false);
			}
		}
        else
        	setuistbstate(STBConnectionManager.STBConnectionState.unavailable);

        // Every key goes to the one clicklistener, which dispatches on view id. Keys that also get
        // touchlistener are the ones that repeat while held in touch mode. Each _2 view is a
        // second view that sends the same command as its image key.
        ImageView iv = (ImageView) findViewById(R.id.key_back);
    	iv.setOnClickListener(clicklistener);
    	ImageView iv1 = (ImageView) findViewById(R.id.key_blue);
    	iv1.setOnClickListener(clicklistener);
    	ImageView iv2 = (ImageView) findViewById(R.id.key_channelup);
    	iv2.setOnClickListener(clicklistener);
    	iv2.setOnTouchListener(touchlistener);
    	ImageView iv3 = (ImageView) findViewById(R.id.key_channeldown);
    	iv3.setOnClickListener(clicklistener);
    	iv3.setOnTouchListener(touchlistener);
    	ImageView iv4 = (ImageView) findViewById(R.id.key_green);
    	iv4.setOnClickListener(clicklistener);
    	ImageView iv5 = (ImageView) findViewById(R.id.key_menu);
    	iv5.setOnClickListener(clicklistener);
    	ImageView iv6 = (ImageView) findViewById(R.id.key_ok);
    	iv6.setOnClickListener(clicklistener);
    	ImageView iv7 = (ImageView) findViewById(R.id.key_red);
    	iv7.setOnClickListener(clicklistener);
    	ImageView iv8 = (ImageView) findViewById(R.id.key_right);
    	iv8.setOnClickListener(clicklistener);
    	iv8.setOnTouchListener(touchlistener);
    	ImageView iv9 = (ImageView) findViewById(R.id.key_up);
    	iv9.setOnClickListener(clicklistener);
    	iv9.setOnTouchListener(touchlistener);
    	ImageView iv10 = (ImageView) findViewById(R.id.key_left);
    	iv10.setOnClickListener(clicklistener);
    	iv10.setOnTouchListener(touchlistener);
    	ImageView iv11 = (ImageView) findViewById(R.id.key_down);
    	iv11.setOnClickListener(clicklistener);
    	iv11.setOnTouchListener(touchlistener);
    	ImageView iv12 = (ImageView) findViewById(R.id.key_yellow);
    	iv12.setOnClickListener(clicklistener);
    	ImageView iv13 = (ImageView) findViewById(R.id.key_exit);
    	iv13.setOnClickListener(clicklistener);
    	
    	ImageView iv14 = (ImageView) findViewById(R.id.key_num1);
    	iv14.setOnClickListener(clicklistener);
    	ImageView iv15 = (ImageView) findViewById(R.id.key_num2);
    	iv15.setOnClickListener(clicklistener);
    	ImageView iv16 = (ImageView) findViewById(R.id.key_num3);
    	iv16.setOnClickListener(clicklistener);
    	ImageView iv17 = (ImageView) findViewById(R.id.key_num4);
    	iv17.setOnClickListener(clicklistener);
    	ImageView iv18 = (ImageView) findViewById(R.id.key_num5);
    	iv18.setOnClickListener(clicklistener);
    	ImageView iv19 = (ImageView) findViewById(R.id.key_num6);
    	iv19.setOnClickListener(clicklistener);
    	ImageView iv20 = (ImageView) findViewById(R.id.key_num7);
    	iv20.setOnClickListener(clicklistener);
    	ImageView iv21 = (ImageView) findViewById(R.id.key_num8);
    	iv21.setOnClickListener(clicklistener);
    	ImageView iv22 = (ImageView) findViewById(R.id.key_num9);
    	iv22.setOnClickListener(clicklistener);
    	ImageView iv23 = (ImageView) findViewById(R.id.key_num0);
    	iv23.setOnClickListener(clicklistener);
    	ImageView iv24 = (ImageView) findViewById(R.id.key_options);
    	iv24.setOnClickListener(clicklistener);
    	
    	ImageView iv25 = (ImageView) findViewById(R.id.key_volumedown);
    	iv25.setOnClickListener(clicklistener);
    	iv25.setOnTouchListener(touchlistener);
    	LinearLayout ll = (LinearLayout) findViewById(R.id.key_volumedown_2);
    	ll.setOnClickListener(clicklistener);
    	ll.setOnTouchListener(touchlistener);
    	
    	ImageView iv26 = (ImageView) findViewById(R.id.key_volumeup);
    	iv26.setOnClickListener(clicklistener);
    	iv26.setOnTouchListener(touchlistener);
    	LinearLayout ll1 = (LinearLayout) findViewById(R.id.key_volumeup_2);
    	ll1.setOnClickListener(clicklistener);
    	ll1.setOnTouchListener(touchlistener);
    	
    	ImageView iv27 = (ImageView) findViewById(R.id.key_channelup);
    	iv27.setOnClickListener(clicklistener);
    	ll1.setOnTouchListener(touchlistener);
    	LinearLayout ll2 = (LinearLayout) findViewById(R.id.key_channel_up_2);
    	ll2.setOnClickListener(clicklistener);
    	ll2.setOnTouchListener(touchlistener);
    	
    	ImageView iv28 = (ImageView) findViewById(R.id.key_channeldown);
    	iv28.setOnClickListener(clicklistener);
    	ll2.setOnTouchListener(touchlistener);
    	LinearLayout ll3 = (LinearLayout) findViewById(R.id.key_channel_down_2);
    	ll3.setOnClickListener(clicklistener);
    	ll3.setOnTouchListener(touchlistener);
    	
    	ImageView iv29 = (ImageView) findViewById(R.id.key_info);
    	iv29.setOnClickListener(clicklistener);
    	ImageView iv30 = (ImageView) findViewById(R.id.key_stop);
    	iv30.setOnClickListener(clicklistener);
    	ImageView iv31 = (ImageView) findViewById(R.id.key_playpause);
    	iv31.setOnClickListener(clicklistener);
    	ImageView iv32 = (ImageView) findViewById(R.id.key_playpause_2);
    	iv32.setOnClickListener(clicklistener);
    	ImageView iv33 = (ImageView) findViewById(R.id.key_record);
    	iv33.setOnClickListener(clicklistener);
    	ImageView iv34 = (ImageView) findViewById(R.id.key_record_2);
    	iv34.setOnClickListener(clicklistener);
    	ImageView iv35 = (ImageView) findViewById(R.id.key_rewind);
    	iv35.setOnClickListener(clicklistener);
    	iv35.setOnTouchListener(touchlistener);
    	RelativeLayout rl1 = (RelativeLayout)findViewById(R.id.key_rewind_2);
    	rl1.setOnClickListener(clicklistener);
    	rl1.setOnTouchListener(touchlistener);
    
    	ImageView iv36 = (ImageView) findViewById(R.id.key_forward);
    	iv36.setOnClickListener(clicklistener);
    	iv36.setOnTouchListener(touchlistener);
    	RelativeLayout rl11 = (RelativeLayout)findViewById(R.id.key_forward_2);
    	rl11.setOnClickListener(clicklistener);
    	rl11.setOnTouchListener(touchlistener);
    
    	ImageView iv37 = (ImageView) findViewById(R.id.key_lastchannel);
    	iv37.setOnClickListener(clicklistener);
    	ImageView iv38 = (ImageView) findViewById(R.id. key_vod);
    	iv38.setOnClickListener(clicklistener);
    	ImageView iv39 = (ImageView) findViewById(R.id. key_vod);
    	iv39.setOnClickListener(clicklistener);
    	ImageView iv40 = (ImageView) findViewById(R.id.key_guide);
    	iv40.setOnClickListener(clicklistener);
    	ImageView iv41 = (ImageView) findViewById(R.id.key_socialshare);
    	iv41.setOnClickListener(clicklistener);
    	ImageView iv42 = (ImageView) findViewById(R.id.key_playto);
    	iv42.setOnClickListener(clicklistener);
    	ImageView iv43 = (ImageView) findViewById(R.id.key_recordings);
    	iv43.setOnClickListener(clicklistener);
    	ImageView iv44 = (ImageView) findViewById(R.id.key_search);
    	iv44.setOnClickListener(clicklistener);
    	ImageView iv45 = (ImageView) findViewById(R.id.key_power);
    	iv45.setOnClickListener(clicklistener);

    	// Final so the layout listener below can read the gallery's height.
    	final HorizontalScrollView gallery = (HorizontalScrollView)findViewById(R.id.gallery);
    	ViewTreeObserver vto = gallery.getViewTreeObserver(); 

    	// Sizes the gallery buttons as squares once the gallery has a height
    	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
    	    @Override 
    	    public void onGlobalLayout() { 
    	        // Global layout fires on every layout pass. Until the gallery has a non-zero
    	        // height nothing happens, and the listener stays registered for the next pass.
    	        ViewTreeObserver obs = gallery.getViewTreeObserver(); 
    	        int h = gallery.getHeight();
    	        if (h > 0)
    	        {
        	        if (DEBUG)
        	        	Log.e("oiremote", "h=" + h);
        	        
        	        // 10 dp is converted to pixels for the screen density, for example 15 px at
        	        // density 1.5. Each gallery button becomes a square of the gallery height
        	        // minus that margin, so a 120 px gallery gives 105 x 105 px buttons.
        	        float fpx = 10;
        	        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fpx, getResources().getDisplayMetrics());
        	        
        	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(h - px, h - px);
        	        ImageView iv = (ImageView) findViewById(R.id.key_vod);
        	        iv.setLayoutParams(lp);
        	    	ImageView iv46 = (ImageView) findViewById(R.id.key_guide);
        	    	iv46.setLayoutParams(lp);
        	    	ImageView iv47 = (ImageView) findViewById(R.id.key_playto);
        	    	iv47.setLayoutParams(lp);
        	    	ImageView iv48 = (ImageView) findViewById(R.id.key_socialshare);
        	    	iv48.setLayoutParams(lp);
        	    	ImageView iv49 = (ImageView) findViewById(R.id.key_recordings);
        	    	iv49.setLayoutParams(lp);
        	    	ImageView iv50 = (ImageView) findViewById(R.id.key_search);
        	    	iv50.setLayoutParams(lp);
        	    	
        	        // Removed after the first sizing, so later layouts, including the ones these
        	        // setLayoutParams calls cause, do not size the buttons again.
        	        obs.removeGlobalOnLayoutListener(this);
    	        }
    	    }
    	});

    	// The download button sits in the logo wall page and starts a channel population task when
    	// tapped.
    	final Button downloadbutton = (Button)findViewById(R.id.logowallemptyviewbutton);
    	downloadbutton.setOnClickListener(downloadbuttonlistener );
    	
    	// Action names whose result and error broadcasts this screen receives. SetReceivers binds
    	// them to resultreceiver and errorreceiver, which tell them apart by intent action.
    	ArrayList<String> threadedactions = new ArrayList<String>();
		threadedactions.add(STBRemoteControl.ACTION_SEND_REMOTE_COMMAND);
		threadedactions.add(STBRemoteControl.ACTION_CONNECT_STB);
		threadedactions.add(STBRemoteControl.ACTION_RETRIEVECHANNELLIST);
		threadedactions.add(STBRemoteControl.ACTION_STB_DISCOVERY);
		threadedactions.add(STBRemoteControl.ACTION_STB_STATE);
		threadedactions.add(STBRemoteControl.ACTION_POPULATECHANNELLIST);
		threadedactions.add(STBRemoteControl.ACTION_SET_FAVORITE);
		threadedactions.add(STBRemoteControl.ACTION_USER_LOGOUT);
		threadedactions.add(STBRemoteControl.ACTION_USER_LOGIN);
		threadedactions.add(STBRemoteControl.ACTION_RETRIEVE_CLOUDMESSAGE);
		// A subclass can append action names through GetExternalActions. Null adds nothing.
		ArrayList<String> threadedactionsexternal = GetExternalActions();
		if (threadedactionsexternal != null)
			threadedactions.addAll(threadedactionsexternal);
		
		SetReceivers(threadedactions, resultreceiver, errorreceiver);
	}

	/**
	 * Hook for extra action names to register with the receivers. This class returns null, so only
	 * the built-in list applies.
	 */
	public ArrayList<String> GetExternalActions() {
		return null;
	}

	void showlegal()
	{
		// The dialog is kept in legaldialog so that onStop can dismiss it. The field is cleared
		// when the dialog is cancelled.
		legaldialog = new DialogLegal(this);
		DialogInterface.OnDismissListener dismisslistener = new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				if (DEBUG)
					Log.e("oiremote", "dismiss");
				legaldialog = null;
			}
		};

		DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				if (DEBUG)
					Log.e("oiremote", "cancel");
				legaldialog = null;
				// Cancelling the legal dialog ends the activity, so the remote is not usable
				// without a choice.
				finish();
			}
		};
		legaldialog.setOnCancelListener(cancellistener);
		DialogLegal.LegalChoice legallistener = new DialogLegal.LegalChoice() {

			public void onLegalChoice(boolean accepted) {
				if (accepted)
				{
					// Acceptance is stored first. The tutorial then starts only if it was never
					// shown, and is marked shown before it starts so it cannot open twice.
					STBRemoteCurrentConfiguration.setLegalAccepted(context);
					if (STBRemoteCurrentConfiguration.ShownTutorial(context) == false)
					{
						STBRemoteCurrentConfiguration.setShownTutorial(context);
					    Intent intent = new Intent(Remote5.this, Tutorial.class);
					    startActivity(intent);
					}
				}
				else
				{
					// Declining opens the address held in the legal string resource with whichever
					// app handles ACTION_VIEW for it.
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

	@Override
	public void onStart() {
		// Startup order matters: the legal check comes first, then the tutorial once, and only
		// after both a stored cloud message. A message therefore never covers the legal dialog or
		// the tutorial.
		super.onStart();
		if (STBRemoteCurrentConfiguration.AcceptedLegal(context) == false)
		{
			showlegal();
		}
		else
		{
			if (STBRemoteCurrentConfiguration.ShownTutorial(context) == false)
			{
				STBRemoteCurrentConfiguration.setShownTutorial(context);
			    Intent intent = new Intent(Remote5.this, Tutorial.class);
			    startActivity(intent);
			}
			else
			{
				CloudMessage cloudmsg = STBRemoteCurrentConfiguration.getCloudMessage(context);
				if (cloudmsg != null)
					showCloudMessage(cloudmsg);
			}
		}
		// A new cloud message request is made on every start. Its result reaches resultreceiver
		// and is shown there only when legal acceptance and the tutorial are done.
		cloudmessageid = STBRemoteControl.RetrieveCloudMessage(this);
		setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
		if (STBRemoteCurrentConfiguration.isUserLoggedIn(context))
			log_in.setVisibility(TextView.VISIBLE);
		else
			log_in.setVisibility(TextView.GONE);
		if (switch_to_first_screen)
		{
			if (DEBUG)
				Log.e("oiremote", "previous page=" + currentpage);
			// Moves one page in the direction getClosestPage suggests, and onPageSelected keeps
			// stepping by swypedirection until page 0 appears. From 252 (page 2), getClosestPage
			// gives 254, so the direction is +1 and the pager shows 253 and then 254. From 251 it
			// gives 250, so one step back is enough.
			int i = getClosestPage(currentpage, 0);
			if (i > currentpage)
				swypedirection = 1;
			else
				swypedirection = -1;
			viewPager.setCurrentItem(currentpage + swypedirection,true);
		}
		
		// The login label shows only when a user is logged in and the stored user has an account
		// name. Every other case hides it.
		if (STBRemoteCurrentConfiguration.isUserLoggedIn(context))
		{
			User user = STBRemoteCurrentConfiguration.getCurrentUser(context);
			if (user != null)
			{
				if (user.accountname != null)
				{
					String authe = getString(R.string.remote5_authenticated) + " " + STBRemoteCurrentConfiguration.getCurrentUser(context).accountname;
					log_in.setText(authe);
					log_in.setVisibility(TextView.VISIBLE);
				}
				else
					log_in.setVisibility(TextView.GONE);
			}
			else
				log_in.setVisibility(TextView.GONE);
		}
		else
			log_in.setVisibility(TextView.GONE);
		
		// Channels are requested only when a list is stored, with favorites first. The result is
		// matched by channellisttaskid before it fills the logo wall.
		if (STBRemoteCurrentConfiguration.isChannelsListAvailable(context))
			channellisttaskid = STBRemoteControl.RetrieveChannelList(context,ChannelsManager.SearchType.all,ChannelsManager.SortMethod.favoritesfirst);

		// A fresh thread is started when no loop is flagged as running. Because the loop also
		// checks that it is the current keyboardthread, an older thread still sleeping when
		// onStart runs again exits instead of polling alongside the new one.
		if (running == false)
		{
			running = true;
			keyboardthread = new Thread(keyboardrunnable);
			keyboardthread.start();
		}

		hidekeyboard();
	}
	
	@Override
	public void onResume() {
		// Refreshes the status on every resume and repeats the stored cloud message, but only once
		// the tutorial has been shown and legal terms accepted.
		super.onResume();
		setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
		if (STBRemoteCurrentConfiguration.ShownTutorial(context) && STBRemoteCurrentConfiguration.AcceptedLegal(context))
		{
			CloudMessage cloudmsg = STBRemoteCurrentConfiguration.getCloudMessage(context);
			if (cloudmsg != null)
				showCloudMessage(cloudmsg);
		}
	}
	
	void showCloudMessage(CloudMessage msg)
	{
		// At most one message dialog exists at a time. A message that arrives while one is open is
		// dropped, and the field is cleared on dismiss so the next message can show.
		if (cloudmessagedialog == null)
		{
			cloudmessagedialog = new CloudMessageDialog(context, msg);
			cloudmessagedialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					cloudmessagedialog = null;
				}});
			cloudmessagedialog.show();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (legaldialog != null)
			legaldialog.dismiss();
		// Clearing running ends the keyboard loop at its next check, within about one 200 ms poll.
		running = false;		
		HideBusyDialog();
		hidekeyboard();
		if (cloudmessagedialog != null)
		{
			cloudmessagedialog.dismiss();
			cloudmessagedialog = null;
		}
		// Cancels the channel population and cloud message tasks by the ids stored when this
		// screen started them.
		STBRemoteControl.CancelPopulateChannelList(context, populatechannelstaskid );
		STBRemoteControl.CancelRetrieveCloudMessage(context, cloudmessageid);
	}
	
	/**
	 * Ids of the latest population and channel list tasks. Broadcasts carrying other ids are
	 * ignored, so only the newest request updates the busy dialog or the grid.
	 */
	int populatechannelstaskid;
	int channellisttaskid;
	View.OnClickListener downloadbuttonlistener = new View.OnClickListener() {
		public void onClick(View v) {
			// Population needs network access. Progress and completion arrive as
			// ACTION_POPULATECHANNELLIST in resultreceiver, and cancelling the busy dialog cancels
			// the task by its id.
			if (STBRemoteCurrentConfiguration.isNetworkOn(context))
			{
				populatechannelstaskid = STBRemoteControl.PopulateChannelList(context);
				DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface arg0) {
						STBRemoteControl.CancelPopulateChannelList(context, populatechannelstaskid);
					}};
				TemplateUtil.ShowRequiredActionBusyDialog(context, reference, cancellistener, TemplateUtil.InformationType.channels);
			}
			else
				TemplateUtil.NoNetworkAlert(reference,null);
		}
	};

	AdapterView.OnItemClickListener gridviewlistener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped grid item is a Channel, and it is sent as a whole to SendRoseButton.
			Channel channel = (Channel)((Adapter)parent.getAdapter()).getItem(position);
			STBRemoteControl.SendRoseButton(context, channel);
		}
	};

	AdapterView.OnItemLongClickListener gridviewlonglistener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Final so the dialog callbacks below can change it. A long press toggles the
			// channel's favorite state after a yes/no dialog whose text has its REPLACE marker
			// swapped for the channel name.
			final Channel channel = (Channel)((Adapter)parent.getAdapter()).getItem(position);
			if (channel.isfavorite)
			{
				DialogInterface.OnClickListener yeslistener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The local Channel changes at once. The list is requested again when the
						// ACTION_SET_FAVORITE result reaches resultreceiver.
						channel.isfavorite = false;
						STBRemoteControl.SetFavorite(context, channel.acronym, false);
					}};
				String title = getString(R.string.remote5_removefavchanneltitle);
				String text = getString(R.string.remote5_removefavchanneltext).replace("REPLACE", channel.name);
				String yes = getString(R.string.remote5_removefavchannelyes);
				String no = getString(R.string.remote5_removefavchannelno);
				ShowAlertDialogYesNo(title, text, yes, yeslistener, no, null);
			}
			else
			{
				DialogInterface.OnClickListener yeslistener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						channel.isfavorite = true;
						STBRemoteControl.SetFavorite(context, channel.acronym, true);
						// Adding a favorite also asks for the list straight away, so
						// favorites-first ordering is refreshed; the later ACTION_SET_FAVORITE
						// result asks once more.
						channellisttaskid = STBRemoteControl.RetrieveChannelList(context,ChannelsManager.SearchType.all,ChannelsManager.SortMethod.favoritesfirst);
					}};
				String title = getString(R.string.remote5_addfavchanneltitle);
				String text = getString(R.string.remote5_addfavchanneltext).replace("REPLACE", channel.name);
				String yes = getString(R.string.remote5_addfavchannelyes);
				String no = getString(R.string.remote5_addfavchannelno);
				ShowAlertDialogYesNo(title, text, yes, yeslistener, no, null);
			}
			// Returning true consumes the long press, so the item click that would send the
			// channel does not also fire.
			return true;
		}
	};

	/**
	 * Only logs the gesture. Returning false leaves scrolling and item clicks to the grid.
	 */
	View.OnTouchListener gridviewtouchlistener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (DEBUG)
					Log.e("oiremote", "logowall action_down");
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				if (DEBUG)
					Log.e("oiremote", "logowall action_move");
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				if (DEBUG)
					Log.e("oiremote", "logowall action_up");
			}
			return false;
		}
	};

	void loadlogowallgridview(ArrayList<Channel> chans )
	{
		// A new adapter is built for every channel list result, so the grid always reflects the
		// latest matching task.
		GridView favoritechannelsgridview = (GridView)findViewById(R.id.allchannelsgridview);
		FavoriteChannelGridViewAdapter adapter = new FavoriteChannelGridViewAdapter(context,chans);
		favoritechannelsgridview.setAdapter(adapter);
		favoritechannelsgridview.setOnItemClickListener(gridviewlistener);
		favoritechannelsgridview.setOnTouchListener(gridviewtouchlistener );
		favoritechannelsgridview.setOnItemLongClickListener(gridviewlonglistener);
		
		TextView emptyview = (TextView)findViewById(R.id.logowallemptyview);
		Button downloadbutton = (Button)findViewById(R.id.logowallemptyviewbutton);
		// The empty text and download button show only for an empty list, which gives the user a
		// way to populate channels.
		if (chans.size() > 0)
		{
			emptyview.setVisibility(View.GONE);
			downloadbutton.setVisibility(View.GONE);
		}
		else
		{
			emptyview.setVisibility(View.VISIBLE);
			downloadbutton.setVisibility(View.VISIBLE);
		}
	}
	View.OnClickListener clicklistener = new View.OnClickListener() {
		public void onClick(View arg0) {
			// Dispatch is a chain of id tests where the first match wins. key_channeldown and
			// key_channelup are matched early, so the combined branches further down act only for
			// their _2 views.
			int id = arg0.getId();
		
			if (id == R.id.key_back)
			{
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.back,true,true);
				if (DEBUG)
					Log.e(TAG, "key_back");
			}
			else if (id == R.id.key_blue)
			{
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.blue,true,true);
				if (DEBUG)
					Log.e(TAG, "key_blue");
			}
			else if (id == R.id.key_channeldown)
			{
				// In touch mode this key is sent by touchlistener, so the click is ignored here to
				// avoid a second command. The same check guards every key that has a touch
				// listener.
				if (touchmode == false)
				{
					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.channel_down,true,true);
				}
				if (DEBUG)
					Log.e(TAG, "key_channelminus");
			}
			else if (id == R.id.key_channelup)
			{
				if (touchmode == false)
				{
					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.channel_up,true,true);
				}
				if (DEBUG)
					Log.e(TAG, "key_channelplus");
			}
			else if (id == R.id.key_green)
			{
				if (DEBUG)
					Log.e(TAG, "key_green");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.green,true,true);
			}
			else if (id == R.id.key_menu)
			{
				if (DEBUG)
					Log.e(TAG, "key_menu");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.menu,true,true);
			}
			else if (id == R.id.key_ok)
			{
				if (DEBUG)
					Log.e(TAG, "key_ok");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.ok,true,true);
			}
			else if (id == R.id.key_red)
			{
				if (DEBUG)
					Log.e(TAG, "key_red");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.red,true,true);
			}
			else if (id == R.id.key_up)
			{
				if (DEBUG)
					Log.e(TAG, "key_up");
				if (touchmode == false)
				{
					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.up,true,true);
				}
			}
			else if (id == R.id.key_right)
			{
				if (DEBUG)
					Log.e(TAG, "key_right");
				if (touchmode == false)
				{
					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.right,true,true);
				}
			}
			else if (id == R.id.key_down)
			{
				if (DEBUG)
					Log.e(TAG, "key_down");
				if (touchmode == false)
				{
					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.down,true,true);
				}
			}
			else if (id == R.id.key_left)
			{
				if (DEBUG)
					Log.e(TAG, "key_left");
				if (touchmode == false)
				{
					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.left,true,true);
				}
			}
			else if (id == R.id.key_yellow)
			{
				if (DEBUG)
					Log.e(TAG, "key_yellow");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.yellow,true,true);
			}
			else if (id == R.id.key_exit)
			{
				if (DEBUG)
					Log.e(TAG, "key_exit");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.exit,true,true);
			}
			else if (id == R.id.key_num1)
			{
				if (DEBUG)
					Log.e(TAG, "key_num1");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.number_1,true,true);
			}
			else if (id == R.id.key_num2)
			{
				if (DEBUG)
					Log.e(TAG, "key_num2");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.number_2,true,true);
			}
			else if (id == R.id.key_num3)
			{
				if (DEBUG)
					Log.e(TAG, "key_num3");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.number_3,true,true);
			}
			else if (id == R.id.key_num4)
			{
				if (DEBUG)
					Log.e(TAG, "key_num4");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.number_4,true,true);
			}
			else if (id == R.id.key_num5)
			{
				if (DEBUG)
					Log.e(TAG, "key_num5");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.number_5,true,true);
			}
			else if (id == R.id.key_num6)
			{
				if (DEBUG)
					Log.e(TAG, "key_num6");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.number_6,true,true);
			}
			else if (id == R.id.key_num7)
			{
				if (DEBUG)
					Log.e(TAG, "key_num7");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.number_7,true,true);
			}
			else if (id == R.id.key_num8)
			{
				if (DEBUG)
					Log.e(TAG, "key_num8");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.number_8,true,true);
			}
			else if (id == R.id.key_num9)
			{
				if (DEBUG)
					Log.e(TAG, "key_num9");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.number_9,true,true);
			}
			else if (id == R.id.key_num0)
			{
				if (DEBUG)
					Log.e(TAG, "key_num0");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.number_0,true,true);
			}
			else if (id == R.id.key_options)
			{
				if (DEBUG)
					Log.e(TAG, "key_options");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.options,true,true);
			}
			else if (id == R.id.key_volumedown || id == R.id.key_volumedown_2)
			{
				if (DEBUG)
					Log.e(TAG, "key_volumedown");
				if (touchmode == false)
				{
					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.volume_down,true,true);
				}
			}
			else if (id == R.id.key_volumeup || id == R.id.key_volumeup_2)
			{
				if (DEBUG)
					Log.e(TAG, "key_volumeup");
				if (touchmode == false)
				{
					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.volume_up,true,true);
				}
			}
			else if (id == R.id.key_channeldown || id == R.id.key_channel_down_2 )
			{
				if (DEBUG)
					Log.e(TAG, "key_channeldown");
				if (touchmode == false)
				{
					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.channel_down,true,true);
				}
			}
			else if (id == R.id.key_channelup || id == R.id.key_channel_up_2)
			{
				if (DEBUG)
					Log.e(TAG, "key_channelup");
				if (touchmode == false)
				{
					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.channel_up,true,true);
				}
			}
			else if (id == R.id.key_info)
			{
				if (DEBUG)
					Log.e(TAG, "key_info");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.info,true,true);
			}
			else if (id == R.id.key_stop)
			{
				if (DEBUG)
					Log.e(TAG, "key_stop");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.stop,true,true);
			}
			else if (id == R.id.key_playpause || id == R.id.key_playpause_2)
			{
				if (DEBUG)
					Log.e(TAG, "key_playpause");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.playpause,true,true);
			}
			else if (id == R.id.key_record || id == R.id.key_record_2)
			{
				if (DEBUG)
					Log.e(TAG, "key_record");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.record,true,true);
			}
			else if (id == R.id.key_rewind || id == R.id.key_rewind_2)
			{
				if (DEBUG)
					Log.e(TAG, "key_rewind");
				if (touchmode == false)
				{
					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.rewind,true,true);
				}
			}
			else if (id == R.id.key_forward || id == R.id.key_forward_2)
			{
				if (DEBUG)
					Log.e(TAG, "key_forward");
				if (touchmode == false)
				{
					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.forward,true,true);
				}
			}
			else if (id == R.id.key_lastchannel)
			{
				if (DEBUG)
					Log.e(TAG, "key_lastchannel");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.last_channel,true,true);
			}
			else if (id == R.id.key_vod)
			{
				if (DEBUG)
					Log.e(TAG, "key_vod");
				// key_vod is sent through SendRoseButton with a command, not through
				// SendRemoteCommand like the other keys.
				STBRemoteControl.SendRoseButton(context, RemoteKeyManager.RemoteCommand.vod);
			}
			else if (id == R.id.key_guide)
			{
				if (DEBUG)
					Log.e(TAG, "key_guide");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.guide,true,true);
			}
			else if (id == R.id.key_socialshare)
			{
				if (DEBUG)
					Log.e(TAG, "key_socialshare");
				// Sharing opens its own screen only with network access and a connected box; see
				// handle_socialshare.
				handle_socialshare();
			}
			else if (id == R.id.key_playto)
			{
				if (DEBUG)
					Log.e(TAG, "key_playto");
				startgallery();
			}
			else if (id == R.id.key_recordings)
			{
				if (DEBUG)
					Log.e(TAG, "key_recordings");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.recordings,true,true);
			}
			else if (id == R.id.key_search)
			{
				if (DEBUG)
					Log.e(TAG, "key_search");
				// The on-screen keyboard opens before search is sent, so that text typed next goes
				// through the hidden edit text and keyboardrunnable.
				showkeyboard();
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.search,true,true);
			}
			else if (id == R.id.key_power)
			{
				if (DEBUG)
					Log.e(TAG, "key_power");
				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.power,true,true);
			}
			// Every click ends by refreshing the status bar and blocker from the shared connection
			// state.
			setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
		}
	};
	
	void setkeydown()
	{
		if (DEBUG)
			Log.e("oiremote", "setting key down " + touchedview);
		// Does nothing when no key is being touched. ImageView keys swap their image to the
		// selected artwork and the _2 groups swap their background. Any other id keeps its current
		// artwork.
		if (touchedview != null)
		{
	    	int id = touchedview.getId();
			if (touchedview instanceof ImageView)
			{
				ImageView iview = (ImageView)touchedview;
				if (id == R.id.key_channelup)
					iview.setImageResource(R.drawable.channel_up_selected);
				else if (id == R.id.key_channeldown)
					iview.setImageResource(R.drawable.channel_down_selected);
				else if (id == R.id.key_up)
					iview.setImageResource(R.drawable.seta_up_selected);
				else if (id == R.id.key_down)
					iview.setImageResource(R.drawable.seta_down_selected);
				else if (id == R.id.key_left)
					iview.setImageResource(R.drawable.seta_left_selected);
				else if (id == R.id.key_right)
					iview.setImageResource(R.drawable.seta_right_selected);
				else if (id == R.id.key_volumedown)
					iview.setImageResource(R.drawable.volume_down_selected);
				else if (id == R.id.key_volumeup)
					iview.setImageResource(R.drawable.volume_up_selected);
				else if (id == R.id.key_rewind)
					iview.setImageResource(R.drawable.rewind_selected_a);
				else if (id == R.id.key_forward)
					iview.setImageResource(R.drawable.forward_selected_a);
			}
			else if (touchedview instanceof ViewGroup)
			{
				ViewGroup iview = (ViewGroup)touchedview;
				if (id == R.id.key_volumeup_2)
					iview.setBackgroundResource(R.drawable.volume_up_selected_a);
				else if (id == R.id.key_channel_up_2)
					iview.setBackgroundResource(R.drawable.channel_down_cut_selected);
				else if (id == R.id.key_volumedown_2)
					iview.setBackgroundResource(R.drawable.volume_down_selected_a);
				else if (id == R.id.key_forward_2)
					iview.setBackgroundResource(R.drawable.forward_selected);
				else if (id == R.id.key_rewind_2)
					iview.setBackgroundResource(R.drawable.rewind_selected);
				else if (id == R.id.key_channel_down_2)
					iview.setBackgroundResource(R.drawable.channel_down_cut_selected);
			}
		}
	}
	/**
	 * Key currently shown pressed. It is set on ACTION_DOWN and cleared by either setkeyup, so a
	 * release that finds it null changes nothing.
	 */
	View touchedview;
	void setkeyup(View view)
	{
		if (DEBUG)
			Log.e("oiremote", "setting key up " + touchedview);
		if (touchedview != null)
		{
	    	// The artwork is chosen from the id of the view passed in but applied to touchedview.
	    	// Afterwards touchedview is cleared, so a following setkeyup() has nothing to reset.
	    	int id = view.getId();
			if (touchedview instanceof ImageView)
			{
				ImageView iview = (ImageView)touchedview;
				if (id == R.id.key_channelup)
					iview.setImageResource(R.drawable.channel_up);
				else if (id == R.id.key_channeldown)
					iview.setImageResource(R.drawable.channel_down);
				else if (id == R.id.key_up)
					iview.setImageResource(R.drawable.seta_up);
				else if (id == R.id.key_down)
					iview.setImageResource(R.drawable.seta_down);
				else if (id == R.id.key_left)
					iview.setImageResource(R.drawable.seta_left);
				else if (id == R.id.key_right)
					iview.setImageResource(R.drawable.seta_right);
				else if (id == R.id.key_volumedown)
					iview.setImageResource(R.drawable.volume_down);
				else if (id == R.id.key_volumeup)
					iview.setImageResource(R.drawable.volume_up);
				else if (id == R.id.key_rewind)
					iview.setImageResource(R.drawable.rewind);
				else if (id == R.id.key_forward)
					iview.setImageResource(R.drawable.forward);
			}
			else if (touchedview instanceof ViewGroup)
			{
				ViewGroup iview = (ViewGroup)touchedview;
				if (id == R.id.key_volumeup_2)
					iview.setBackgroundResource(R.drawable.volume_up_a);
				else if (id == R.id.key_channel_up_2)
					iview.setBackgroundResource(R.drawable.layouts_normal);
				else if (id == R.id.key_volumedown_2)
					iview.setBackgroundResource(R.drawable.volume_down_a);
				else if (id == R.id.key_forward_2)
					iview.setBackgroundResource(R.drawable.forward_cut);
				else if (id == R.id.key_rewind_2)
					iview.setBackgroundResource(R.drawable.rewind_cut);
				else if (id == R.id.key_channel_down_2)
					iview.setBackgroundResource(R.drawable.layouts_normal);
			}
		}
		touchedview = null;
	}
	void setkeyup()
	{
		if (DEBUG)
			Log.e("oiremote", "setting key up " + touchedview);
		if (touchedview != null)
		{
	    	// Same restoration, keyed by touchedview's own id. pagelistener uses it where no event
	    	// view is at hand, releasing a key whose touch a swipe interrupted.
	    	int id = touchedview.getId();
			if (touchedview instanceof ImageView)
			{
				ImageView iview = (ImageView)touchedview;
				if (id == R.id.key_channelup)
					iview.setImageResource(R.drawable.channel_up);
				else if (id == R.id.key_channeldown)
					iview.setImageResource(R.drawable.channel_down);
				else if (id == R.id.key_up)
					iview.setImageResource(R.drawable.seta_up);
				else if (id == R.id.key_down)
					iview.setImageResource(R.drawable.seta_down);
				else if (id == R.id.key_left)
					iview.setImageResource(R.drawable.seta_left);
				else if (id == R.id.key_right)
					iview.setImageResource(R.drawable.seta_right);
				else if (id == R.id.key_volumedown)
					iview.setImageResource(R.drawable.volume_down);
				else if (id == R.id.key_volumeup)
					iview.setImageResource(R.drawable.volume_up);
				else if (id == R.id.key_rewind)
					iview.setImageResource(R.drawable.rewind);
				else if (id == R.id.key_forward)
					iview.setImageResource(R.drawable.forward);
			}
			else if (touchedview instanceof ViewGroup)
			{
				ViewGroup iview = (ViewGroup)touchedview;
				if (id == R.id.key_volumeup_2)
					iview.setBackgroundResource(R.drawable.volume_up_a);
				else if (id == R.id.key_channel_up_2)
					iview.setBackgroundResource(R.drawable.layouts_normal);
				else if (id == R.id.key_volumedown_2)
					iview.setBackgroundResource(R.drawable.volume_down_a);
				else if (id == R.id.key_forward_2)
					iview.setBackgroundResource(R.drawable.forward_cut);
				else if (id == R.id.key_rewind_2)
					iview.setBackgroundResource(R.drawable.rewind_cut);
				else if (id == R.id.key_channel_down_2)
					iview.setBackgroundResource(R.drawable.layouts_normal);
			}
		}
		touchedview = null;
	}
	/**
	 * Pixel limits on finger movement. A hold repeats, and a tap sends, only while movement stays
	 * under 10 px on each axis.
	 */
	int touchdevxthreshold = 10;
	int touchdevythreshold = 10;
	
	/**
	 * Coordinates of the ACTION_MOVE events since the last ACTION_DOWN. ACTION_DOWN clears them,
	 * and their spread decides whether the finger counts as still.
	 */
	ArrayList<Integer> touchesx = new ArrayList<Integer>();
	ArrayList<Integer> touchesy = new ArrayList<Integer>();
	// Standard deviation of the recorded touch coordinates
	double deviation( ArrayList<Integer> array )
	{
		// Population standard deviation: the average, then the square root of the mean squared
		// distance from it. For x samples 100, 102 and 104 the average is 102, the squares are 4,
		// 0 and 4, and the result is sqrt(8/3), about 1.63. An empty list gives 0/0, which is NaN.
		// Callers pass only lists just appended to, or ones longer than three.
		float avgx = 0;
    	float sumx = 0;
    	int xcount = 0;
		for (int d : array)
    	{
    		sumx += d;
    		xcount++;
    	}
    	if (xcount > 0)
    		avgx = sumx / xcount;
    	float devsumx = 0;
    	for (int d : array)
    	{
    		devsumx += Math.pow(Math.abs(d) - avgx , 2);
    	}
    	return Math.sqrt(devsumx / xcount);
	}
	/**
	 * Where the gesture began. ACTION_UP compares the lift point with these to tell a tap from a
	 * drag.
	 */
	float firstx;
	float firsty;
	/**
	 * Time of the last repeated command in the current hold. While it is 0, the first repeat fires
	 * at once because now - 0 exceeds every interval.
	 */
	long lasttouch = 0;
	/**
	 * Time of ACTION_DOWN. Used for the 300 ms hold delay and the 60 ms minimum tap length.
	 */
	long firsttouch = 0;
	/**
	 * True until the first command of a gesture is sent. It is passed as the last argument of
	 * SendRemoteCommand, so within a hold only the first command carries true.
	 */
	boolean touchvibration;
	/**
	 * hadmoves records any ACTION_MOVE in the gesture, and sentcommand records a repeat sent
	 * during it. Together they decide whether ACTION_UP still sends a tap.
	 */
	boolean hadmoves = false;
	boolean sentcommand = false;
	View.OnTouchListener touchlistener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// With touch mode off, clicklistener sends these keys instead, so every event is left
			// to the view.
			if (touchmode == false)
				return false;
			int y = (int)event.getY();
	    	int x = (int)event.getX();
	    	// Resets all per-gesture state and shows the key pressed. The listener still returns
	    	// false here, so the view's own press and click handling keeps working.
	    	if (event.getAction() == MotionEvent.ACTION_DOWN)
	    	{
	    		if (DEBUG)
	    			Log.e("oiremote", "remote4 touch MotionEvent.ACTION_DOWN");
	    		firstx = event.getX();
	    		firsty = event.getY();
	    		touchvibration = true;
	    		touchesx.clear();
	    		touchesy.clear();
	    		firsttouch = Calendar.getInstance().getTimeInMillis();
	    		touchedview = v;
	    		setkeydown();
	    		hadmoves = false;
	    		sentcommand = false;
	    	}
	    	if (event.getAction() == MotionEvent.ACTION_MOVE)
	    	{
	    		if (DEBUG)
	    			Log.e("oiremote", "remote4 touch MotionEvent.ACTION_MOVE");
	    		
	    		hadmoves = true;
	    		touchesx.add(x);
	    		touchesy.add(y);
	    		// Nothing repeats until 300 ms after ACTION_DOWN. Earlier moves only collect
	    		// points and fall through to return false.
	    		long now = Calendar.getInstance().getTimeInMillis();
	    		long timediff = now - firsttouch;
	    		if (DEBUG)
		    		Log.e("oiremote", "move timediff=" + timediff );
	    		// A long press repeats the key while the finger stays still
	    		if (timediff >= 300)
	    		{
		    		double devx = deviation(touchesx);
		    		double devy = deviation(touchesy);
		    		if (DEBUG)
		    			Log.e("oiremote", "devx=" + devx + " devy=" + devy );
		    		boolean allowed = false;
		    		// A hold is allowed when the finger jitters under 10 px on each axis but has
		    		// moved at least slightly, or when more than three samples are all identical.
		    		// A single sample always has zero deviation, so the first test needs at least
		    		// two differing samples.
		    		if (devx < touchdevxthreshold && devy < touchdevythreshold && (devx != 0 || devy != 0))
		    		{
		    			allowed = true;
		    		}
		    		else if (touchesx.size() > 3 && devx == 0 && devy == 0)
		    		{
		    			allowed = true;
		    		}
		    		if (allowed)
		    		{
		    			if (DEBUG)
		    				Log.e("oiremote", "allowed");
		    			// Marks the gesture as handled by repeats, so ACTION_UP sends no extra tap
		    			// command.
		    			sentcommand = true;
		    			if (v.getId() == R.id.key_volumedown || v.getId() == R.id.key_volumedown_2
		    					|| v.getId() == R.id.key_volumeup || v.getId() == R.id.key_volumeup_2)
		    			{
			    			// Repeat intervals differ by key: volume every 100 ms, channel and
			    			// arrows every 1000 ms, rewind and forward every 2000 ms. A held
			    			// volume key first allowed at 320 ms fires then, and fires again on
			    			// the first allowed move more than 100 ms later, for example at 430
			    			// ms.
			    			if (now - lasttouch > 100)
		    				{
		    					if (DEBUG)
		    						Log.e("oiremote", "volumekeys toque");
		    					lasttouch = now;
		    					if (v.getId() == R.id.key_volumedown || v.getId() == R.id.key_volumedown_2)
		        				{
		        					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.volume_down,false,touchvibration);
		        				}
		        				else if (v.getId() == R.id.key_volumeup || v.getId() == R.id.key_volumeup_2)
		        				{
		        					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.volume_up,false,touchvibration);
		        				}
		    				}
		    			}
		    			else if (v.getId() == R.id.key_channelup || v.getId() == R.id.key_channel_up_2
		    					|| v.getId() == R.id.key_channeldown || v.getId() == R.id.key_channel_down_2)
		    			{
		    				if (now - lasttouch > 1000)
		    				{
		    					lasttouch = now;
		        				if (v.getId() == R.id.key_channelup || v.getId() == R.id.key_channel_up_2)
		        				{
		        					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.channel_up,false,touchvibration);
		        				}
		        				else if (v.getId() == R.id.key_channeldown || v.getId() == R.id.key_channel_down_2)
		        				{
		        					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.channel_down,false,touchvibration);
		        				}
		    				}
		    			}
		    			else if (v.getId() == R.id.key_rewind || v.getId() == R.id.key_rewind_2
		    					|| v.getId() == R.id.key_forward || v.getId() == R.id.key_forward_2)
		    			{
		    				if (now - lasttouch > 2000)
		    				{
		    					lasttouch = now;
		    					if (v.getId() == R.id.key_rewind || v.getId() == R.id.key_rewind_2)
		        				{
		        					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.rewind,false,touchvibration);
		        				}
		        				else if (v.getId() == R.id.key_forward || v.getId() == R.id.key_forward_2)
		        				{
		        					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.forward,false,touchvibration);
		        				}
		    				}
		    			}
		    			else if (v.getId() == R.id.key_up || v.getId() == R.id.key_down 
		    					|| v.getId() == R.id.key_right || v.getId() == R.id.key_left)
		    			{
		    				if (now - lasttouch > 1000)
		    				{
		    					lasttouch = now;
		    					if (v.getId() == R.id.key_up)
		        					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.up,false,touchvibration);
		        				else if (v.getId() == R.id.key_down)
		        					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.down,false,touchvibration);
		        				else if (v.getId() == R.id.key_left)
		        					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.left,false,touchvibration);
		        				else if (v.getId() == R.id.key_right)
		        					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.right,false,touchvibration);
		    				}
		    			}
		    			// Returns true to consume the move while repeating. A move that fails the
		    			// stillness test returns false and sends nothing.
		    			touchvibration = false;
		    			return true;
		    		}
		    		else
		    			return false;
	    		}
	    	}
	    	else if (event.getAction() == MotionEvent.ACTION_UP)
	    	{
	    		if (DEBUG)
	    			Log.e("oiremote", "remote4 touch MotionEvent.ACTION_UP");
	    		// Pressed artwork is released before any command is decided, so the key looks
	    		// released even when no command follows.
	    		setkeyup(v);
	    		setkeyup();
	    		long now = Calendar.getInstance().getTimeInMillis();
	    		long diff = now - firsttouch;
	    		if (DEBUG)
	    			Log.e("oiremote", "up down diff=" + diff);
	    		if (hadmoves && sentcommand == false)
	    		{
	    			// Some devices report moves with identical coordinates; treat those as a tap
	    			if (archos_hack)
	    			{
	    				if (DEBUG)
	    					Log.e("oiremote", "archos hack");
		    			if (DEBUG)
		    				Log.e("oiremote", "touchesx size=" + touchesx.size() + " touchesy size=" + touchesy.size());
	    				// Needs more than three samples, the same count the move test uses, before
	    				// identical coordinates turn the gesture back into a tap by clearing
	    				// hadmoves.
	    				if (touchesx.size() > 3)
	    				{
	    					double devx = deviation(touchesx);
	    		    		double devy = deviation(touchesy);
	    		    		if (devx == 0 && devy == 0)
	    		    		{
	    		    			if (DEBUG)
	    		    				Log.e("oiremote", "archos hack allowing");
	    		    			hadmoves = false;
	    		    		}
	    				}
	    			}
	    		}
	    		
	    		// A tap is judged only when no repeat was sent. The press must last at least 60 ms
	    		// and end within 10 px of where it began. Down at (50,50) and up at (55,48) after
	    		// 120 ms gives distances 5 and 2, so the command is sent once. The same touch
	    		// lifted after 40 ms sends nothing.
	    		if (hadmoves == false || (hadmoves && sentcommand == false))
	    		{
		    		if (diff >= 60)
		    		{
			    		double devx = firstx - x;
			    		double devy = firsty - y;
			    		devx = Math.abs(devx);
			    		devy = Math.abs(devy);
						if (DEBUG)
							Log.e("oiremote", "remote4 devx=" + devx + " devy=" + devy);
						if (devx < touchdevxthreshold && devy < touchdevythreshold)
	    				{
							if (DEBUG)
								Log.e("oiremote", "actionup allowed");
							if (v.getId() == R.id.key_volumedown || v.getId() == R.id.key_volumedown_2
			    					|| v.getId() == R.id.key_volumeup || v.getId() == R.id.key_volumeup_2)
							{
								if (DEBUG)
									Log.e("oiremote", "volumekeys toque");
			        			if (v.getId() == R.id.key_volumedown || v.getId() == R.id.key_volumedown_2)
			        			{
			        				if (DEBUG)
			        					Log.e("oiremote", "volumekeys down");
			        				STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.volume_down,false,touchvibration);
			        			}
			        			else if (v.getId() == R.id.key_volumeup || v.getId() == R.id.key_volumeup_2)
			        			{
			        				if (DEBUG)
			        					Log.e("oiremote", "volumekeys up");
		        					STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.volume_up,false,touchvibration);
			        			}
							}
							else if (v.getId() == R.id.key_channelup || v.getId() == R.id.key_channel_up_2
			    					|| v.getId() == R.id.key_channeldown || v.getId() == R.id.key_channel_down_2)
							{
				        		if (v.getId() == R.id.key_channelup || v.getId() == R.id.key_channel_up_2)
				        			STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.channel_up,false,touchvibration);
				        		else if (v.getId() == R.id.key_channeldown || v.getId() == R.id.key_channel_down_2)
				        			STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.channel_down,false,touchvibration);
							}
							else if (v.getId() == R.id.key_rewind || v.getId() == R.id.key_rewind_2
			    					|| v.getId() == R.id.key_forward || v.getId() == R.id.key_forward_2)
							{
				        		if (v.getId() == R.id.key_rewind || v.getId() == R.id.key_rewind_2)
				        			STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.rewind,false,touchvibration);
				        		else if (v.getId() == R.id.key_forward || v.getId() == R.id.key_forward_2)
				        			STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.forward,false,touchvibration);
							}
							else if (v.getId() == R.id.key_up || v.getId() == R.id.key_down 
			    					|| v.getId() == R.id.key_right || v.getId() == R.id.key_left)
							{
				        		if (v.getId() == R.id.key_up)
				        			STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.up,false,touchvibration);
				        		else if (v.getId() == R.id.key_down)
				        			STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.down,false,touchvibration);
				        		else if (v.getId() == R.id.key_left)
				        			STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.left,false,touchvibration);
				        		else if (v.getId() == R.id.key_right)
				        			STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.right,false,touchvibration);
							}
							// The command uses touchvibration, which is still true for a tap,
							// since no repeat has cleared it.
							touchvibration = false;
							return true;
	    				}
		    			else
		    				return false;
		    		}
	    		}
	    		// Reached when neither tap branch returned, for example on a press shorter than 60
	    		// ms or after repeats. Clears the repeat timer and the move flag, then refreshes
	    		// the status.
	    		lasttouch = 0;
	    		hadmoves = false;
	    		setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
	    	}
	    	return false;
		}
	};
	

	private BroadcastReceiver resultreceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	// Every broadcast first refreshes the status from the shared connection state and is
	    	// then dispatched by action name. After any branch the intent also goes to
	    	// onResultReceivedExternal, whose return value is ignored.
	    	String action = intent.getAction();
	    	setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
	    	if (action.equals(STBRemoteControl.ACTION_SEND_REMOTE_COMMAND))
	    		setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
	    	else if (action.equals(STBRemoteControl.ACTION_RETRIEVE_CLOUDMESSAGE))
	    	{
	    		if (STBRemoteCurrentConfiguration.AcceptedLegal(context) && STBRemoteCurrentConfiguration.ShownTutorial(context))
	    		{
	    			// The message is shown only after legal acceptance and the tutorial, matching
	    			// the rule used in onStart and onResume.
	    			CloudMessage msg = (CloudMessage) intent.getParcelableExtra(STBRemoteControl.ACTION_RETRIEVE_CLOUDMESSAGE);
	    			if (msg != null)
	    				showCloudMessage(msg);
	    		}
	    	}
	    	else if (action.equals(STBRemoteControl.ACTION_CONNECT_STB))
	    		setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
	    	else if (action.equals(STBRemoteControl.ACTION_STB_STATE))
	    		setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
	    	else if (action.equals(STBRemoteControl.ACTION_RETRIEVECHANNELLIST))
			{
				// Only the list from the latest RetrieveChannelList call is loaded. Results from
				// earlier calls carry older ids and are skipped.
				int id = intent.getIntExtra(STBRemoteControl.EXTRA_TASKID, -1);
				if (id == channellisttaskid)
				{
					ArrayList<Channel> channels = intent.getParcelableArrayListExtra(action);
					loadlogowallgridview(channels);
				}
			}
	    	else if (action.equals(STBRemoteControl.ACTION_MEOFRONT_POPULATION)) 
	    	{
				// Progress from 1 to 100 updates the busy dialog. -1 means finished: the dialog
				// closes and the interactive buffer screen opens. 0 and any other value are
				// ignored.
				int progress = intent.getIntExtra(STBRemoteControl.EXTRA_PROGRESS,-1);
				if (DEBUG)
					Log.e("oiremote", "progress=" + progress);
				if (progress > 0 && progress <= 100)
				{
					SetBusyDialogProgress(progress);
				}
				else if (progress == -1)
				{
					HideBusyDialog();
					intent = new Intent(reference, MeoInteractivoBuffer.class);
		    		intent.putExtra("origin", "remote");
					startActivity(intent);
				}
			}
	    	else if (action.equals(STBRemoteControl.ACTION_STB_DISCOVERY))
	    	{
				// Only the final discovery broadcast is acted on: the one that carries the box
				// list and no progress extra.
				if (intent.hasExtra(STBRemoteControl.EXTRA_PROGRESS) == false && intent.hasExtra(action))
				{
					setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
					ArrayList<DataBoxInfo> stblist = intent.getParcelableArrayListExtra(action);
								
					if (stblist.size() > 0)
					{
						boolean inuse = false;
						for (DataBoxInfo dbi : stblist)
						{
							if (dbi.getInUse() > 0)
							{
								inuse = true;
								break;
							}
						}
						// If boxes were found but none reports getInUse() > 0, no connection
						// attempt is running and this instance has not redirected before, then the
						// box list opens once so the user can pick a box.
						if ( redirectedstbs == false && inuse == false && STBRemoteControl.isActionInProgress(STBRemoteControl.ACTION_CONNECT_STB) == false)
						{
							redirectedstbs = true;
							Intent i = new Intent(Remote5.this,FoundBoxs.class);
							startActivity(i);
						}
					}
				}
			}
	    	else if (action.equals(STBRemoteControl.ACTION_POPULATECHANNELLIST))
	    	{
				int id = intent.getIntExtra(STBRemoteControl.EXTRA_TASKID, -1);
	    		// Population broadcasts for other task ids are ignored. Progress -1 marks
	    		// completion, after which the newly populated list is requested.
	    		if (id != -1 && id == populatechannelstaskid)
	    		{
	    			int progress = intent.getIntExtra(STBRemoteControl.EXTRA_PROGRESS, -1);
	    			if (progress == -1)
	    			{
	    				HideBusyDialog();
	    				channellisttaskid = STBRemoteControl.RetrieveChannelList(context,ChannelsManager.SearchType.all,ChannelsManager.SortMethod.favoritesfirst);
	    			}
	    			else
	    				SetBusyDialogProgress(progress);
	    		}
	    	}
	    	else if (action.equals(STBRemoteControl.ACTION_SET_FAVORITE))
	    	{
	    		// A stored favorite change asks for the list again, favorites first, so the logo
	    		// wall reorders.
	    		channellisttaskid = STBRemoteControl.RetrieveChannelList(context,ChannelsManager.SearchType.all,ChannelsManager.SortMethod.favoritesfirst);
	    	}
	    	else if (action.equals(STBRemoteControl.ACTION_USER_LOGOUT))
			{
				log_in.setVisibility(TextView.GONE);
				ShowToast(R.string.remote5_successfullogout,10000);
			}
			else if (action.equals(STBRemoteControl.ACTION_USER_LOGIN))
				log_in.setVisibility(TextView.VISIBLE);
	    	onResultReceivedExternal(intent);
	    }
	};
	/**
	 * Hook that sees every result broadcast after the built-in handling. This class does nothing
	 * with it.
	 */
	public boolean onResultReceivedExternal(Intent intent) {
		return false;
	}
	
	private BroadcastReceiver errorreceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Errors also refresh the status first, because a failed task may have changed the
			// connection state.
			setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
			String action = intent.getAction();
			if (action.equals(STBRemoteControl.ACTION_POPULATECHANNELLIST))
			{
				// The default of 0 is excluded, so an error without a task id cannot match while
				// populatechannelstaskid still holds its initial 0.
				int taskid = intent.getIntExtra(STBRemoteControl.EXTRA_TASKID, 0);
				if (taskid == populatechannelstaskid && taskid != 0)
				{
					HideBusyDialog();
					TemplateUtil.ShowAutomaticError(context,Remote5.this,null);
				}
			}
			else if (action.equals(STBRemoteControl.ACTION_RETRIEVECHANNELLIST))
			{
				// A channel list failure hides the download button and shows a fixed warning
				// dialog.
				Button downloadbutton = (Button)findViewById(R.id.logowallemptyviewbutton);
				downloadbutton.setVisibility(View.GONE);
				ShowAlertDialogOK("Aviso", "Ocorreu um erro com a lista de canais.", null);
			}
			onErrorReceivedExternal(intent);
		}
		
	};
	/**
	 * Hook that sees every error broadcast after the built-in handling. This class does nothing
	 * with it.
	 */
	public boolean onErrorReceivedExternal(Intent intent)
	{
		return false;
	}

	/**
	 * Text color for the connected and connecting states. The disconnected states and no Wi-Fi use
	 * red.
	 */
	int activatedcolor = Color.rgb(251, 194, 2);
	void setuistbstate( STBConnectionManager.STBConnectionState state )
	{
		if (DEBUG)
			Log.e("oiremote", "setting stb " + state );
		// The Wi-Fi check is done twice rather than merged. Without Wi-Fi, only the no-Wi-Fi text
		// and the hidden box icon apply, and the state is ignored apart from the blocker.
		if (STBRemoteCurrentConfiguration.isWifiOn(context))
		{
			wifiicon.setImageResource(R.drawable.status_bar_wifi_on);
		}
		else
		{
			wifiicon.setImageResource(R.drawable.status_bar_wifi_off);
			connectiontextview.setText(nowifitext);
			connectiontextview.setTextColor(Color.RED);
			stbicon.setVisibility(View.INVISIBLE);
		}
		if (STBRemoteCurrentConfiguration.isWifiOn(context))
		{
			// A running discovery takes priority over the state: the text shows scanning, and the
			// previous color and box icon stay as they were.
			if (STBRemoteControl.isActionInProgress(STBRemoteControl.ACTION_STB_DISCOVERY))
				connectiontextview.setText(scanningtext);
			else if (state == STBConnectionManager.STBConnectionState.connected)
			{
				connectiontextview.setText(connectedtext);
				connectiontextview.setTextColor(activatedcolor);
				stbicon.setImageResource(R.drawable.status_bar_box_on);
				stbicon.setVisibility(View.VISIBLE);
			}
			else if (state == STBConnectionManager.STBConnectionState.connecting)
			{
				connectiontextview.setText(connectingtext);
				connectiontextview.setTextColor(activatedcolor);
				stbicon.setImageResource(R.drawable.status_bar_box_off);
				stbicon.setVisibility(View.INVISIBLE);
			}
			else if (state == STBConnectionManager.STBConnectionState.disconnected)
			{
				connectiontextview.setText(disconnectedtext);
				connectiontextview.setTextColor(Color.RED);
				stbicon.setImageResource(R.drawable.status_bar_box_off);
				stbicon.setVisibility(View.INVISIBLE);
			}
			else if (state == STBConnectionManager.STBConnectionState.disconnecting)
			{
				connectiontextview.setText(disconnectedtext);
				connectiontextview.setTextColor(Color.RED);
				stbicon.setImageResource(R.drawable.status_bar_box_off);
				stbicon.setVisibility(View.INVISIBLE);
			}
			else if (state == STBConnectionManager.STBConnectionState.unavailable)
			{
				connectiontextview.setText(disconnectedtext);
				connectiontextview.setTextColor(Color.RED);
				stbicon.setImageResource(R.drawable.status_bar_box_off);
				stbicon.setVisibility(View.INVISIBLE);
			}
		}
		// The blocker is visible unless the box is connected and no discovery is running. A null
		// or unlisted state changes only this, and shows the blocker.
		if (state != STBConnectionManager.STBConnectionState.connected || OiTVRemoteControl.isActionInProgress(OiTVRemoteControl.ACTION_STB_DISCOVERY))
			blocker.setVisibility(View.VISIBLE);
		else
			blocker.setVisibility(View.GONE);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		super.onCreateOptionsMenu(menu);
		// order counts up from 1, so items appear in the order they are added and the experiments
		// item, when present, comes last.
		int order = 1;
    	menu.add(Menu.NONE,MENU_GUIDE,order++,R.string.menu_default_programming).setIcon(R.drawable.menu_icon_programacao);
    	menu.add(Menu.NONE,MENU_FAVS,order++,R.string.menu_default_favs).setIcon(R.drawable.menu_icon_favoritos);
    	menu.add(Menu.NONE,MENU_RECORDINGS,order++,R.string.menu_default_recordings).setIcon(R.drawable.menu_icon_gravacoes);
    	menu.add(Menu.NONE,MENU_CONFIGURE,order++,R.string.menu_default_stbs).setIcon(R.drawable.menu_icon_meo_box);
    	menu.add(Menu.NONE,MENU_KEYBOARD,order++,R.string.menu_default_keyboard).setIcon(R.drawable.menu_icon_teclado);
    	menu.add(Menu.NONE,MENU_MEOFRONT,order++,R.string.menu_default_interactive).setIcon(R.drawable.menu_icon_meo_interativo);
		menu.add(Menu.NONE,MENU_HELP,order++,R.string.menu_default_config).setIcon(R.drawable.menu_icon_definicoes);
		
    	// The experiments item is added only when the hook returns true. Its selection goes to
    	// onOptionsMenuSelectedExperiments.
    	boolean experimental = onCreateOptionsMenuExternal();
    	if (experimental)
    		menu.add(Menu.NONE,MENU_EXPERIMENTS,order,"Experi\u00ef\u00bf\u00bdncias").setIcon(android.R.drawable.ic_menu_save);
		return true;
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Runs before each display of the menu, so the favorites, keyboard and interactive items
		// follow the current connection state. Relies on those items having been added in
		// onCreateOptionsMenu.
		if (STBConnectionCurrentConfiguration.getSTBState() == STBConnectionManager.STBConnectionState.connected)
    	{
			MenuItem force_reload_item = menu.findItem(MENU_FAVS);
    		force_reload_item.setEnabled(true);

    		MenuItem find_item = menu.findItem(MENU_KEYBOARD);
    		find_item.setEnabled(true);
    		find_item = menu.findItem(MENU_MEOFRONT);
    		find_item.setEnabled(true);
    	}
    	else
    	{
    		MenuItem force_reload_item = menu.findItem(MENU_FAVS);
    		force_reload_item.setEnabled(false);

    		MenuItem find_item = menu.findItem(MENU_KEYBOARD);
    		find_item.setEnabled(false);
    		find_item = menu.findItem(MENU_MEOFRONT);
    		find_item.setEnabled(false);
    	}
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Hook that decides whether the experiments item is added. This class returns false.
     */
    public boolean onCreateOptionsMenuExternal()
    {
    	return false;
    }
    
    /**
     * Called when the experiments item is chosen. This class does nothing.
     */
    public void onOptionsMenuSelectedExperiments()
    {
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean retval = true;
		int menuid = item.getItemId();
		if ( menuid == MENU_MEOFRONT) 
		{
			Intent intent = new Intent(this, MeoInteractivoBuffer.class);
    		intent.putExtra("origin", "remote");
			startActivity(intent);
		}
		else if (menuid == MENU_CONFIGURE)
		{
			Intent intent = new Intent(this, FoundBoxs.class);
    		intent.putExtra("origin", "remote");
			startActivity(intent);
		}
		else if (menuid == MENU_GUIDE)
		{
			Intent intent = new Intent(reference, CurrentPrograms.class);
    		intent.putExtra("origin", "remote");
			startActivity(intent);
		}
		else if (menuid == MENU_FAVS)
		{
    		Intent intent = new Intent(this, Favorites.class);
    		intent.putExtra("origin", "remote");
    		startActivity(intent);
		}
		else if (menuid == MENU_RECORDINGS)
		{
			// Recordings need network access and a logged-in user. Without a login, a login dialog
			// opens the schedule only if the login succeeds.
			if (STBRemoteCurrentConfiguration.isNetworkOn(context))
			{
	        	if (STBRemoteCurrentConfiguration.isUserLoggedIn(context))
		        {
		    		Intent intent = new Intent(this, RecordingsSchedule.class);
		    		intent.putExtra("origin", "remote");
		    		startActivity(intent);
		        }
		        else
		        {
			    	LoginUserSelecter dialog = new LoginUserSelecter(context, this,true);
			    	LoginUserSelecter.LoginResult loginlistener = new LoginUserSelecter.LoginResult() {
						public void onLoginResult(boolean userhasloggedin) {
			
							if (userhasloggedin)
							{
					    		Intent intent = new Intent(context, RecordingsSchedule.class);
					    		intent.putExtra("origin", "remote");
					    		startActivity(intent);
							}
						}
			    	};
			    	dialog.setOnLoginResultListener(loginlistener);
			    	dialog.show();
		        }
			}
			else
				TemplateUtil.NoNetworkAlert(reference,null);
    	}
		else if (menuid == MENU_KEYBOARD)
		{
			if (DEBUG)
				Log.e("oiremote", "MENU_KEYBOARD");
			// The keyboard needs Wi-Fi. Otherwise a toast explains why nothing opens.
			if (STBRemoteCurrentConfiguration.isWifiOn(context))
				showkeyboard();
			else
				ShowToast(R.string.remote5_wifirequired, 10000);
		}
		else if (menuid == MENU_HELP)
		{
			Intent intent = new Intent(this, Definitions.class);
    		intent.putExtra("origin", "remote");
			startActivity(intent);
		}
		else if (menuid == MENU_GALLERY)
		{
			startgallery();
		}
		else if (menuid == MENU_LOGIN)
		{
			Intent intent = new Intent(this, Definitions.class);
    		intent.putExtra("origin", "remote");
			startActivity(intent);
		}
		else if (menuid == MENU_EXPERIMENTS)
		{
			onOptionsMenuSelectedExperiments();
		}
		else
			retval = false;
		return retval;
    }
    

    public static String getBucketId(String path) {
        // Lower-cases the path and returns its String.hashCode as a decimal string, so paths
        // differing only in case share an id. For "a" the hash is 97, giving "97". Lower-casing
        // uses the default locale.
        return String.valueOf(path.toLowerCase().hashCode());
    }

    /**
     * Value put in the "mediaTypes" extra of each gallery intent.
     */
    int INCLUDE_IMAGES = 1;
    boolean launchGallery(final Intent intent) {
    	boolean result = false;
        // setFlags replaces any flags left on a reused intent before the others are added, so
        // every call starts from the same flag set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("mediaTypes", INCLUDE_IMAGES);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Matching activities are resolved first, so startActivity runs only when some installed
        // activity fits. This avoids ActivityNotFoundException for components that are absent.
        // Returns whether an activity was started.
        final List<ResolveInfo> pkgAppsList = getPackageManager()
        .queryIntentActivities(intent, 0);
        if (pkgAppsList.size() > 0) {
            startActivity(intent);
            result = true;
        }
        return result;
    }
    
    // Tries the known vendor galleries first, then any image viewer
    void startgallery() {

        // Three fixed gallery components are tried in order, then any activity that views images.
        // An error dialog appears only if all four fail.
        Intent requested = null;
        requested = new Intent();
        requested.setComponent(new ComponentName("com.android.sec.gallery3d",
        		"com.android.sec.gallery3d.app.Gallery"));
        // The same Intent object is reused with the next component each time. launchGallery
        // rewrites its flags and extra on every call.
        boolean launched = launchGallery(requested);
        if (launched == false)
        {
        	requested.setComponent(new ComponentName("com.google.android.gallery3d",
        			"com.android.gallery3d.app.Gallery"));
        	launched = launchGallery(requested);
        }
        if (launched == false)
        {
        	requested.setComponent(new ComponentName("com.htc.album",
        			"com.htc.album.AlbumTabSwitchActivity"));
        	launched = launchGallery(requested);
        }
        if (launched == false)
        {
        	// Last resort: a plain ACTION_VIEW of the external images collection, which any image
        	// viewer may handle.
        	Intent requested1 = new Intent("android.intent.action.VIEW", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        	if (launchGallery(requested1) == false)
        	{
        		ShowAlertDialogOK("Erro", "Por favor inicie a galeria manualmente.",null);
        	}
        }
    }
	
	/**
	 * Keyboard loop flag. Set in onStart when a thread starts and cleared in onStop. It is read by
	 * the keyboard thread.
	 */
	boolean running = false;
	/**
	 * Current keyboard thread. Volatile so the loop's identity check sees a replacement made on
	 * the UI thread.
	 */
	volatile Thread keyboardthread;
	/**
	 * Chooses how showkeyboard asks for the soft keyboard. When false, showkeyboard toggles with
	 * HIDE_NOT_ALWAYS instead.
	 */
	boolean keyboardworkingmethod = true;
	void showkeyboard()
	{
		if (viewPager != null)
			viewPager.requestFocus();
	    // The hidden edit text is made visible and focused first, because the soft keyboard serves
	    // the focused view.
	    edittext.setVisibility(View.VISIBLE);
		edittext.requestFocus();
		if (keyboardworkingmethod)
		{
			// After the toggle, a second show request is posted 250 ms later on the UI thread,
			// once the edit text has had time to become visible and focused. InputMethodManager
			// calls belong on the UI thread, hence runOnUiThread.
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			Runnable r = new Runnable() {
				public void run() {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
					
					}
					Runnable rr = new Runnable() {
						public void run() {
							imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
						}};
					runOnUiThread(rr);
				}};
			new Thread(r).start();
		}
		else
			imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
	}
	void hidekeyboard()
	{
		// Hides the soft keyboard for this window, then removes the edit text from layout and
		// returns focus to the pager. Safe to call repeatedly; onCreate, onStart and onStop all
		// call it.
		imm.hideSoftInputFromWindow(edittext.getApplicationWindowToken(), 0);
		edittext.setVisibility(View.GONE);
		if (viewPager != null)
			viewPager.requestFocus();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    Log.e("oiremote", "onConfigurationChanged");
	    if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) 
	    	Log.e("oiremote", "keyboard visible");
	    else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) 
	    	Log.e("oiremote", "keyboard invisible");
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	View.OnKeyListener keylistener = new View.OnKeyListener() {
		// Handles key-down events from the hidden edit text. Back is left to the activity, and
		// every path returns false.
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (DEBUG)
				Log.e("oiremote", keyCode + " " + event.toString() );
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if (keyCode != 4) //back key
				{
					try
					{
						// Android key codes: 67 delete, 19 to 22 the directional pad up, down,
						// left and right, 23 its center, and 66 enter, which closes the keyboard
						// instead of sending a command.
						if (keyCode == 67)
						{
							STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.delete,false,true);
						}
						else if (keyCode == 20)
							STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.down,false,true);
						else if (keyCode == 19)
							STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.up,false,true);
						else if (keyCode == 22)
							STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.right,false,true);
						else if (keyCode == 21)
							STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.left,false,true);
						else if (keyCode == 23)
							STBRemoteControl.SendRemoteCommand(context, RemoteKeyManager.RemoteCommand.ok,false,true);
						else if (keyCode == 66)
							hidekeyboard();
					}
					catch (Exception e)
					{
					}
					// Returning false lets the edit text still handle the key, so typed characters
					// reach the field where keyboardrunnable picks them up.
					return false;
				}
				else
				{
					return false;
				}
			}
			return false;
		}};

	// Polls the hidden edit text and forwards each typed character to the box
	Runnable keyboardrunnable = new Runnable() 
	{
		public void run() 
		{
 			// Runs while the activity is started and this thread is still the current
 			// keyboardthread. Any exception, including an interrupt during sleep, is swallowed and
 			// the loop polls again.
 			while (running && Thread.currentThread() == keyboardthread)
			{
				try {
					Thread.sleep(200);
					// The FutureTask runs the read on the UI thread, which owns the edit text, and
					// take.get blocks this thread until it finishes. Typing "ab1" quickly sends a,
					// b and 1 on three polls about 200 ms apart.
					FutureTask<String> take = new FutureTask<String>(new Callable<String>() {
						public String call() {
							// The first character is read and removed together on the UI thread,
							// so characters typed meanwhile stay for the next poll.
							Editable text = edittext.getText();
							if (text.length() == 0)
								return "";
							String first = text.subSequence(0, 1).toString();
							text.delete(0, 1);
							return first;
						}});
					runOnUiThread(take);
					String currenttext = take.get();
					if (currenttext.equals(""))
						continue;
					if (DEBUG)
						Log.e("oiremote", "currenttext= " + currenttext);
					// Only the first character is taken per poll; the rest stay in the field for
					// later polls. Letters, digits and space are sent; anything else is dropped.
					char lastchar = currenttext.charAt(0);
					// Character.isLetter and isDigit accept any Unicode letter or digit, not only
					// ASCII ones.
					if (Character.isLetter(lastchar))
					{
						if (DEBUG)
							Log.e("oiremote", "sending " + lastchar);
						STBRemoteControl.SendCharacter(context, lastchar);
					}
					else if (Character.isDigit(lastchar))
					{
						if (DEBUG)
							Log.e("oiremote", "sending " + lastchar);
						STBRemoteControl.SendCharacter(context, lastchar);
					}
					else if (lastchar == ' ')
					{
						if (DEBUG)
							Log.e("oiremote", "sending " + lastchar);
						STBRemoteControl.SendCharacter(context, lastchar);
					}
				} catch (Exception e) { 
				} 
			}
		}};

		void handle_socialshare() {
			// Sharing needs both network access and a connected box. Each missing condition gets
			// its own alert, and only when both hold does the social screen open.
			if (STBRemoteCurrentConfiguration.isNetworkOn(context))
			{
				if ( STBConnectionCurrentConfiguration.getSTBState() != STBConnectionManager.STBConnectionState.connected)
				{
					ShowAlertDialogOK(R.string.remote5_socialerrortitle, R.string.remote5_socialerrortext, null);
				}
				else
				{
					Intent intent = new Intent(Remote5.this, SocialActivity.class);
					startActivity(intent);
				}
			}
			else
				TemplateUtil.NoNetworkAlert(this, null);
		}


	// Cycles the four key pages over a large virtual page count
	private class MyPagerAdapter extends PagerAdapter {

		boolean DEBUG = false;
		/**
		 * The four page views in page-index order, shared with normalizepostion. One view serves
		 * every virtual position with its index.
		 */
		private ArrayList<View> views;
		public MyPagerAdapter(Context context,ArrayList<View> views)
		{
			this.views = views;
		}
		/**
		 * Removes the view when the pager drops a position. The same view may be added back later
		 * for another position that maps to the same index.
		 */
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) object);
		}
		
		public void finishUpdate(View container) {
			if (DEBUG)
				Log.e("oiremote", "finishUpdate  " + container.getClass().getCanonicalName() );
		}
		
		/**
		 * 500 virtual positions, with startingposition 250 in the middle, so the four pages appear
		 * to loop in both directions.
		 */
		public int getCount() {
			return 500;
		}
		
    	/**
    	 * A view can have only one parent, so it is removed before being added again; adding a
    	 * view that already has a parent throws IllegalStateException. With the pager's default
    	 * offscreen limit of one, the live positions are three neighbours, which map to three
    	 * different views.
    	 */
    	public Object instantiateItem(View view, int position) {
			int pos = normalizepostion(position);
			View myView = views.get(pos);
			if (DEBUG)
			{
				if (myView == null)
					Log.e("oiremote", "viewpager pos=" + pos + " is NULL");
			}
            ((ViewPager) view).removeView(myView);
            ((ViewPager) view).addView(myView);
            return myView;
		}
		public boolean isViewFromObject(View view, Object object) {
				if (DEBUG)
					Log.e("oiremote", "isViewFromObject  " + view.getClass().getCanonicalName() + " " + object.getClass().getCanonicalName());
				// Pages are the views themselves, so identity is enough to match a page to its
				// object.
				return view == object;
		}
		
		public void restoreState(Parcelable state, ClassLoader loader) {
			if (DEBUG)
				Log.e("oiremote", "restoreState");
		}
		
		public Parcelable saveState() {
			if (DEBUG)
				Log.e("oiremote", "saveState");
			// Returns no state, so the adapter keeps nothing across saves. onCreate always reopens
			// the pager at startingposition.
			return null;
		}
		
		public void startUpdate(View container) {
			if (DEBUG)
				Log.e("oiremote", "startUpdate");
		}
	}
	
	/**
	 * Step of +1 or -1 used while switching to the first screen. Set in onStart and read in
	 * onPageSelected.
	 */
	int swypedirection = 0; 
	boolean first = true;
	ViewPager.OnPageChangeListener pagelistener = new ViewPager.OnPageChangeListener() {
		public void onPageSelected (int position)
		{
			if (DEBUG)
				Log.e("oiremote", "onPageSelected " + position );
			// Releases any pressed key artwork, because a swipe can take over a touch before the
			// key sees ACTION_UP.
			setkeyup();
			// The page index picks one of four screen icons. pos is always in 0..3, so one of the
			// branches always applies.
			int pos = normalizepostion(position);
			if ( pos == 0 )
				screenicon.setImageResource(R.drawable.numbviews1);
			else if (pos == 1)
				screenicon.setImageResource(R.drawable.numbviews2);
			else if ( pos == 2)
				screenicon.setImageResource(R.drawable.numbviews3);
			else if ( pos == 3)
				screenicon.setImageResource(R.drawable.numbviews4);
			currentpage = position;
			// While the switch is pending, each selection that is not page 0 requests one more
			// step in the same direction. Reaching page 0 clears the static flag and ends the
			// chain.
			if (switch_to_first_screen)
			{
				if (pos == 0)
					switch_to_first_screen = false;
				else
				{
					if (DEBUG)
						Log.e("oiremote", "JUMPED");
					viewPager.setCurrentItem(position + swypedirection,true);
				}
			}
		}
		// Any change of scroll state also releases the pressed key, which covers swipes that start
		// on a key.
		public void onPageScrollStateChanged(int state)
		{
			setkeyup();
		}
    	public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels)
		{
    	}};
    	
    	boolean parfirst = true;
    	boolean imparfirst = true;

    	String MENU_FACEBOOK = "Facebook";
    	String MENU_TWITTER = "Twitter";
}
