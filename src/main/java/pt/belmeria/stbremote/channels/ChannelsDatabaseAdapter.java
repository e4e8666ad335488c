package pt.belmeria.stbremote.channels;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager.SearchType;
import pt.belmeria.stbremote.channels.ChannelsManager.SortMethod;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

/**
 * A single table of the operator's channels keyed by acronym (cacheid), with the operator's channel
 * id (secondid), name, category, description, the favourite flag and the channel's order. Every
 * public operation opens the database, does its work and closes it, holding the shared permit the
 * whole time.
 */
public class ChannelsDatabaseAdapter {
	private static final String DATABASE_NAME = "channels.db";
	private static final String DATABASE_TABLE = "mainTable";
	/**
	 * Raising this version triggers onUpgrade, which drops the table and loses every row,
	 * favourites included.
	 */
	private static final int DATABASE_VERSION = STBRemoteCurrentConfiguration.DATABASE_VERSION_CHANNELS;

	public static final String COLUMN_KEY_NAME = "cacheid";
	public static final String COLUMN_SECONDID_NAME = "secondid";
	public static final String COLUMN_NAME_NAME = "name";
	public static final String COLUMN_CATEGORY_NAME = "category";
	public static final String COLUMN_DESCRIPTION_NAME = "description";
	public static final String COLUMN_ISFAVORITE_NAME = "isfavorite";
	/** "order" is an SQL keyword, so the column has another name. */
	public static final String COLUMN_ORDER_NAME = "channelorder";

	// Only the key is required: the operator may leave any other field out.
	private static final String DATABASE_CREATE =
			"create table " + DATABASE_TABLE + " (" +
			COLUMN_KEY_NAME + " text primary key, " +
			COLUMN_SECONDID_NAME + " text, " +
			COLUMN_NAME_NAME + " text, " +
			COLUMN_CATEGORY_NAME + " text, " +
			COLUMN_DESCRIPTION_NAME + " text, " +
			COLUMN_ISFAVORITE_NAME + " integer not null default 0, " +
			COLUMN_ORDER_NAME + " integer not null default 0);";

	//object reflecting one channel row
	public static class DBEntry {
		/** the channel acronym */
		public String cacheid;
		/** the operator's channel id */
		public String secondid;
		public String name;
		public String category;
		public String description;
		public boolean isfavorite;
		public int order;
	}

	private final Context context;
	private DBHelper dbHelper;
	private SQLiteDatabase db;

	/**
	 * A single permit, so only one adapter instance in the process has the database open at any
	 * time.
	 */
	static final Semaphore semaphore = new Semaphore(1);

	static boolean DEBUG = false;

	public ChannelsDatabaseAdapter(Context _context) {
		this.context = _context;
		dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Acquires the permit and keeps it until close(). If the database cannot be opened the permit
	 * is given back here, so callers close() only after open() returned.
	 */
	void open() throws HandledException {
		if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "ChannelsDatabaseAdapter: opening database");
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			throw new HandledException(e);
		}
		try {
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			semaphore.release();
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
	}

