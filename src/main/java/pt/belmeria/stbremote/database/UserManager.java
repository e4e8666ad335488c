/*
 * Converts between the app's User model and UserDatabase rows through static operations. Each
 * operation builds a new UserDatabase from the given Context and makes one or more calls on it.
 * Each of those calls opens and closes the database on its own, so a multi-step operation is not
 * one transaction. Insert works as an upsert: it looks the username up, then updates the row if
 * found and inserts one otherwise. HandledException from the database passes through unchanged,
 * and any other exception is wrapped in one.
 */
package pt.belmeria.stbremote.database;

import android.content.Context;

import java.util.ArrayList;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.User;

public class UserManager {

	/**
	 * When the incoming user is the default, every flag is cleared before the lookup and write, so
	 * the written row is the one left flagged.
	 */
	public static void Insert(Context context,User username) throws HandledException {

		try {
			UserDatabase userdb = new UserDatabase(context);

			if (username.isdefault) {
				userdb.setallnotdefault();
			}

			// getEntry matches by LIKE, so a stored username differing only in ASCII case or
			// matching a wildcard also counts as existing.
			UserDatabase.DBEntry existing = userdb.getEntry(username.username);

			if (existing != null) {
				existing.password = username.password;
				existing.username = username.username;
				existing.accountname = username.accountname;
				existing.isdefault = username.isdefault;
				existing.accountid=username.accountid;
				// The update is keyed by the incoming username with an exact match.
				userdb.updateEntry(username.username, existing);

			} else {

				UserDatabase.DBEntry newEntry = new UserDatabase.DBEntry();
				newEntry.accountname = username.accountname;
				newEntry.isdefault = username.isdefault;
				newEntry.password = username.password;
				newEntry.username = username.username;
				newEntry.accountid=username.accountid;

				userdb.insertEntry(newEntry);
			}

		} 
		catch (HandledException he) {
			// Rethrown unchanged so the generic catch below does not wrap it a second time.
			throw he;
		}
		catch (Exception e) {

			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			throw new HandledException(e);
		}

	}
	
	/**
	 * Copies each row into a new User, keeping the display-name order from getAllEntries; an empty
	 * table gives an empty list.
	 */
	public static ArrayList<User> getAllUsers(Context context) throws HandledException {

		try {
			ArrayList<User> resultsuserall=new ArrayList<User>();
			
			UserDatabase userdb = new UserDatabase(context);

			ArrayList<UserDatabase.DBEntry> listall = userdb.getAllEntries();
			
			for(UserDatabase.DBEntry entry:listall) {
				
				User user=new User();
				user.isdefault=entry.isdefault;
				user.accountname=entry.accountname;
				user.password=entry.password;
				user.username=entry.username;
				user.accountid=entry.accountid;
				
				resultsuserall.add(user);	
			}
			
			return resultsuserall;

		} 
		catch (HandledException he) {
			throw he;
		}
		catch (Exception e) {

			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			throw new HandledException(e);
		}

	}
	

	/**
	 * Deletes by exact username; a name with no row is not an error.
	 */
	public static void Remove(Context context, String user) throws HandledException {

		try {
			UserDatabase userdb = new UserDatabase(context);

			userdb.removeEntry(user);

		} 
		catch (HandledException he) {
			throw he;
		}
		catch (Exception e) {

			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			throw new HandledException(e);
		}

	}
	
	/**
	 * Empties the table for every user.
	 */
	public static void RemoveAll(Context context) throws HandledException {

		try {
			UserDatabase userdb = new UserDatabase(context);

			userdb.removeAll();

		} 
		catch (HandledException he) {
			throw he;
		}
		catch (Exception e) {

			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			throw new HandledException(e);
		}

	}

	/**
	 * Two separate statements: if setdefault fails after the clear, every row is left without the
	 * default flag.
	 */
	public static void SetDefault(Context context,String default_user) throws HandledException {

		try {
			UserDatabase userdb = new UserDatabase(context);

			userdb.setallnotdefault();
			userdb.setdefault(default_user);

		} 
		catch (HandledException he) {
			throw he;
		}
		catch (Exception e) {

			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			throw new HandledException(e);
		}

	}
	
	/**
	 * Leaves every row with the flag cleared, so no user is the default.
	 */
	public static void UnsetDefault(Context context) throws HandledException {

		try {
			UserDatabase userdb = new UserDatabase(context);

			userdb.setallnotdefault();

		} 
		catch (HandledException he) {
			throw he;
		}
		catch (Exception e) {

			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			throw new HandledException(e);
		}

	}

}
