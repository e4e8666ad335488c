/*
 * Dialog that lists the stored set-top-box user accounts, logs in with the one the user taps, and
 * edits, deletes or marks accounts as default through a long-press menu. Requests go out as static
 * STBRemoteControl calls, and their outcomes come back as broadcasts handled by resultreceiver and
 * errorreceiver. onStart asks for the user list, and the list broadcast builds the adapter. Each
 * update or add broadcast asks for the list again, so the view refreshes after any change. A
 * successful login closes the dialog and reports true to the LoginResult listener, while closing
 * any other way reports false.
 */
package pt.belmeria.oitvremote.presentation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.adapters.UsersAdapter;
import pt.belmeria.oitvremote.templates.DialogTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.User;

public class LoginUserSelecter extends DialogTemplate {
	
	/**
	 * Account create/edit dialog opened last; kept so that dismiss can close it together with this
	 * one.
	 */
	UserAccountDialog dialog;
	ListView lv;
	Activity activityreference;
	/**
	 * List from the latest retrieve-users broadcast, handed to UserAccountDialog; it stays null
	 * until the first broadcast arrives.
	 */
	ArrayList<User> users;
	LoginResult loginlistener;
	User currentuser;
	/**
	 * Ids returned by STBRemoteControl; the login and update ids are what the cancel listeners
	 * pass back to stop the running request.
	 */
	int retrieveuserstaskid;
	int logintaskid;
	int updateusertaskid;
	
//itens do context menu
	int CMENUX_DELETE=1;
	/**
	 * Context-menu item ids, passed to ContextMenu.add and compared with MenuItem.getItemId in
	 * onMenuItemSelected.
	 */
	int CMENUX_EDIT=3;
	int CMENUX_SETDEFAULT=4;
	int CMENUX_LOGOUT=5;
	