	void close() {
		if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "ChannelsDatabaseAdapter: closing database");
		db.close();
		semaphore.release();
	}

	/**
	 * Fails with HandledException when the row cannot be added, e.g. when the acronym is stored
	 * already.
	 */
	public void insertEntry(DBEntry entry) throws HandledException {
		if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "ChannelsDatabaseAdapter.insertEntry: " + entry.cacheid);
		ContentValues values = toValues(entry);
		values.put(COLUMN_KEY_NAME, entry.cacheid);
		open();
		try {
			db.insertOrThrow(DATABASE_TABLE, null, values);
		} catch (Exception e) {
			throw failed("insertEntry", e);
		} finally {
			close();
		}
	}

	/**
	 * acronym selects the row and cacheid is never changed; every other column takes the entry's
	 * value. No matching row is not an error.
	 */
	public void updateEntry(String acronym, DBEntry entry) throws HandledException {
		if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "ChannelsDatabaseAdapter.updateEntry: " + acronym);
		ContentValues values = toValues(entry);
		open();
		try {
			db.update(DATABASE_TABLE, values, COLUMN_KEY_NAME + "=?", new String[] { String.valueOf(acronym) });
		} catch (Exception e) {
			throw failed("updateEntry", e);
		} finally {
			close();
		}
	}

	public void removeAll() throws HandledException {
		if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "ChannelsDatabaseAdapter.removeAll");
		open();
		try {
			db.delete(DATABASE_TABLE, null, null);
		} catch (Exception e) {
			throw failed("removeAll", e);
		} finally {
			close();
		}
	}

	/**
	 * The channel with this acronym, matched ignoring case, or null.
	 */
	public DBEntry getEntry(String acronym) throws HandledException {
		return getFirst(COLUMN_KEY_NAME + "=? COLLATE NOCASE", acronym);
	}

	/**
	 * The first channel with this name, matched ignoring case, or null.
	 */
	public DBEntry getEntryFromName(String name) throws HandledException {
		return getFirst(COLUMN_NAME_NAME + "=? COLLATE NOCASE", name);
	}

	/**
	 * The first channel with this operator channel id, or null.
	 */
	public DBEntry getEntryFromID(String channelid) throws HandledException {
		return getFirst(COLUMN_SECONDID_NAME + "=?", channelid);
	}

	/**
	 * all, favorites or notfavorites. With favoritesfirst the favourites come first, each group by
	 * channel order; unsorted leaves table order (ChannelsManager sorts that list itself). Empty,
	 * never null, when nothing matches.
	 */
	public ArrayList<DBEntry> getAllEntries(SearchType type, SortMethod sortmethod) throws HandledException {
		String where = null;
		if (type == SearchType.favorites)
			where = COLUMN_ISFAVORITE_NAME + "=1";
		else if (type == SearchType.notfavorites)
			where = COLUMN_ISFAVORITE_NAME + "=0";
		String orderby = null;
		if (sortmethod == SortMethod.favoritesfirst)
			orderby = COLUMN_ISFAVORITE_NAME + " DESC, " + COLUMN_ORDER_NAME;
		return getAll(where, null, orderby);
	}

	/**
	 * The channels whose name starts with the given text, ignoring case (LIKE, so % and _ in it act
	 * as wildcards); null counts as empty text. Rows without a name never match. Table order.
	 */
	public ArrayList<DBEntry> getAllEntries(String already) throws HandledException {
		return getAll(COLUMN_NAME_NAME + " LIKE ?", new String[] { (already == null ? "" : already) + "%" }, null);
	}

	private DBEntry getFirst(String where, String arg) throws HandledException {
		ArrayList<DBEntry> found = getAll(where, new String[] { String.valueOf(arg) }, null);
		return found.size() > 0 ? found.get(0) : null;
	}

	private ArrayList<DBEntry> getAll(String where, String[] args, String orderby) throws HandledException {
		ArrayList<DBEntry> al = new ArrayList<DBEntry>();
		open();
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE, new String[] { COLUMN_KEY_NAME, COLUMN_SECONDID_NAME, COLUMN_NAME_NAME,
					COLUMN_CATEGORY_NAME, COLUMN_DESCRIPTION_NAME, COLUMN_ISFAVORITE_NAME, COLUMN_ORDER_NAME },
					where, args, null, null, orderby);
			while (cursor.moveToNext()) {
				DBEntry entry = new DBEntry();
				entry.cacheid = cursor.getString(0);
				entry.secondid = cursor.getString(1);
				entry.name = cursor.getString(2);
				entry.category = cursor.getString(3);
				entry.description = cursor.getString(4);
				entry.isfavorite = cursor.getInt(5) == 1;
				entry.order = cursor.getInt(6);
				al.add(entry);
			}
		} catch (Exception e) {
			throw failed("getAll", e);
		} finally {
			if (cursor != null) cursor.close();
			close();
		}
		return al;
	}

	private static ContentValues toValues(DBEntry entry) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_SECONDID_NAME, entry.secondid);
		values.put(COLUMN_NAME_NAME, entry.name);
		values.put(COLUMN_CATEGORY_NAME, entry.category);
		values.put(COLUMN_DESCRIPTION_NAME, entry.description);
		values.put(COLUMN_ISFAVORITE_NAME, entry.isfavorite ? 1 : 0);
		values.put(COLUMN_ORDER_NAME, entry.order);
		return values;
	}

	private static HandledException failed(String where, Exception e) {
		if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
		if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "ChannelsDatabaseAdapter." + where + ": " + e.getMessage());
		return new HandledException(e);
	}

	private static class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			if (DEBUG) Log.w(STBRemoteCurrentConfiguration.TAG, "Upgrading channels database from version " + _oldVersion + " to " + _newVersion + ", which will destroy all old data");
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(_db);
		}
	}
}
