/*
 * Stores icon cache records in one SQLite table keyed by cacheid, each row holding a name, a
 * secondary id and a cached file name. Every public method opens the database, runs one statement
 * and closes it again. Opening takes the single permit of a semaphore shared by all instances, so
 * only one adapter in the process has the database open at a time. DBHelper creates the table on
 * first use and drops and recreates it when the configured version rises, discarding every row.
 * Failures are rethrown as HandledException after the permit is released.
 */
package pt.belmeria.stbremote.icons;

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
	private static final String DATABASE_NAME = "iconscache.db";
    private static final String DATABASE_TABLE = "mainTable";
    /**
     * Raising this configured value makes onUpgrade wipe the table on the next open.
     */
    private static final int DATABASE_VERSION = STBRemoteCurrentConfiguration.DATABASE_VERSION_CHANNELS;
	
	
	//Setup SQLite database
	
	   private static final String DATABASE_CREATE =
			   "create table " + DATABASE_TABLE + " (" +
			   IconDatabaseAdapter.COLUMN_KEY_NAME+" text primary key, "+
			   IconDatabaseAdapter.COLUMN_NAME_NAME + " text not null,"+
			   IconDatabaseAdapter.COLUMN_SECONDID_NAME + " text not null," +
			   IconDatabaseAdapter.COLUMN_FILENAME_NAME + " text not null);";
	   
	 //column names and column IDs
	   public static final String COLUMN_KEY_NAME="cacheid";
		public static final String COLUMN_NAME_NAME="name";
		public static final String COLUMN_SECONDID_NAME="secondid";
		public static final String COLUMN_FILENAME_NAME="filename";
		/**
		 * These indexes must match the column order in DATABASE_CREATE. getAllEntries projects the
		 * columns in that order, and getEntry and getEntryFromName use SELECT *, which returns
		 * them in table order.
		 */
		public static final int COLUMN_KEY_ID=0; //call letter
		public static final int COLUMN_NAME_ID=1; //name 
		public static final int COLUMN_SECONDID_ID=2; //secondary ID
		public static final int COLUMN_FILENAME_ID=3; //filename
		
		//object reflecting cache file
		public static class DBEntry{
			/**
			 * Mirrors one row; insertEntry writes all four fields, and updateEntry writes all but
			 * cacheid.
			 */
			public String secondid;
			public String cacheid;
			public String name;
			public String filename;
		}
		
		
		//database objects
		 private final Context context; 
		 
		 private DBHelper dbHelper;
		 private SQLiteDatabase db;
		 /**
		  * Records whether this instance holds the shared permit, so close releases it at most
		  * once even when it is called again from an error path.
		  */
		 private boolean permitHeld;
		 
		 /**
		  * Static, so the single permit is shared by every adapter instance; it is created lazily
		  * in the constructor.
		  */
		 static Semaphore semaphore;
		
		static boolean DEBUG=false;
		
		//Constructor
		 public IconDatabaseAdapter(Context _context) 
		    {
		        this.context = _context;
		        // Each instance has its own helper but shares the static semaphore; the null check
		        // under the class lock keeps concurrent constructors from creating two semaphores.
		        dbHelper = new DBHelper(context, DATABASE_NAME, 
		                                null, DATABASE_VERSION);
		        
		        synchronized (IconDatabaseAdapter.class)
		        {
		        	if(semaphore==null)
		        		semaphore=new Semaphore(1);
		        }
		    }
		 
		 /**
		  * Blocks until the shared permit is free and keeps it after a successful open; only close
		  * releases it, so every open must be paired with close, as each caller here does on both
		  * success and exception. If acquire is interrupted, no permit is taken and close releases
		  * nothing.
		  */
		 void open() throws HandledException
		 {
			 if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.Open: opening database");
			 try {
				semaphore.acquire();
				permitHeld = true;
				db = dbHelper.getWritableDatabase();
			} catch (Exception e) {
				if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS){e.printStackTrace();}
				throw new HandledException(e);
			}
		 }
		 
		 void close()
		 {
			 if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.Open: closing database");
			 if(db!=null) db.close();
			 db = null;
			 if(permitHeld)
			 {
				 permitHeld = false;
				 // The release comes after db.close, so the next holder never finds this
				 // instance's connection still open.
				 semaphore.release();
			 }
		 }		 
		 
		 public void insertEntry(DBEntry _myObject) throws HandledException{
		    	if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.InsertEntry: inserting "+_myObject.cacheid+" "+_myObject.name);
		        ContentValues newMyObjectValues = new ContentValues();
		        try
		        {
		        	open();
			        newMyObjectValues.put(COLUMN_KEY_NAME,_myObject.cacheid);
			        newMyObjectValues.put(COLUMN_FILENAME_NAME, _myObject.filename);
			        newMyObjectValues.put(COLUMN_NAME_NAME, _myObject.name);
			        newMyObjectValues.put(COLUMN_SECONDID_NAME,_myObject.secondid);
			        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing,
			        // so a duplicate cacheid leaves the existing row and this method still returns
			        // normally.
			        db.insert(DATABASE_TABLE, null, newMyObjectValues);
			        close();
		        } catch (Exception e) {
		        	if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS){e.printStackTrace();}
		        	close();
		        	if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.InsertEntry:"+e.getMessage());		        	
		        	throw new HandledException(e);
				}
		    }
		 
		 public void removeEntry(String call_letter) throws HandledException{
		    	if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.RemoveEntry: removing row "+call_letter);
		        try
		        {
		        	open();
		        // Exact match on cacheid; a missing key deletes nothing and is not an error.
		        db.delete(DATABASE_TABLE, COLUMN_KEY_NAME + "=?", new String[]{String.valueOf(call_letter)});
		        close();
		        }
		        catch (Exception e) {
		        	if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS){e.printStackTrace();}
		        	close();
		        	if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.RemoveEntry:"+e.getMessage());		        	
		        	throw new HandledException(e);
				}        
		 }
		 
		 public void removeEntry(DBEntry dbe) throws HandledException
		 {
			 if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.RemoveEntry: removing "+dbe.cacheid);
			 try
			 {
				 // Delegates by key; the inner HandledException is wrapped a second time here.
				 removeEntry(dbe.cacheid);
			 }
			 catch (Exception e) {
				 throw new HandledException(e);
				} 
		 }
		 
		 public ArrayList<DBEntry> getAllEntries() throws HandledException{
		    	if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.GetAllEntries: retrieving all cache entries");
		    	ArrayList<DBEntry> al=new ArrayList<DBEntry>();
		        Cursor cursor;
		        DBEntry objectInstance;
		        try
		        {
		        	open();
		        cursor = db.query(DATABASE_TABLE, new String[]{
		                          COLUMN_KEY_NAME, COLUMN_NAME_NAME, COLUMN_SECONDID_NAME, COLUMN_FILENAME_NAME},
		                          null, null, null, null, null);
		        // An empty table leaves moveToFirst false, so the method returns an empty list,
		        // never null.
		        if (cursor.moveToFirst()) {
		            do     {
		            	objectInstance=new DBEntry();
		            	objectInstance.cacheid=cursor.getString(COLUMN_KEY_ID);
		            	objectInstance.name=cursor.getString(COLUMN_NAME_ID);
		            	objectInstance.filename=cursor.getString(COLUMN_FILENAME_ID);
		            	objectInstance.secondid=cursor.getString(COLUMN_SECONDID_ID);
		            	al.add(objectInstance);
		            } while (cursor.moveToNext());
		         }
		        cursor.close();
		        close();
		        }
		        catch (Exception e) {
		        	if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS){e.printStackTrace();}
		        	close();
		        	if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.GetAllEntries:"+e.getMessage());		        	
		        	throw new HandledException(e);
				}
		        
		        return al;
		    } 
		 
		 public DBEntry getEntry(String callletter) throws HandledException
		 {
			 if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.GetEntry: retrieving entry "+callletter);
			 
			 Cursor cursor;
			 DBEntry objectInstance=null;
			 try
			 {
				 open();
	        
	        // LIKE with a bound argument makes % and _ in the key act as wildcards and, in SQLite,
	        // compares ASCII letters without regard to case. Only the first matching row is
	        // returned, or null when no row matches.
	        cursor = db.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE "+COLUMN_KEY_NAME +" LIKE ?", new String[]{String.valueOf(callletter)});
	        if (cursor.moveToFirst()) {
	            	objectInstance=new DBEntry();
	            	objectInstance.cacheid=cursor.getString(COLUMN_KEY_ID);
	            	objectInstance.filename=cursor.getString(COLUMN_FILENAME_ID);
	            	objectInstance.name=cursor.getString(COLUMN_NAME_ID);
	            	objectInstance.secondid=cursor.getString(COLUMN_SECONDID_ID);
	         }
	        cursor.close();	        
	        close();
			 }
			 catch (Exception e) {
				 if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS){e.printStackTrace();}
				 close();
				 if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.getEntry:"+e.getMessage());		        	
				 throw new HandledException(e);
			 }
		 	return objectInstance;
		 }
		 
		 public DBEntry getEntryFromName(String name) throws HandledException
		 {
			 
			 if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.GetEntry: retrieving entry "+name);
			 
			 Cursor cursor;
			 DBEntry objectInstance=null;
			 try
			 {
				 open();
	        
	        // Same lookup as getEntry but on the name column, so when several rows share a name
	        // only the first one the query returns is given back.
	        cursor = db.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE "+COLUMN_NAME_NAME +" LIKE ?", new String[]{String.valueOf(name)});
	        if (cursor.moveToFirst()) {
	            	objectInstance=new DBEntry();
	            	objectInstance.cacheid=cursor.getString(COLUMN_KEY_ID);
	            	objectInstance.filename=cursor.getString(COLUMN_FILENAME_ID);
	            	objectInstance.name=cursor.getString(COLUMN_NAME_ID);
	            	objectInstance.secondid=cursor.getString(COLUMN_SECONDID_ID);
	         }
	        cursor.close();	        
	        close();
			 }
			 catch (Exception e) {
				 if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS){e.printStackTrace();}
				 close();
				 if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.getEntry:"+e.getMessage());		        	
				 throw new HandledException(e);
			 }
		 	return objectInstance;
		 }
		 
		 public void updateEntry(String call_letter,DBEntry _myObject) throws HandledException
		 {
			 if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.UpdateEntry: updating entry "+_myObject.cacheid);
			 try
			 {
				 // call_letter selects the row and _myObject.cacheid is not written, so the key
				 // cannot change this way; a missing row means no update and no error.
				 String where = COLUMN_KEY_NAME+"=?";
				 // Values are built before open, so the permit is held only for the update itself.
				 ContentValues myObjectUpdateValues = new ContentValues();
				 
				 myObjectUpdateValues.put(COLUMN_FILENAME_NAME, _myObject.filename);
				 myObjectUpdateValues.put(COLUMN_NAME_NAME, _myObject.name);
				 myObjectUpdateValues.put(COLUMN_SECONDID_NAME, _myObject.secondid);
				 
				 
				 open();
				 db.update(DATABASE_TABLE, myObjectUpdateValues, where, new String[]{String.valueOf(call_letter)});
				 close();
			 }
			 catch (Exception e) {
				 if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS){e.printStackTrace();}
				 close();
				 if(DEBUG) Log.e("UDROID","DatabaseLayer.CacheDatabaseAdapter.UpdateEntry:"+e.getMessage());		        	
				 throw new HandledException(e);
			 }
		 }
		 
		 
		 /**
		  * Used through getWritableDatabase in open(); onCreate runs when the database file does
		  * not exist yet, and onUpgrade runs when its stored version is lower than
		  * DATABASE_VERSION.
		  */
		 private static class DBHelper extends SQLiteOpenHelper 
		    {
		        public DBHelper(Context context, String name, 
		                        SQLiteDatabase.CursorFactory factory, int version) {
		            super(context, name, factory, version);
		        }

		        // Called when no database exists in disk and the helper class needs
		        // to create a new one. 
		        @Override
		        public void onCreate(SQLiteDatabase _db) {
		            _db.execSQL(DATABASE_CREATE);
		        }

		        // Called when there is a database version mismatch meaning that
		        // the version of the database on disk needs to be upgraded to 
		        // the current version.
		        @Override
		        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, 
		                              int _newVersion) {
		            // Log the version upgrade.
		            if(DEBUG) Log.w("TaskDBAdapter", "Upgrading from version " + 
		                                _oldVersion + " to " +
		                                _newVersion + ", which will destroy all old data");

		            // The simplest case is to drop the old table and create a new one.
		            _db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		            // Create a new one.
		            onCreate(_db);
		        }
		    }

}
