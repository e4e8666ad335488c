/*
 * Keeps a one-table SQLite index that maps each icon's cache key to the name of the file holding
 * its image. Each data method, directly or through removeEntry(String), opens the database, does
 * one insert, delete, query or update, and closes it again on both the success path and in its
 * catch block, so no connection is held between calls. A static one-permit semaphore shared by all
 * instances is acquired in open and released in close, so only one adapter at a time has the
 * database open within the process. Failures are wrapped in HandledException after the connection
 * and permit are given back.
 */
package pt.belmeria.stbremote.meofront.icons;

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

public class IconDatabaseAdapter {

	/**
	 * Not final, so code in this package can switch debug logging on at runtime; it is read on
	 * each call.
	 */
	static boolean		DEBUG				= false;
	/**
	 * Raising this number makes DBHelper.onUpgrade drop and recreate the table on the next open,
	 * which empties the index.
	 */
	private static final int		DATABASE_VERSION	= STBRemoteCurrentConfiguration.DATABASE_VERSION_APPLICATIONS;
	private static final String		DATABASE_NAME		= "meointeractiveiconscache.db";
	private static final String		DATABASE_TABLE		= "mainTable";
	/**
	 * Cursor column indexes; they match the order of the projection used in getAllEntries.
	 */
	public static final int			COLUMN_KEY_ID		= 0;
	public static final String		COLUMN_KEY_NAME		= "cacheid";
	public static final int			COLUMN_FILENAME_ID		= 1;
	public static final String		COLUMN_FILENAME_NAME		= "filename";
	/**
	 * Created once by the first constructor under the class lock and shared by every instance; its
	 * single permit serializes open/close pairs across adapters and threads.
	 */
	static Semaphore				semaphore;									
	/**
	 * cacheid is the primary key, so SQLite rejects a second row with the same key; filename must
	 * be non-null.
	 */
	private static final String		DATABASE_CREATE		= "create table " + DATABASE_TABLE + " (" + 
																COLUMN_KEY_NAME + " text primary key, " + 
																COLUMN_FILENAME_NAME + " text not null);";

	private SQLiteDatabase			db;
	private final Context			context;
	private DBHelper				dbHelper;

