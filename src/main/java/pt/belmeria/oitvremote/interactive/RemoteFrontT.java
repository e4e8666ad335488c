/*
 * Shows the interactive applications as tabs, one per category read from the applications
 * database, with all tabs sharing one GridView. Switching tabs swaps in a new DefaultAdaptar and
 * click listener for that category. Tapping an app while the STB is connected sends its URL with
 * SendRoseButton and shows a busy dialog. resultreceiver closes that dialog and finishes when
 * ACTION_SEND_ROSEBUTTON comes back. The wifi icon, box icon and status text are redrawn by
 * setuistbstate in onStart and on each STB broadcast. Task ids are kept in fields so onStop can
 * cancel pending work.
 */
package pt.belmeria.oitvremote.interactive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.discovery.FoundBoxs;
import pt.belmeria.oitvremote.epg.EPGList;
import pt.belmeria.oitvremote.epg.RecordingsSchedule;
import pt.belmeria.oitvremote.favorites.Favorites;
import pt.belmeria.oitvremote.presentation.Definitions;
import pt.belmeria.oitvremote.presentation.LoginUserSelecter;
import pt.belmeria.oitvremote.presentation.Remote5;
import pt.belmeria.oitvremote.templates.TabActivityTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.stbinterface.STBConnectionManager;
import pt.belmeria.stbremote.applications.ApplicationCategory;
import pt.belmeria.stbremote.applications.CategoryInfoInterface;
import pt.belmeria.stbremote.applications.Categorys;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.control.tasks.MeofrontPopulation;


/**
 * Tabbed grid of the interactive applications, one tab per category
 */
public class RemoteFrontT extends TabActivityTemplate
{


	ImageView stbicon;
	ImageView wifiicon;
    /**
     * Status strings are read from resources once in onCreate and reused by every setuistbstate
     * call.
     */
    String connectedtext;
    String nowifitext;
    String disconnectedtext;
    String connectingtext;
    String scanningtext;
    String origin;
    TextView connectiontextview;
    String newstab ="newstab";
	String entertainmenttab="entertainmenttab";
	String gamestab="gamestab";
	String usefultab="userful";
	 
	
	boolean populateerror=false;
	/**
	 * Stays -1 until an app is clicked. Both the dialog cancel listener and onStop pass it to
	 * CancelSendRoseButton.
	 */
	int rosebuttonid=-1;
	/**
	 * Passed to CancelSTBDiscovery in onStop.
	 */
	int stbdiscoverytaskid=0;
	//Controll codes to define the menu options
    private static final int MENU_CONFIGURE = Menu.FIRST + 2;
    private static final int MENU_MEOFRONT = Menu.FIRST + 1;
    private static final int MENU_GUIDE = Menu.FIRST + 4;
    private static final int MENU_SEARCH = Menu.FIRST + 5;
    private static final int MENU_REMOTE = Menu.FIRST + 6;
    private static final int MENU_FAVS = Menu.FIRST + 7;
    private static final int MENU_HELP = Menu.FIRST + 9;
    private static final int MENU_LOGIN = Menu.FIRST + 8;
    private static final int MENU_RECORDINGS =Menu.FIRST + 10;
    private static final int MENU_KEYBOARD =Menu.FIRST + 11;
    boolean DEBUG=false;
    private final String MY_DATABASE_NAME = "MeoCmdBD.db";
	private static final int DATABASE_VERSION =  STBRemoteCurrentConfiguration.DATABASE_VERSION_APPLICATIONS;
	/**
	 * Filled in onCreate before any tab is added. The tab-change listener iterates it, so it must
	 * be loaded before the first tab is selected.
	 */
	private ArrayList<Categorys> categoryList = null;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		

		if(DEBUG)
			Log.e("coisa","remotefront create");
		super.onCreate(savedInstanceState);
        setContentView(R.layout.remotefrontmain4);

        connectedtext=getString(R.string.remote5_stbstatusconnected);
        nowifitext=getString(R.string.remote5_stbstatusnowifi);
        disconnectedtext=getString(R.string.remote5_stbstatusdisconnected);
        connectingtext=getString(R.string.remote5_stbstatusconnecting);
        scanningtext =getString(R.string.remote5_stbstatusscanning);
        
        wifiicon=(ImageView)findViewById(R.id.wifi_icon);
        wifiicon.setImageResource(R.drawable.status_bar_wifi_off);
        
        stbicon=(ImageView)findViewById(R.id.box_icon);
        stbicon.setImageResource(R.drawable.status_bar_box_off);
        
