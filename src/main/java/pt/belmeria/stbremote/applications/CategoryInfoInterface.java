package pt.belmeria.stbremote.applications;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.discovery.DataBase;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

/**
 * The appCategory table (id, Name) of the discovery database, which also holds the stored boxes.
 * The database is opened and closed on each call.
 */
public class CategoryInfoInterface
{
	private final static String DICTIONARY_TABLE_NAME = "appCategory";
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	private DataBase db = null;

	/**
	 * The file is always opened with the discovery database's own version
	 * (DATABASE_VERSION_STBS), whatever version is passed: any other number would make DataBase
	 * drop every table, the stored boxes included, or stop BoxInfoInterface from opening it.
	 */
	public CategoryInfoInterface(String dbName, int version, Context context)
	{
		try {
			db = new DataBase(context, dbName, null, STBConnectionCurrentConfiguration.DATABASE_VERSION_STBS);
		} catch (Exception e) {
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG, "CategoryInfoInterface ::" + e.toString());
		}
	}

	/**
	 * Adds one category. No uniqueness is checked; callers empty the table first.
	 */
	public synchronized void addToDataBase(String id, String name) throws HandledException
	{
		SQLiteDatabase dbSQL = null;
		try
		{
			dbSQL = db.getWritableDatabase();
			dbSQL.execSQL("INSERT INTO " + DICTIONARY_TABLE_NAME + " (id, Name) VALUES (?,?)", new Object[] { id, name });
		}
		catch (Exception e)
		{
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG, "CategoryInfoInterface.addToDataBase :: " + e.toString());
			throw new HandledException(e);
		}
		finally
		{
			if(dbSQL != null && dbSQL.isOpen())
				dbSQL.close();
		}
	}

	public synchronized void removeAll() throws HandledException
	{
		SQLiteDatabase dbSQL = null;
		try
		{
			dbSQL = db.getWritableDatabase();
			dbSQL.execSQL("DELETE FROM " + DICTIONARY_TABLE_NAME);
		}
		catch (Exception e)
		{
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG, "CategoryInfoInterface.removeAll :: " + e.toString());
			throw new HandledException(e);
		}
		finally
		{
			if(dbSQL != null && dbSQL.isOpen())
				dbSQL.close();
		}
	}

	/**
	 * Every category in the order it was stored. Empty, never null, when there are none or the
	 * query fails.
	 */
	public synchronized ArrayList<Categorys> getAllCategorys()
	{
		ArrayList<Categorys> list = new ArrayList<Categorys>();
		SQLiteDatabase dbSQL = null;
		Cursor cResult = null;
		try
		{
			dbSQL = db.getReadableDatabase();
			cResult = dbSQL.rawQuery("SELECT id, Name FROM " + DICTIONARY_TABLE_NAME + " ORDER BY rowid", null);
			while (cResult.moveToNext())
			{
				list.add(new Categorys(cResult.getString(0), cResult.getString(1)));
			}
		}
		catch (Exception e)
		{
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG, "CategoryInfoInterface.getAllCategorys :: " + e.toString());
		}
		if(cResult != null && !cResult.isClosed())
			cResult.close();
		if(dbSQL != null && dbSQL.isOpen())
			dbSQL.close();
		return list;
	}
}