	public IconDatabaseAdapter(Context _context) 
    {
		this.context = _context;
		// The helper does not open the file here; the database is created or upgraded lazily on
		// the first getWritableDatabase call in open.
		dbHelper = new DBHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);
		synchronized (IconDatabaseAdapter.class) {
			if (semaphore == null)
				semaphore = new Semaphore(1);
		}
	}

	/**
	 * Per-instance record of whether this adapter owns the semaphore permit; close checks it so
	 * that a close without a successful acquire, such as after an interrupted acquire, does not
	 * release a permit it never took.
	 */
	private boolean				permitHeld;


	void open() throws HandledException 
	{
		if (DEBUG)
    		Log.d("UDROID", "DatabaseLayer.CacheDatabaseAdapter.Open: opening database");
		try 
		{
			// Blocks until no other adapter holds the database; the flag is set right after so
			// that if getWritableDatabase then fails, the caller's close still releases the
			// permit.
			semaphore.acquire();
			permitHeld = true;
			db = dbHelper.getWritableDatabase();
		} 
		catch (Exception e) 
		{	
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			// The permit is not released here; each caller's catch block calls close, which does
			// that.
			throw new HandledException(e); 
		}
	}
	void close() 
	{
		if (DEBUG)
    		Log.d("UDROID", "DatabaseLayer.CacheDatabaseAdapter.Open: closing database");
		// db is null when open failed before getWritableDatabase returned, so close can be called
		// from any catch block without a null dereference.
		if (db != null)
			db.close();
		db = null;
		if (permitHeld)
		{
			permitHeld = false;
			semaphore.release();
		}
	}
	/**
	 * Inserts a new row in the icon cache table with the information provided.
	 * @param _myObject The entry to be inserted.
	 * @throws HandledException                    
	 */
	public void insertEntry(DBEntry _myObject) throws HandledException
	{
		if (DEBUG)
    		Log.d("UDROID", "DatabaseLayer.CacheDatabaseAdapter.InsertEntry: inserting " + _myObject.cacheid);
        ContentValues newEntry = new ContentValues();
        try 
        {
        	open();
        	newEntry.put(COLUMN_KEY_NAME, _myObject.cacheid);
        	newEntry.put(COLUMN_FILENAME_NAME, _myObject.filename);
        	// On a duplicate cacheid, SQLiteDatabase.insert logs the constraint error and returns
        	// -1 instead of throwing, and the return value is ignored, so the existing row stays
        	// unchanged.
        	db.insert(DATABASE_TABLE, null, newEntry);
        	close();
		} 
        catch (Exception e) 
        {
        	if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
        	close();
			if (DEBUG)
				Log.e("UDROID", "DatabaseLayer.CacheDatabaseAdapter.InsertEntry:" + e.getMessage());
			throw new HandledException(e);
		}        	
    }
	/** Removes a row from the icon cache table
	 * @param call_letter the call letter to be deleted
	 * @throws HandledException                        
	 */
	public void removeEntry(String call_letter) throws HandledException 
	{
		if (DEBUG)
    		Log.d("UDROID", "DatabaseLayer.CacheDatabaseAdapter.RemoveEntry: removing row " + call_letter);
		try 
		{
			open();
			
			// String.valueOf turns a null key into the text "null", so the delete then targets a
			// row with that literal key; zero matching rows is not an error.
			db.delete(DATABASE_TABLE, COLUMN_KEY_NAME + "=?", new String[] { String.valueOf(call_letter) });
		
			close();
		} 
		catch (Exception e) 
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			close();
			if (DEBUG)
				Log.e("UDROID", "DatabaseLayer.CacheDatabaseAdapter.RemoveEntry:" + e.getMessage());
			throw new HandledException(e);                
		}
	}
	
	/**
	 * Deletes by dbe.cacheid only; dbe.filename is not used, and the image file is left to the
	 * caller (InteractiveIconManager.RemoveIcon deletes it first).
	 */
	public void removeEntry(DBEntry dbe) throws HandledException 
	{
		if (DEBUG)
    		Log.d("UDROID", "DatabaseLayer.CacheDatabaseAdapter.RemoveEntry: removing " + dbe.cacheid);
		try 
		{
			removeEntry(dbe.cacheid);
		} 
		catch (Exception e) 
		{
			throw new HandledException(e);                
		}
	}
	
	public ArrayList<DBEntry> getAllEntries() throws HandledException 
	{
		if (DEBUG)
    		Log.d("UDROID", "DatabaseLayer.CacheDatabaseAdapter.GetAllEntries: retrieving all cache entries");        
		DBEntry objectInstance;
		ArrayList<DBEntry> al = new ArrayList<DBEntry>();
		try 
		{
			open();
			// With a null selection and ordering this returns every row, in whatever order SQLite
			// yields them.
			Cursor c = db.query(DATABASE_TABLE, new String[] { IconDatabaseAdapter.COLUMN_KEY_NAME, IconDatabaseAdapter.COLUMN_FILENAME_NAME},
					null, null, null, null, null);
			// An empty table skips the loop and yields an empty list rather than null.
			if (c.moveToFirst()) {
				do {
					objectInstance = new DBEntry();
					objectInstance.cacheid=c.getString(COLUMN_KEY_ID); 
					objectInstance.filename=c.getString(COLUMN_FILENAME_ID);
					
					al.add(objectInstance);
				} while (c.moveToNext());
			}
			c.close();
			close();
		} 
		catch (Exception e) 
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			close();
			if (DEBUG)
				Log.e("UDROID", "DatabaseLayer.CacheDatabaseAdapter.GetAllEntries:" + e.getMessage());
			throw new HandledException(e); 
		}
		return al;
	}

	public DBEntry getEntry(String callletter) throws HandledException 
	{
		// Stays null when no row matches, which is how callers test whether a key is cached.
		DBEntry objectInstance = null;
		if (DEBUG)
    		Log.d("UDROID", "DatabaseLayer.CacheDatabaseAdapter.GetEntry: retrieving entry " + callletter);        
		try 
		{
			open();
			// The key is compared exactly, so at most one row can match. SELECT * relies on the
			// table's column order: cacheid first, filename second.
			Cursor c=db.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + COLUMN_KEY_NAME + " = ?", new String[] { String.valueOf(callletter) });
		
			// the last matching row wins
			if (c.moveToFirst()) {
				do {
					objectInstance = new DBEntry();
					objectInstance.cacheid=c.getString(COLUMN_KEY_ID); 
					objectInstance.filename=c.getString(COLUMN_FILENAME_ID);
				} while (c.moveToNext());
			}
			c.close();
			close();
		} 
		catch (Exception e) 
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			close();
			if (DEBUG)
				Log.e("UDROID", "DatabaseLayer.CacheDatabaseAdapter.getEntry:" + e.getMessage());
			throw new HandledException(e); 
		}
		return objectInstance;
	}

	
	/** Updates the entry
	 * @param call_letter
	 * @param _myObject
	 * @throws HandledException 
	 */
	public void updateEntry(String call_letter, DBEntry _myObject) throws HandledException
	{
		if (DEBUG)
    		Log.d("UDROID", "DatabaseLayer.CacheDatabaseAdapter.UpdateEntry: updating entry " + _myObject.cacheid);
		try 
		{
	        // The row is located by call_letter, not by _myObject.cacheid, and only filename is
	        // rewritten; the key column is not changed.
	        String where = COLUMN_KEY_NAME + "=?";
	        ContentValues args = new ContentValues();
        	args.put(COLUMN_FILENAME_NAME, _myObject.filename);	
        	open();
	        // Zero matching rows leaves the table unchanged without an error.
	        db.update(DATABASE_TABLE, args, where, new String[] { String.valueOf(call_letter) });
        	close();
		} 
		catch (Exception e) 
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			close();
			if (DEBUG)
				Log.e("UDROID", "DatabaseLayer.CacheDatabaseAdapter.UpdateEntry:" + e.getMessage());
			throw new HandledException(e);                
		}			
    }

	/**
	 * Plain holder for one row: cacheid is the lookup key and filename is the name of the image
	 * file in the app's private storage.
	 */
	public static class DBEntry {
	    public String cacheid;
	    public String filename;
	}
	
    private static class DBHelper extends SQLiteOpenHelper {

    	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    		super(context, name, factory, version);
    	}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			// Runs only when the database file does not yet exist, on the first
			// getWritableDatabase call.
			_db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
	    	if (DEBUG) {
	    		Log.w("TaskDBAdapter", "Upgrading from version " + 
	    				_oldVersion + " to " + _newVersion + ", which will destroy all old data");
	    	}
	    	
			//drop the old table if upgrading
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			// Recreating right after the drop gives an empty table with the current layout; old
			// rows are discarded, not migrated.
			onCreate(_db);
		}
    }    

}