        origin = this.getIntent().getStringExtra("origin");
        getResources();
		TabHost tabHost = getTabHost();  // The activity TabHost
        
        TabHost.OnTabChangeListener l = new TabHost.OnTabChangeListener()
        {

			public void onTabChanged(String tabId)
			{
				// Tabs are tagged with the category name, so the tab is found by name equality. If
				// two categories share a name, the first one wins.
				for(Categorys a:categoryList)
			    {
					if(a.getName().equals(tabId))
					{
	                    // Every tab shows this same grid. Each switch replaces its adapter and
	                    // click listener, so the grid always reflects the last selected tab.
	                    final GridView myGrid = (GridView)findViewById(R.id.gridview_default);
	                    
	                    myGrid.setAdapter(new DefaultAdaptar(getBaseContext(),a));
	                    AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener()
	                    {
	                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	                        {
	                            // arg2 is the clicked position, so this returns the
	                            // ApplicationCategory record at that index in the adapter's list.
	                            ApplicationCategory b =(ApplicationCategory)myGrid.getAdapter().getItem(arg2);
	                            if(DEBUG)
	                            	Log.e("oiremote","b"+b.getName());
	                            if(DEBUG)
	                            	Log.e("oiremote","state="+STBConnectionCurrentConfiguration.getSTBState());
	                            	
	                            // Clicks do nothing unless the STB is connected. No message is
	                            // shown in the other states.
	                            if(STBConnectionCurrentConfiguration.getSTBState()== STBConnectionManager.STBConnectionState.connected)
	                            {
	                            	// The task id is stored so the dialog's cancel listener and
	                            	// onStop can cancel this send.
	                            	rosebuttonid=STBRemoteControl.SendRoseButton(getBaseContext(), b.getUrl());
	                            	
	                            	DialogInterface.OnCancelListener cancellistener=new DialogInterface.OnCancelListener()
	                            	{

										public void onCancel(DialogInterface dialog)
										{
											// Cancelling the busy dialog cancels the pending send
											// by its stored id.
											STBRemoteControl.CancelSendRoseButton(context, rosebuttonid);
										}
	                            		
	                            	};
	                            	// The dialog stays up until resultreceiver gets
	                            	// ACTION_SEND_ROSEBUTTON, then hides it and finishes.
	                            	ShowBusyDialog(R.string.meofront_openingapptitle, R.string.meofront_openingapptext,cancellistener);
	                            }
	                        }
	                    };
	                    myGrid.setOnItemClickListener(listener);
	                    break;
					}
			    }
			}
        	
        };

        tabHost.setOnTabChangedListener(l);

        
        
    	CategoryInfoInterface  cInfo=new CategoryInfoInterface(MY_DATABASE_NAME,DATABASE_VERSION,getBaseContext());

    	categoryList = cInfo.getAllCategorys();
        int i=0;

    
	    // Adds one tab per category, in list order. With categories A, B and C there are three
	    // tabs labelled A, B and C. The grid adapter is reset to the first category on each pass.
	    for(Categorys a:categoryList)
	    {
	    	 final GridView myGrid = (GridView)findViewById(R.id.gridview_default);
	    
	    
	                // Always uses category 0, whatever a is, so before any tab change the grid
	                // shows the first category.
	                myGrid.setAdapter(new DefaultAdaptar(getBaseContext(), categoryList.get(0)));

	     tabHost.addTab(createTab(a.getName(),a.getName()));
	     i++;
	    }
	 
	    // Setting tab 1 and then tab 0 forces a real change to tab 0. TabHost does not notify when
	    // the index is already current, so this is what makes onTabChanged wire the first tab's
	    // click listener.
	    tabHost.setCurrentTab(1);
	    tabHost.setCurrentTab(0);
	    
	    
		//registering broadcastreceivers
		ArrayList<String> actions = new ArrayList<String>();
		// All five actions share one result receiver and one error receiver. resultreceiver
		// branches on the intent's action.
		actions.add(STBRemoteControl.ACTION_STB_STATE);
		actions.add(STBRemoteControl.ACTION_USER_LOGOUT);
		actions.add(STBRemoteControl.ACTION_SEND_ROSEBUTTON);
		actions.add(STBRemoteControl.ACTION_CONNECT_STB);
		actions.add(STBRemoteControl.ACTION_STB_DISCOVERY);
		this.SetReceivers(actions, resultreceiver, errorreceiver);
		