	public LoginUserSelecter(Context context, Activity activityreference, boolean loginnecessary) {
		super(context);
		this.activityreference=activityreference;
		this.setContentView(R.layout.loginuserselecter);
		this.setTitle(R.string.loginuserselecter_title);
		lv=(ListView)this.findViewById(R.id.loginuser_selecter_accounts_lv);
		lv.setOnItemClickListener(itemlistener);
		// A transparent cache colour hint keeps the list from painting a solid background behind
		// rows while scrolling.
		lv.setCacheColorHint(0);
		RelativeLayout footer=new RelativeLayout(context);
		LayoutInflater li;
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		li = (LayoutInflater)context.getSystemService(inflater);		
		li.inflate(R.layout.definitions_item_footer, footer, true);
		// The footer is added with null data and is selectable, so getItem at its position returns
		// null; click and menu code use that null to recognise the new-account row.
		lv.addFooterView(footer,null,true);
		// A long press on a row now calls onCreateContextMenu below.
		this.registerForContextMenu(lv);
		
		// The help text stays visible only when the caller says a login is required.
		if(!loginnecessary)
			((TextView)findViewById(R.id.help)).setVisibility(View.GONE);
		
		LinearLayout ll = (LinearLayout)footer.findViewById(R.id.rel_1);
		ll.setOnClickListener(newaccountlistener);
		
		ArrayList<String> actions=new ArrayList<String>();
		actions.add(STBRemoteControl.ACTION_RETRIEVE_USERS);
		actions.add(STBRemoteControl.ACTION_USER_LOGIN);
		actions.add(STBRemoteControl.ACTION_USER_LOGOUT);
		actions.add(STBRemoteControl.ACTION_USER_UPDATE);
		actions.add(STBRemoteControl.ACTION_ADD_USER);
		// These are exactly the actions that the two receivers branch on.
		SetReceivers(actions, resultreceiver, errorreceiver);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The list is requested each time the dialog starts; it arrives as the
		// ACTION_RETRIEVE_USERS broadcast.
		STBRemoteControl.RetrieveUsers(context);
	}
	

	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		    ContextMenu.ContextMenuInfo menuInfo) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Incremented after each add, so the items appear in the order delete, edit, then
		// set-default.
		int order=0;
		
	
		// Null for the footer row, in which case the menu gets no header and no items.
		User user = (User) lv.getAdapter().getItem(info.position);
		
		if(user!=null)
		{
			menu.setHeaderTitle(user.accountname);		
			
			menu.add(0, CMENUX_DELETE, order++,context.getString(R.string.loginuserselecter_cmenudelete));
			menu.add(0, CMENUX_EDIT, order++,context.getString(R.string.loginuserselecter_cmenuedit));
			
			// Set-default is offered only for accounts that are not already the default.
			if (!user.isdefault)
				menu.add(0, CMENUX_SETDEFAULT, order++,context.getString(R.string.loginuserselecter_cmenudefault));
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int id=item.getItemId();
		DialogInterface.OnCancelListener nullCancelListener;
		nullCancelListener=new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				STBRemoteControl.CancelUpdateUser(context,updateusertaskid);
			}
		};
		
		
		final User user = (User) lv.getAdapter().getItem(info.position);
		if(user!=null)
		{
			if(id==CMENUX_EDIT)
			{
				dialog=new UserAccountDialog(context,activityreference,users,user);
				dialog.show();
				
			}
			else if(id==CMENUX_SETDEFAULT)
			{
				// The original and a clone with the flag toggled go to UpdateUser as old and new
				// values, then a logout for that username is requested; the update broadcast later
				// reloads the list.
				User newuser=user.clone();
				newuser.isdefault=!newuser.isdefault;
				updateusertaskid=STBRemoteControl.UpdateUser(context, user, newuser);
				STBRemoteControl.UserLogout(context, newuser.username);
			}
			else if(id==CMENUX_DELETE)
			{
				DialogInterface.OnClickListener YesClickListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// A null new user asks for the account to be removed; this runs only when
						// the confirmation's yes button is pressed.
						updateusertaskid=STBRemoteControl.UpdateUser(context, user, null);
						
					}
				};
				ShowAlertDialogYesNo(R.string.loginuserselecter_removeconfirmtitle, R.string.loginuserselecter_removeconfirmtext, R.string.loginuserselecter_removeconfirmyes, YesClickListener, R.string.loginuserselecter_removeconfirmno, null);
				}
			else if(id==CMENUX_LOGOUT)
			{
				STBRemoteControl.UserLogout(context, user.username);
			}
			
		}
		   // Returns true for every selection, including the footer row where nothing is done.
		   return true;
	}
	
	View.OnClickListener newaccountlistener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dialog=new UserAccountDialog(context,activityreference,users,null);
			dialog.show();
			
		}
	};
	
	
	AdapterView.OnItemClickListener itemlistener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Null for the footer row, which opens the new-account dialog instead of logging in.
			currentuser=(User)arg0.getAdapter().getItem(arg2);	
			if(currentuser!=null)
			{
				// Without network, NoNetworkAlert is shown and no login request is sent.
				if (STBRemoteCurrentConfiguration.isNetworkOn(context)) {
					logintaskid=STBRemoteControl.UserLogin(context, currentuser.username,currentuser.password);
					DialogInterface.OnCancelListener nullCancelListener;
					nullCancelListener=new DialogInterface.OnCancelListener() 
					{
						@Override
						public void onCancel(DialogInterface dialog) {
							STBRemoteControl.CancelUserLogin(context, logintaskid);
						}
					};
					// Cancelling the busy dialog passes logintaskid to CancelUserLogin to stop the
					// pending request.
					ShowBusyDialog("A autenticar...", "A autenticar...",nullCancelListener);
				} else
					TemplateUtil.NoNetworkAlert(context, null);
			}
			else
			{
				dialog=new UserAccountDialog(context,activityreference,users,null);
				dialog.show();
			}
		}
	};
	
	BroadcastReceiver resultreceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			
			if(action.equals(STBRemoteControl.ACTION_RETRIEVE_USERS))
			{
				users=intent.getParcelableArrayListExtra(STBRemoteControl.ACTION_RETRIEVE_USERS);
				// A new adapter is built from each list received, replacing the previous one.
				UsersAdapter adapter=new UsersAdapter(context,users);
				lv.setAdapter(adapter);
			}
			else if(action.equals(STBRemoteControl.ACTION_USER_LOGIN))
			{
				//Cancel busy dialog
				HideBusyDialog();
				// dismiss() calls onLoginResult(false), so the listener is held aside while it
				// runs and then receives only true.
				LoginResult listener=loginlistener;
				loginlistener=null;
				dismiss();
				loginlistener=listener;
				ShowToast( R.string.loginuserselecter_successful_auth, 10000);
				if(loginlistener!=null)
					loginlistener.onLoginResult(true);
			}
			else if(action.equalsIgnoreCase(STBRemoteControl.ACTION_USER_UPDATE))
			{
				// After an edit, delete or default change, the list is fetched again so the rows
				// show the new state.
				retrieveuserstaskid=STBRemoteControl.RetrieveUsers(context);
			}
			else if(action.equalsIgnoreCase(STBRemoteControl.ACTION_ADD_USER))
                retrieveuserstaskid=STBRemoteControl.RetrieveUsers(context);
			else if(action.equalsIgnoreCase(STBRemoteControl.ACTION_USER_LOGOUT))
			{
				
			}
		}
	};
	
	
	BroadcastReceiver errorreceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The busy dialog is hidden for every failed action, not only for login.
			HideBusyDialog();
			
			String action=intent.getAction();
			if(action.equals(STBRemoteControl.ACTION_USER_LOGIN))
				TemplateUtil.ShowAutomaticError(context, activityreference, "O pedido de autenticaï¿½ï¿½o nï¿½o foi bem sucedido. Por favor verifique as credenciais introduzidas ou a sua configuraï¿½ï¿½o de rede.", null);
			else
			{
				
				// Failures of add and update show no generic error here.
				if(!action.equals(STBRemoteControl.ACTION_ADD_USER) && !action.equals(STBRemoteControl.ACTION_USER_UPDATE))
				{
					TemplateUtil.ShowAutomaticError(context, activityreference, null);
					
				}
			}
			
		}
	};
	
	
	@Override
	public void dismiss() {
		// Any close other than the success path, which clears the listener first, tells the
		// listener that login failed; the child account dialog is closed as well.
		if(loginlistener!=null)
			loginlistener.onLoginResult(false);
		if(dialog!=null)
			dialog.dismiss();
		super.dismiss();
	}
	
	public interface LoginResult
	{
		public void onLoginResult(boolean isloggedin);
	}
	
	public interface ViewAccounts
	{
		public void onViewAccounts();
	}
	
	/**
	 * The listener gets one result per close: true after the login broadcast, false for any other
	 * dismissal.
	 */
	public void setOnLoginResultListener(LoginResult listener)
	{
		loginlistener=listener;
	}
}
