/*
 * Loads every entry in UserDatabase, converts each one with User.toModel, and sends the resulting
 * list under action; an empty database yields an empty list.
 */
package pt.belmeria.stbremote.control.tasks;

import android.os.Bundle;

import java.util.ArrayList;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.database.UserDatabase;
import pt.belmeria.stbremote.datamodel.User;

public class RetrieveUsers extends ThreadedTask {

	public RetrieveUsers() {

		Runnable r = new Runnable() {

			@Override
			public void run() {

				try {

					UserDatabase db = new UserDatabase(context);
					ArrayList<UserDatabase.DBEntry> entries = db.getAllEntries();
					ArrayList<User> results = new ArrayList<User>();
					// results keeps the order that getAllEntries returns.
					for (UserDatabase.DBEntry entry : entries) {
						User u = User.toModel(entry);
						results.add(u);
					}

					Bundle b = new Bundle();
					b.putParcelableArrayList(action, results);

					SendIntent(b, true);

				} catch (HandledException e) {

					// There is no stop override here, and both catch blocks send the error without
					// checking stop.
					SendIntentError(e.getMessage());

				} catch (Exception e) {

					if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
						e.printStackTrace();

					SendIntentError(e.getMessage());

				}

			}
		};

		settask(r);

	}

}