        connectiontextview=(TextView)findViewById(R.id.text_connected2);
		//open the box discovery screen
		View.OnClickListener connectiontextviewlistener= new View.OnClickListener()
		{

			public void onClick(View arg0)
			{
				// Tapping the status text opens the box discovery screen and closes this one.
				Intent intent = new Intent(RemoteFrontT.this, FoundBoxs.class);
				startActivity(intent);
				finish();
			}
		};
		connectiontextview.setOnClickListener(connectiontextviewlistener);
        //Check for some error
        if(categoryList==null || categoryList.size()==0)
        {
        	//activity created without having the DataBase Available
        	
        	MeofrontPopulation.reset(context);
        	
			//Set the action to take after dialog is cancelled
    		DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener()
    		{
    			 // This is reached when the database returned no categories. Population state is
    			 // reset, a generic error is shown and dismissing it closes the activity.
    			 public void onClick(DialogInterface dialog, int which) { finish(); }
       		};
       		
       		//Show the error
  			TemplateUtil.ShowAutomaticError(context,this,clicklistener);
        }
    	
    	
	
	   
   
    
	}
	/**
	 * Template of the Tab Creation
	 */
	private TabHost.TabSpec createTab(String name,String text)
	{
		TabHost.TabSpec result;
		// Each tab gets a custom indicator view inflated from remotefrontmaintab, with the label
		// text set.
		View tabview = LayoutInflater.from(getTabHost().getContext()).inflate(R.layout.remotefrontmaintab, null);
	    ((TextView) tabview.findViewById(R.id.tab_text)).setText(text);
	    
	    // The tag is the category name, which onTabChanged matches against. The content is the
	    // shared grid id.
	    result=getTabHost().newTabSpec(name).setIndicator(tabview)
	    .setContent(R.id.gridview_default);    //The view for content

		return result;
	}

	@Override
	public void onStart()
	{
		// The status bar is refreshed on every start, so it is current after returning from
		// another screen.
		super.onStart();

		//UPDATE THE CURRENT STB STATUS INFO
		setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
		
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Cancels any pending send and discovery by stored id. rosebuttonid is -1 here if no app
		// was clicked.
		STBRemoteControl.CancelSendRoseButton(context, rosebuttonid);
		STBRemoteControl.CancelSTBDiscovery(context, stbdiscoverytaskid);
	}
	
	//sets the status of de application according to the received status state from the stb
	void setuistbstate(STBConnectionManager.STBConnectionState state)
	{
    	if(DEBUG)
    	  Log.e("oiremote", "setting stb "+state);

		// With wifi off, this block sets the no-wifi text in red and hides the box icon. The
		// second check below then skips all STB-state handling.
		if(STBRemoteCurrentConfiguration.isWifiOn(context))
		{
			wifiicon.setImageResource(R.drawable.status_bar_wifi_on);
		}
		else
		{
			wifiicon.setImageResource(R.drawable.status_bar_wifi_off);
			connectiontextview.setText(nowifitext);
			// -65536 is 0xFFFF0000, which is opaque red. The -1 used below is 0xFFFFFFFF, which is
			// white.
			connectiontextview.setTextColor(-65536);// RED
			stbicon.setVisibility(View.INVISIBLE);
		}
		
		if(STBRemoteCurrentConfiguration.isWifiOn(context))
		{
			// A discovery in progress takes precedence over connection state. Only the text
			// changes here; the colour and box icon keep their previous values.
			if(STBRemoteControl.isActionInProgress(STBRemoteControl.ACTION_STB_DISCOVERY))
			{
				connectiontextview.setText(scanningtext);
			}
			else
			{
				// Only connected shows the box icon. Connecting uses white text with the icon
				// hidden. Disconnected, disconnecting and unavailable all use the red disconnected
				// text. Any other state leaves the UI as it was.
				if(state==STBConnectionManager.STBConnectionState.connected)
				{
					connectiontextview.setText(connectedtext);
					connectiontextview.setTextColor(-1);// white
					stbicon.setImageResource(R.drawable.status_bar_box_on);
					stbicon.setVisibility(View.VISIBLE);
				}
				else if(state==STBConnectionManager.STBConnectionState.connecting)
				{
					connectiontextview.setText(connectingtext);
					connectiontextview.setTextColor(-1);// white
					stbicon.setImageResource(R.drawable.status_bar_box_off);
					stbicon.setVisibility(View.INVISIBLE);
				}
				else if(state==STBConnectionManager.STBConnectionState.disconnected)
				{
					connectiontextview.setText(disconnectedtext);
					connectiontextview.setTextColor(-65536);// RED
					stbicon.setImageResource(R.drawable.status_bar_box_off);
					stbicon.setVisibility(View.INVISIBLE);
				}
				else if(state==STBConnectionManager.STBConnectionState.disconnecting)
				{
					connectiontextview.setText(disconnectedtext);
					connectiontextview.setTextColor(-65536);// RED
					stbicon.setImageResource(R.drawable.status_bar_box_off);
					stbicon.setVisibility(View.INVISIBLE);
				}
				else if(state==STBConnectionManager.STBConnectionState.unavailable)
				{
					connectiontextview.setText(disconnectedtext);
					connectiontextview.setTextColor(-65536);// RED
					stbicon.setImageResource(R.drawable.status_bar_box_off);
					stbicon.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	
	 /*Definition of the Menu for the application Default*/
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		 super.onCreateOptionsMenu(menu);

        // Order values start at Menu.FIRST and increase, so the remote entry is listed before the
        // settings entry.
        int id=Menu.FIRST;
        
        menu.add(Menu.NONE, MENU_REMOTE, id++, R.string.menu_default_remote)
        .setIcon(android.R.drawable.ic_dialog_dialer);
        
 		
          menu.add(Menu.NONE, MENU_HELP, id++, R.string.menu_default_config)
        .setIcon(R.drawable.menu_icon_definicoes);
 		
 		
        return true;
	}

	@Override
  public boolean onOptionsItemSelected(MenuItem item) {
        /*
         * Returns whether the item selection was handled.
         *
         * Parameters:
         * item  The menu item that was selected. 
         */

    	int menuid=item.getItemId();
    	

    	
    	
    	// Only finishes, which returns to whichever activity lies beneath in the task.
    	if(menuid==MENU_REMOTE)
    	{
    		this.finish();
    		return true;
    	}
    	else if(menuid==MENU_CONFIGURE)
        {
      	  Intent intent = new Intent(this, FoundBoxs.class);
      	  startActivity(intent);
      	  finish();
      	  return true;
            
        }
       else if(menuid==MENU_GUIDE)
        {
        Intent intent = new Intent(this, EPGList.class);
      	  startActivity(intent);
      	  finish();
      	  return true;            
        }
    	
       
       else if(menuid==MENU_RECORDINGS)
        {
    	   Intent intent = new Intent(this, RecordingsSchedule.class);
    	   startActivity(intent);
    	   finish();
      	    return true;
         }
       else if(menuid==MENU_FAVS)
        {
    	    Intent intent = new Intent(this, Favorites.class);
      	    startActivity(intent);
      	    finish();
      	    return true;
       }
       else if(menuid==MENU_MEOFRONT)
       {
    	   Intent intent = new Intent(this, MeoInteractivoBuffer.class);
     	   startActivity(intent);
    	   finish();
    	   return true;
       }
       else if(menuid==MENU_KEYBOARD )
       {
    	   // Returns false, so the keyboard item counts as unhandled.
    	   return false;
       }
       else if(menuid==MENU_LOGIN)
        {
    	  // Login opens a dialog over this activity instead of leaving it.
    	  LoginUserSelecter logindialog = new LoginUserSelecter(context, this,false);
    	  logindialog.show();
    	   
    	   	return true;
        }
       else if(menuid==MENU_HELP)
       {
    	   Intent intent = new Intent(this,Definitions.class);
    	   startActivity(intent);
    	   finish();
    	   return true;
       }
        // Any id not matched above is reported as unhandled.
        return false;
        
  }
	
	// The broadcast reveicer class that recives the results of the app actions
	BroadcastReceiver resultreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(DEBUG)
	    		 Log.e("oiremote", "result received");
    		
			String action = intent.getAction();

			// The three STB actions ignore the intent's contents and re-read the current state
			// from STBConnectionCurrentConfiguration.
			if (action.equals(STBRemoteControl.ACTION_STB_STATE))
		        	setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
			else if(action.equals(STBRemoteControl.ACTION_CONNECT_STB))
				setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
			else if(action.equals(STBRemoteControl.ACTION_STB_DISCOVERY))
				setuistbstate(STBConnectionCurrentConfiguration.getSTBState());
			else if(action.equals(STBRemoteControl.ACTION_USER_LOGOUT))
				ShowToast(R.string.meofront_logoutsuccessful, 2000);
			else if(action.equals(STBRemoteControl.ACTION_SEND_ROSEBUTTON))
			{ 
				HideBusyDialog();
				// Sets Remote5's static flag before finishing.
				Remote5.switch_to_first_screen=true;
				finish();
			}
		}
	}; 
	//broadcast for the error
	BroadcastReceiver errorreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any error on the registered actions shows the generic error with a null click
			// listener, so this activity stays open.
			TemplateUtil.ShowAutomaticError(context,  reference, null);
		}
	};
	
    
}
