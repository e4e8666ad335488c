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
 * The appInfo table of the discovery database, which also holds the stored boxes: one row per
 * interactive application, all columns text. The database is opened and closed on each call.
 */
public class AppInfoInterface
{
	private final static String DICTIONARY_TABLE_NAME = "appInfo";
	private final static String COLUMNS = "idCategory, idApp, Name, description, publisherID, publisherON, CanonicalName, Url, isActive, isPresentationFramework, isHighlight, linkimage";
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	private DataBase db = null;

	/**
	 * The file is always opened with the discovery database's own version
	 * (DATABASE_VERSION_STBS), whatever version is passed: any other number would make DataBase
	 * drop every table, the stored boxes included, or stop BoxInfoInterface from opening it.
	 */
	public AppInfoInterface(String dbName, int version, Context context)
	{
		try {
			db = new DataBase(context, dbName, null, STBConnectionCurrentConfiguration.DATABASE_VERSION_STBS);
		} catch (Exception e) {
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG, "AppInfoInterface ::" + e.toString());
		}
	}

	/**
	 * Adds one application; the arguments follow the table's column order. No uniqueness is
	 * checked; callers empty the table first.
	 */
	public synchronized void addToDataBase(String idCategory, String idApp, String name, String description,
			String publisherID, String publisherON, String canonicalName, String url, String isActive,
			String isPresentationFramework, String isHighlight, String linkimage, String imageLastUpdate) throws HandledException
	{
		SQLiteDatabase dbSQL = null;
		try
		{
			dbSQL = db.getWritableDatabase();
			dbSQL.execSQL("INSERT INTO " + DICTIONARY_TABLE_NAME + " (" + COLUMNS + ", imageLastUpdate) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { idCategory, idApp, name, description, publisherID, publisherON, canonicalName, url,
							isActive, isPresentationFramework, isHighlight, linkimage, imageLastUpdate });
		}
		catch (Exception e)
		{
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG, "AppInfoInterface.addToDataBase :: " + e.toString());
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
				Log.e(STBRemoteCurrentConfiguration.TAG, "AppInfoInterface.removeAll :: " + e.toString());
			throw new HandledException(e);
		}
		finally
		{
			if(dbSQL != null && dbSQL.isOpen())
				dbSQL.close();
		}
	}

	/**
	 * Every application of every category, in the order stored. Empty, never null, on failure.
	 */
	public ArrayList<ApplicationCategory> getAllApplicationCategory()
	{
		return query(null, null);
	}

	/**
	 * The applications whose idCategory equals categoryId, in the order stored. Empty, never null,
	 * on failure.
	 */
	public ArrayList<ApplicationCategory> getAllApplicationFromCategory(String categoryId)
	{
		return query(" WHERE idCategory=?", new String[] { String.valueOf(categoryId) });
	}

	private synchronized ArrayList<ApplicationCategory> query(String where, String[] args)
	{
		ArrayList<ApplicationCategory> list = new ArrayList<ApplicationCategory>();
		SQLiteDatabase dbSQL = null;
		Cursor c = null;
		try
		{
			dbSQL = db.getReadableDatabase();
			String sql = "SELECT " + COLUMNS + " FROM " + DICTIONARY_TABLE_NAME + (where == null ? "" : where) + " ORDER BY rowid";
			c = dbSQL.rawQuery(sql, args);
			while (c.moveToNext())
			{
				// The constructor takes the app id first and the category id fourth, unlike the
				// table, which starts with the category.
				ApplicationCategory ac = new ApplicationCategory(c.getString(1), c.getString(2), c.getString(3),
						c.getString(0), c.getString(4), c.getString(5), c.getString(6), c.getString(7),
						c.getString(8), c.getString(9), c.getString(10));
				ac.linkimage = c.getString(11);
				list.add(ac);
			}
		}
		catch (Exception e)
		{
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG, "AppInfoInterface.query :: " + e.toString());
		}
		if(c != null && !c.isClosed())
			c.close();
		if(dbSQL != null && dbSQL.isOpen())
			dbSQL.close();
		return list;
	}
}
