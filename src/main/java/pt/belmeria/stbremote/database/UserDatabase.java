/*
 * Stores user accounts in one SQLite table keyed by username, with password, display name, a
 * default flag kept as 0 or 1, and an optional account id. Each public operation, directly or
 * through the username overload, follows the same sequence: open() takes a process-wide semaphore
 * with one permit and gets a writable database, the statement runs, then close() closes the
 * database and releases the permit. Because the semaphore is static, operations from every
 * instance in the process run one at a time. On failure each operation calls close() before
 * wrapping the exception in HandledException. The nested helper creates the table on first use,
 * and on a version upgrade drops and recreates it, discarding stored rows.
 */
package pt.belmeria.stbremote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class UserDatabase {

	/**
	 * Gates the Log calls in every method and the upgrade warning in the helper, which can read it
	 * because it is static.
	 */
	static boolean DEBUG = false;

	private static final String DATABASE_NAME = "users.db";
	private static final String DATABASE_TABLE = "mainTable";
	/**
	 * Raising this value makes the helper's onUpgrade run on the next open, which empties the
	 * table.
	 */
	private static final int DATABASE_VERSION = STBRemoteCurrentConfiguration.DATABASE_VERSION_USERS;

	/**
	 * These positions follow the column order in DATABASE_CREATE; getAllEntries and getEntry read
	 * cursors by index, which holds only because their queries select every column in table order.
	 */
	public static final int COLUMN_USERNAME_ID = 0;
	public static final int COLUMN_PASSWORD_ID = 1;
	public static final int COLUMN_NAME_ID = 2;
	public static final int COLUMN_DEFAULT_ID = 3;
	public static final int COLUMN_ACCOUNT_ID = 4;

	public static final String COLUMN_USERNAME_NAME = "username";
	public static final String COLUMN_PASSWORD_NAME = "password";
	public static final String COLUMN_NAME_NAME = "name";
	public static final String COLUMN_DEFAULT_NAME = "isdefault";
	public static final String COLUMN_ACCOUNTID_NAME="accountid";

	/**
	 * Username is the primary key; accountid is the only column that may be null.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ DATABASE_TABLE + " (" + COLUMN_USERNAME_NAME + " text primary key, "
			+ COLUMN_PASSWORD_NAME + " text not null," + COLUMN_NAME_NAME
			+ " text not null," + COLUMN_DEFAULT_NAME + " int not null,"
			+ COLUMN_ACCOUNTID_NAME + " text null);";

	/**
	 * Valid only between open() and close() on the owning thread.
	 */
	private SQLiteDatabase db;
	/**
	 * Thread that holds the permit; close() acts only when called from this thread.
	 */
	private Thread owner;
	private final Context context;

	private DBHelper dbHelper;

	public UserDatabase(Context _context) {

		this.context = _context;
		// Building the helper does not touch the disk; the file is opened or created later by
		// getWritableDatabase in open().
		dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);

		// The class lock keeps two instances constructed at the same moment from each creating a
		// separate semaphore.
		synchronized (UserDatabase.class) {
			if (semaphore == null)
				semaphore = new Semaphore(1);
		}

	}

	/**
	 * Blocks until the single permit is free, then records the caller as owner before opening, so
	 * if getWritableDatabase throws, the caller's close() in its catch block still finds a
	 * matching owner and releases the permit. Any failure, including interruption while waiting,
	 * is wrapped in HandledException.
	 */
	void open() throws HandledException {

		if (DEBUG) {
			Log.e("UDROID",
					"DatabaseLayer.CacheDatabaseAdapter.Open: opening database");

		}

		try {

			semaphore.acquire();
			owner = Thread.currentThread();
			db = dbHelper.getWritableDatabase();

		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			throw new HandledException(e);
		}

	}

	void close() {

		if (DEBUG) {
			Log.e("UDROID",
					"DatabaseLayer.CacheDatabaseAdapter.Open: closing database");
		}

		// A call from another thread, or when owner is null because open() never got past acquire,
		// returns without releasing anything.
		if (owner != Thread.currentThread())
			return;

		try {
			db.close();
		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

		} finally {
			// Cleared before the release so a second close() from the same thread returns early
			// instead of releasing an extra permit; the finally block releases even if db.close()
			// throws.
			owner = null;
			semaphore.release();
		}
	}

	/**
	 * Maps the entry's fields to columns, storing isdefault as 1 or 0, and inserts one row. open()
	 * sits inside the try so a failure while opening still reaches close() and the rethrow.
	 */
	public void insertEntry(DBEntry _myObject) throws HandledException {

		if (DEBUG) {
			Log.e("UDROID",
					"DatabaseLayer.CacheDatabaseAdapter.InsertEntry: inserting "
							+ _myObject.username);
		}

		ContentValues contentValues = new ContentValues();

		try {

			open();

			contentValues.put(UserDatabase.COLUMN_USERNAME_NAME,
					_myObject.username);
			contentValues.put(UserDatabase.COLUMN_PASSWORD_NAME,
					_myObject.password);
			contentValues.put(UserDatabase.COLUMN_NAME_NAME,
					_myObject.accountname);

			if (_myObject.isdefault)
				contentValues.put(UserDatabase.COLUMN_DEFAULT_NAME, 1);
			else
				contentValues.put(UserDatabase.COLUMN_DEFAULT_NAME, 0);
			
			contentValues.put(UserDatabase.COLUMN_ACCOUNTID_NAME,
					_myObject.accountid);

			// SQLiteDatabase.insert reports a constraint failure, such as an existing username, by
			// returning -1 rather than throwing, so that case returns normally; UserManager.Insert
			// looks the username up first and updates instead.
			db.insert(DATABASE_TABLE, null, contentValues);

			close();
		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			close();

			if (DEBUG) {
				Log.e("UDROID",
						"DatabaseLayer.CacheDatabaseAdapter.InsertEntry:"
								+ e.getMessage());
			}

			throw new HandledException(e);

		}
	}

	public void removeEntry(String call_letter) throws HandledException {

		if (DEBUG) {
			Log.e("UDROID",
					"DatabaseLayer.CacheDatabaseAdapter.RemoveEntry: removing row "
							+ call_letter);
		}

		try {
			open();
			// Matches the username exactly through a bound parameter; no matching row deletes
			// nothing and is not an error. A null argument is bound as the text "null" by
			// String.valueOf.
			db.delete(DATABASE_TABLE, COLUMN_USERNAME_NAME + "=?",
					new String[] { String.valueOf(call_letter) });
			close();

		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			close();

			if (DEBUG) {
				Log.e("UDROID",
						"DatabaseLayer.CacheDatabaseAdapter.RemoveEntry:"
								+ e.getMessage());
			}

			throw new HandledException(e);
		}

	}

	/**
	 * Delegates to the username overload; the HandledException it throws is wrapped in another
	 * HandledException.
	 */
	public void removeEntry(DBEntry dbe) throws HandledException {
		if (DEBUG) {
			Log.e("UDROID",
					"DatabaseLayer.CacheDatabaseAdapter.RemoveEntry: removing "
							+ dbe.username);
		}

		try {
			removeEntry(dbe.username);
		} catch (Exception e) {
			throw new HandledException(e);
		}
	}

	/**
	 * Reads every row ordered by display name into new entries. An empty table returns an empty
	 * list, and the cursor is closed before close() releases the permit.
	 */
	public ArrayList<DBEntry> getAllEntries() throws HandledException {

		if (DEBUG) {
			Log.e("UDROID",
					"DatabaseLayer.CacheDatabaseAdapter.GetAllEntries: retrieving all cache entries");
		}

		ArrayList<DBEntry> al = new ArrayList<DBEntry>();

		try {

			open();
			Cursor cursor = db.rawQuery("select * from " + DATABASE_TABLE
					+ " order by " + COLUMN_NAME_NAME, null);

			// moveToFirst returns false on an empty result, which skips the do-while that would
			// otherwise read a row that does not exist.
			if (cursor.moveToFirst()) {
				do {
					DBEntry objectInstance = new DBEntry();
					objectInstance.username = cursor.getString(COLUMN_USERNAME_ID);
					objectInstance.password = cursor.getString(COLUMN_PASSWORD_ID);
					objectInstance.accountname = cursor.getString(COLUMN_NAME_ID);

					// Any stored value other than 1 reads as false.
					if (cursor.getInt(COLUMN_DEFAULT_ID) == 1)
						objectInstance.isdefault = true;
					else
						objectInstance.isdefault = false;
					
					objectInstance.accountid = cursor.getString(COLUMN_ACCOUNT_ID);
					al.add(objectInstance);
				} while (cursor.moveToNext());
			}
			cursor.close();

			close();
			return al;

		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			close();

			if (DEBUG) {
				Log.e("UDROID",
						"DatabaseLayer.CacheDatabaseAdapter.GetAllEntries:"
								+ e.getMessage());
			}

			throw new HandledException(e);

		}
	}

	/**
	 * Matches usernames with LIKE, so the comparison ignores ASCII case and treats % and _ in the
	 * argument as wildcards; for example "ana" matches a stored "Ana". When several rows match,
	 * each pass overwrites objectInstance and the last row read is returned.
	 */
	public DBEntry getEntry(String callletter) throws HandledException {

		if (DEBUG) {
			Log.e("UDROID",
					"DatabaseLayer.CacheDatabaseAdapter.GetEntry: retrieving entry "
							+ callletter);
		}

		DBEntry objectInstance = null;
		try {
			open();

			Cursor cursor = db
					.rawQuery(
							"SELECT * FROM " + DATABASE_TABLE + " WHERE "
									+ COLUMN_USERNAME_NAME + " LIKE ?",
							new String[] { String.valueOf(callletter) });
			if (cursor.moveToFirst()) {
				do {
					objectInstance = new DBEntry();
					objectInstance.username = cursor.getString(COLUMN_USERNAME_ID);
					objectInstance.password = cursor.getString(COLUMN_PASSWORD_ID);
					objectInstance.accountname = cursor.getString(COLUMN_NAME_ID);
					if (cursor.getInt(COLUMN_DEFAULT_ID) == 1)
						objectInstance.isdefault = true;
					else
						objectInstance.isdefault = false;
					objectInstance.accountid = cursor.getString(COLUMN_ACCOUNT_ID);
				} while (cursor.moveToNext());
			}

			cursor.close();
			close();
		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			close();

			if (DEBUG) {
				Log.e("UDROID",
						"DatabaseLayer.CacheDatabaseAdapter.getEntry:"
								+ e.getMessage());
			}

			throw new HandledException(e);

		}
		// Still null when no row matched.
		return objectInstance;
	}

	/**
	 * Rewrites name, password, default flag and account id of the row whose username equals
	 * call_letter. The username column is not among the values, so the entry's username field is
	 * ignored and the key never changes. The values are built before open(), so the permit is held
	 * only for the update itself. A username with no matching row updates nothing.
	 */
	public void updateEntry(String call_letter, DBEntry _myObject)
			throws HandledException {

		if (DEBUG) {
			Log.e("UDROID",
					"DatabaseLayer.CacheDatabaseAdapter.UpdateEntry: updating entry "
							+ _myObject.username);
		}

		try {

			String where = UserDatabase.COLUMN_USERNAME_NAME + "=?";

			ContentValues contentValues = new ContentValues();

			contentValues.put(UserDatabase.COLUMN_NAME_NAME,
					_myObject.accountname);
			contentValues.put(UserDatabase.COLUMN_PASSWORD_NAME,
					_myObject.password);
			if (_myObject.isdefault)
				contentValues.put(UserDatabase.COLUMN_DEFAULT_NAME, 1);
			else
				contentValues.put(UserDatabase.COLUMN_DEFAULT_NAME, 0);
			
			contentValues.put(UserDatabase.COLUMN_ACCOUNTID_NAME,
					_myObject.accountid);

			open();
			db.update(DATABASE_TABLE, contentValues, where,
					new String[] { String.valueOf(call_letter) });
			close();
		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			close();

			if (DEBUG) {
				Log.e("UDROID",
						"DatabaseLayer.CacheDatabaseAdapter.UpdateEntry:"
								+ e.getMessage());
			}

			throw new HandledException(e);
		}
	}
	
	/**
	 * Clears the default flag on every row in one statement; the UserManager callers run it before
	 * marking a new default.
	 */
	public void setallnotdefault() throws HandledException {

		if (DEBUG) {
			Log.e("UDROID","setallnotdefault: updating entry ");
		}

		try {
			
			String sql="update "+ DATABASE_TABLE +" set "+ COLUMN_DEFAULT_NAME +"=0";

			open();
			db.execSQL(sql);
			close();
		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			close();

			if (DEBUG) {
				Log.e("UDROID",
						"DatabaseLayer.CacheDatabaseAdapter.UpdateEntry:"
								+ e.getMessage());
			}

			throw new HandledException(e);
		}
	}
	
	/**
	 * Deletes every row but keeps the table, so later inserts need no re-creation.
	 */
	public void removeAll() throws HandledException {

		if (DEBUG) {
			Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.UpdateEntry: remove all");
		}

		try {
			
			open();
			db.execSQL("delete from "+DATABASE_TABLE);
			close();
			
		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			close();

			if (DEBUG) {
				Log.e("UDROID",
						"DatabaseLayer.CacheDatabaseAdapter.UpdateEntry:"
								+ e.getMessage());
			}

			throw new HandledException(e);
		}
	}


	/**
	 * Sets the flag on rows whose username matches by LIKE, under the same case and wildcard rules
	 * as getEntry. It does not clear other rows, so callers run setallnotdefault first.
	 */
	public void setdefault(String username) throws HandledException {

		if (DEBUG) {
			Log.e("UDROID",
					"DatabaseLayer.CacheDatabaseAdapter.setdefault: "
							+ username);
		}

		try {
			open();
			String sql="update "+ DATABASE_TABLE +" set "+ COLUMN_DEFAULT_NAME +"=1 where "+COLUMN_USERNAME_NAME+" like ?";
			db.execSQL(sql, new Object[] { String.valueOf(username) });
			close();
		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();

			close();

			if (DEBUG) {
				Log.e("UDROID",
						"DatabaseLayer.CacheDatabaseAdapter.UpdateEntry:"
								+ e.getMessage());
			}

			throw new HandledException(e);
		}
	}
	
	/**
	 * Row holder with one public field per column; isdefault starts false until set.
	 */
	public static class DBEntry {
		public String username;
		public String password;
		public String accountname;
		public boolean isdefault = false;
		public String accountid;
	}

	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

		}

		@Override
		public void onCreate(SQLiteDatabase _db) {

			// SQLiteOpenHelper calls this when the database file is first created.
			_db.execSQL(DATABASE_CREATE);

		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion,
				int _newVersion) {
			if (DEBUG)
				Log.w("TaskDBAdapter", "Upgrading from version " + _oldVersion
						+ " to " + _newVersion
						+ ", which will destroy all old data");
			// Any upgrade discards all stored users; onCreate then rebuilds the empty table.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(_db);
		}
	}

	/**
	 * One permit shared by all instances. It is created lazily in the constructor, which any
	 * caller of open() has already run.
	 */
	static Semaphore semaphore = null;
}
