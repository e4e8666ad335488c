/*
 * Keeps the local SQLite schema for discovered boxes and app data. It creates three tables when a
 * database file is first made, and drops and rebuilds all of them on any version increase. The
 * database name and version come from whoever constructs this helper, and SQLiteOpenHelper decides
 * when onCreate and onUpgrade run.
 */
package pt.belmeria.stbconnection.discovery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;

public class DataBase extends SQLiteOpenHelper
{	
	boolean DEBUG = STBConnectionCurrentConfiguration.DEBUG_CONTROLLER;
	private Context context;
	private static final String DICTIONARY_TABLE_NAME = "boxInfo";
	private static final String DICTIONARY_TABLE_App_Category_NAME = "appCategory";
	private static final String DICTIONARY_TABLE_App_NAME = "appInfo";

	public DataBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	/**
	 * Runs only when the helper opens a database that has no stored schema version yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		if(DEBUG)Log.e(STBConnectionCurrentConfiguration.TAG,"creating discovery database");
		
		try
		{
	        // Column names mirror the DataBoxInfo fields. inUse, manual and sharingallowed are int
	        // flags, and the sharing check time is declared long.
	        String DICTIONARY_TABLE_CREATE = "CREATE TABLE " + DICTIONARY_TABLE_NAME + " ( "+
	        								"gwMAC VARCHAR, " +
	        								"boxMAC VARCHAR, " +
	        								"boxIP VARCHAR, " +
	        								"boxTYPE VARCHAR, " +
	        								"boxName VARCHAR, " +
	        								"boxGuid VARCHAR, " +        								
	        								"inUse int, " +
	        								"manual int, " +
	        								"sharingallowed int," +
	        								"sharingallowedlastcheck long" +
											");";
	        
	        db.execSQL(DICTIONARY_TABLE_CREATE);
	        
	        String DICTIONARY_TABLE_CREATE_CATEGORY = "CREATE TABLE " + DICTIONARY_TABLE_App_Category_NAME + " ( "+
														"id VARCHAR, " +
														"Name VARCHAR" +
														");";

	        db.execSQL(DICTIONARY_TABLE_CREATE_CATEGORY);
	        
	        // Every app column, flags such as isActive and isHighlight included, is declared
	        // VARCHAR, so values written here are stored with text affinity.
	        String DICTIONARY_TABLE_CREATE_APP = "CREATE TABLE " + DICTIONARY_TABLE_App_NAME + " ( "+
					"idCategory VARCHAR, " +
					"idApp VARCHAR, " +
					"Name VARCHAR, " +
					"description VARCHAR, " +
					"publisherID VARCHAR, " +
					"publisherON VARCHAR, " +
					"CanonicalName VARCHAR, " +
					"Url VARCHAR, " +
					"isActive VARCHAR, " +
					"isPresentationFramework VARCHAR, " +
					"isHighlight VARCHAR, " +
					"linkimage VARCHAR, " + 
					"imageLastUpdate VARCHAR"+
                    ");";

			db.execSQL(DICTIONARY_TABLE_CREATE_APP);
			
		}
		catch (Exception e) 
		{
			// If any CREATE throws, the tables after it are not created in this call, and the
			// error is printed only when DEBUG_SHOW_EXCEPTIONS is set.
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
		}
	}

	/**
	 * Runs when the version given to the constructor is higher than the stored one. No rows are
	 * carried over.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		if(DEBUG)Log.e(STBConnectionCurrentConfiguration.TAG,"upgrading discovery database");
    	try
    	{
    		// The drops come first so that onCreate's plain CREATE TABLE statements do not meet
    		// existing tables. Every stored box and app row is discarded.
    		db.execSQL("DROP TABLE IF EXISTS " + DICTIONARY_TABLE_NAME);
    		db.execSQL("DROP TABLE IF EXISTS " + DICTIONARY_TABLE_App_Category_NAME);
    		db.execSQL("DROP TABLE IF EXISTS " + DICTIONARY_TABLE_App_NAME);
    		onCreate(db);
    	}
    	catch (Exception e) { if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace(); }
    }

	/** Method to open the Database */
	@Override
    public void onOpen(SQLiteDatabase db) 
	{
		// Only delegates to the helper's default, so no per-open setup happens here.
		super.onOpen(db);
	}
}
