/*
 * Stores set-top boxes per gateway in the boxInfo table of a SQLite database and reads them back.
 * Rows are matched on the pair of gateway MAC and box MAC. Each write method first calls
 * boxMACAlreadyRegisted, which opens and closes its own read handle. Only then does the write
 * method open a writable handle to update, insert or delete, or it does nothing. No handle is kept
 * between calls, since each method closes what it opened before returning. Errors are caught and
 * logged when DEBUG is on, and come back as false, null or an empty or partial list instead of an
 * exception.
 */
package pt.belmeria.stbconnection.discovery;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;

public class BoxInfoInterface 
{

	private final static String DICTIONARY_TABLE_NAME = "boxInfo";
	private static final int DATABASE_VERSION = STBConnectionCurrentConfiguration.DATABASE_VERSION_STBS;
	boolean DEBUG = STBConnectionCurrentConfiguration.DEBUG_CONTROLLER;
	/**
	 * Stays null if the DataBase constructor throws; every method then fails inside its try block
	 * and returns its failure value (false, null or an empty list).
	 */
	private DataBase db = null;	
	private static final String MY_DATABASE_NAME = "MeoCmdBD.db";
	Context context = null;

	public BoxInfoInterface(Context contexto)
	{
		context = contexto;		
		try {
			db = new DataBase(contexto,MY_DATABASE_NAME,null,DATABASE_VERSION);
		} catch (Exception e) {
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "BoxInfoInterface ::" +e.toString());
		}

	}

	/**
	 * Check if one box exist in one gateway
	 */
	@SuppressWarnings("deprecation")
	public synchronized boolean boxMACAlreadyRegisted(String boxMAC,String gwMAC)
	{
		// Loads both MACs of every row and compares them in Java, so the whole table is scanned; a
		// match needs boxMAC and gwMAC both equal. The parameters are box first, gateway second,
		// the reverse of the calling methods' own parameter order.
		SQLiteDatabase dbSQL = null;
		Cursor cResult = null;
		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "boxMACAlreadyRegisted ");

		try
		{
			dbSQL = db.getReadableDatabase();
			String sql = "SELECT boxMAC, gwMAC FROM "+DICTIONARY_TABLE_NAME;
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "boxdb "+sql);

			cResult = dbSQL.rawQuery(sql, null);

			// An empty table returns false at once.
			if (!cResult.moveToFirst())
			{
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "boxMACAlreadyRegisted :: Box not found!");
				cResult.close();
				dbSQL.close();
				return false;
			}else
			{
				do
				{	
					// A NULL boxMAC, or a NULL gwMAC on a row whose boxMAC matched, makes equals
					// throw, and the catch below turns that into false.
					String mac = cResult.getString(cResult.getColumnIndex("boxMAC"));
					String macgw = cResult.getString(cResult.getColumnIndex("gwMAC"));

					if(mac.equals(boxMAC) && macgw.equals(gwMAC))
					{	
						if(DEBUG)
							Log.e(STBConnectionCurrentConfiguration.TAG, "boxMACAlreadyRegisted :: Box found!");
						cResult.close();
						dbSQL.close();
						return true;
					}
				}while (cResult.moveToNext());
			}

		}catch(Exception e)
		{
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "boxMACAlreadyRegisted :: "+e.toString());
			if(cResult!=null)
				cResult.close();
			if(dbSQL!=null)
				dbSQL.close();
		}
		// Reached after a full scan with no match or after the catch; the cursor and handle are
		// closed here too before false is returned.
		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "boxMACAlreadyRegisted :: Out");
		if(cResult!=null)
			cResult.close();
		if(dbSQL!=null)
			dbSQL.close();
		return false;
	}


	/**
	 * Remove the Box from Database 
	 */
	public synchronized  boolean removeBoxFromDataBase(String MACgw,String MACBox)
	{
		SQLiteDatabase dbSQL = null;

		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "removeBoxFromDataBase ");

		try
		{
			// The check runs first and closes its own handle before the writable one is opened;
			// when the pair isn't stored nothing is deleted and false is returned.
			boolean boxAlreadyRegistedInGW = boxMACAlreadyRegisted(MACBox, MACgw);

			if (boxAlreadyRegistedInGW) 
			{
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "addToDataBase :: Box Mac Address already exist");

				dbSQL = db.getWritableDatabase();

				String sql = "DELETE FROM "+DICTIONARY_TABLE_NAME +" WHERE gwMAC=? and boxMAC=?";
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "boxdb "+sql);

				dbSQL.execSQL(sql, new Object[] { String.valueOf(MACgw), String.valueOf(MACBox) });

				dbSQL.close();
				return true;
			}
		}catch(Exception e)
		{
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "removeBoxFromDataBase :: "+e.toString());
			if(dbSQL!=null && dbSQL.isOpen())
				dbSQL.close();
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "removeBoxFromDataBase :: Out");
		}
		return false;
	}

	
	
	/**
	 * @param MACgw Mac Address of the Gateway
	 * @param IPBox Ip Address of the STB
	 * @param BoxTYPE STB model
	 * @param MACBox Mac Address of the STB
	 * @param BoxName Name of the STB Equipmente
	 * @param manual wether it was automatically or manually discovered
	 * @param sharingallowed wether the equipment was detected with sharing allowed
	 * @param sharingallowedlastcheck the datetime which sharingallowed was checked last
	 */
	public synchronized  boolean addToDataBase(String MACgw,String IPBox,String BoxTYPE,String MACBox,String BoxName,String boxGuid,boolean manual,boolean sharingallowed,long sharingallowedlastcheck )
	{
		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "addToDataBase ");

		// Adds nothing of its own: every argument is forwarded unchanged, and the synchronized
		// call re-enters the lock already held.
		return addToDataBaseMultiCast(MACgw, IPBox, BoxTYPE, MACBox, BoxName, boxGuid, manual, sharingallowed, sharingallowedlastcheck);

	}

	/**
	 * @param MACgw Mac Address of the Gateway
	 * @param IPBox Ip Address of the STB
	 * @param BoxTYPE STB model
	 * @param MACBox Mac Address of the STB
	 * @param BoxName Name of the STB Equipmente
	 * @param manual wether it was automatically or manually discovered
	 * @param sharingallowed wether the equipment was detected with sharing allowed
	 * @param sharingallowedlastcheck the datetime which sharingallowed was checked last
	 */
	public synchronized  boolean addToDataBaseMultiCast(String MACgw,String IPBox,String BoxTYPE,String MACBox,String BoxName,String boxGuid,boolean manual,boolean sharingallowed,long sharingallowedlastcheck)
	{
		SQLiteDatabase dbSQL = null;

		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "addToDataBaseMultiCast");

		try
		{
			// An existing gateway/box pair is updated in place and anything else is inserted, so
			// this acts as an upsert and returns true on either path unless an exception occurs.
			boolean boxAlreadyRegistedInGW = boxMACAlreadyRegisted(MACBox, MACgw);

			if (boxAlreadyRegistedInGW) 
			{
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "addToDataBaseMultiCast :: Box Mac Address already exist - Update Fields");

				dbSQL = db.getWritableDatabase();

				// values bound to the placeholders, in order
				ArrayList<Object> args = new ArrayList<Object>();
				// The SET clause grows with the arguments: boxTYPE and boxGuid are written only
				// when non-null, so a null keeps the stored value, and boxName is never changed on
				// this path. The args list must stay in the same order as the ? marks.
				String sql = "UPDATE "+DICTIONARY_TABLE_NAME +" SET boxIP = ?";
				args.add(String.valueOf(IPBox));
				if (BoxTYPE!=null) {
					sql+=", boxTYPE = ?";
					args.add(BoxTYPE);
				}
				if (boxGuid!=null) {
					sql+=", boxGuid = ?";
					args.add(boxGuid);
				}
				// The two flags and the timestamp go into the SQL text as literals rather than as
				// bound values.
				if (manual) {
					sql+=",manual=1";
				}else {
					sql+=",manual=0";
				}
				
				if (sharingallowed) {
					sql+=",sharingallowed=1";
				}else {
					sql+=",sharingallowed=0";
				}
		
				sql+=",sharingallowedlastcheck="+sharingallowedlastcheck;

				// Example: BoxTYPE "X", boxGuid null, manual true, sharingallowed false, lastcheck
				// 1000 gives SET boxIP = ?, boxTYPE =
				// ?,manual=1,sharingallowed=0,sharingallowedlastcheck=1000 WHERE gwMAC =? and
				// boxMAC =? with args IPBox, "X", MACgw, MACBox.
				sql+=" WHERE gwMAC =? and boxMAC =?";
				args.add(String.valueOf(MACgw));
				args.add(String.valueOf(MACBox));
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "boxdb "+sql);

				// Args are bound to the ? marks in list order; a count that doesn't match throws,
				// which ends in the catch and a false result.
				dbSQL.execSQL(sql, args.toArray());

				dbSQL.close();
				return true;
			}else
			{
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "addToDataBaseMultiCast :: Add new Box information");
				dbSQL = db.getWritableDatabase();

				int sharingvalue=sharingallowed?1:0;
				// New rows always start with inUse 0, so a newly added box is never the session
				// box until updateBoxInUse marks it.
				String sql="INSERT INTO "+DICTIONARY_TABLE_NAME+" (gwMAC,boxMAC,boxIP,boxTYPE,boxName,boxGuid,inUse,manual,sharingallowed,sharingallowedlastcheck) VALUES (?,?,?,?,?,?,0,"+(manual?1:0)+","+sharingvalue+","+sharingallowedlastcheck+")";
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "boxdb "+sql);

				// The MACs and IP pass through String.valueOf, so a null becomes the text "null";
				// BoxTYPE, BoxName and boxGuid are bound as given.
				dbSQL.execSQL(sql, new Object[] { String.valueOf(MACgw), String.valueOf(MACBox), String.valueOf(IPBox),
						BoxTYPE, BoxName, boxGuid });

				dbSQL.close();
				return true;
			}
		}catch(Exception e)
		{
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "addToDataBase :: "+e.toString());
			if(dbSQL!=null && dbSQL.isOpen())
				dbSQL.close();
		}
		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "addToDataBaseMultiCast :: Out");
		return false;
	}


	/**
	 * Updtate the profile in use 
	 * @param code inUse value to store
	 */
	public boolean updateBoxInUse(String gwMac,String MacBox,int code)
	{

		SQLiteDatabase dbSQL = null;

		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "updateBoxInUse");

		try
		{
			// Returns false without writing when the pair isn't stored.
			boolean boxAlreadyRegisted = boxMACAlreadyRegisted(MacBox, gwMac);

			if (boxAlreadyRegisted) 
			{
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "updateBoxInUse :: Update Box Name");
				dbSQL = db.getWritableDatabase();

				// code goes into the SQL text as an integer literal and is stored as given;
				// BoxSession passes 0 to clear and 1 to mark.
				String sql = "UPDATE "+DICTIONARY_TABLE_NAME +" SET inUse = "+code+" WHERE gwMAC =? and boxMAC =?";
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "boxdb "+sql);

				dbSQL.execSQL(sql, new Object[] { String.valueOf(gwMac), String.valueOf(MacBox) });

				dbSQL.close();
				return true;
			}else
			{
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "updateBoxInUse :: Box not found!");
			}
		}catch(Exception e)
		{
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "updateBoxInUse :: "+e.toString());
			if(dbSQL!=null && dbSQL.isOpen())
				dbSQL.close();
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "updateBoxInUse :: Out");
		}
		return false;
	}



	/**
	 * Update Box Name
	 */
	public boolean updateBoxName(String gwMac,String MacBox,String newNameBox)
	{

		SQLiteDatabase dbSQL = null;

		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "updateBoxName");

		try
		{
			boolean boxAlreadyRegisted = boxMACAlreadyRegisted(MacBox, gwMac);

			if (boxAlreadyRegisted) 
			{
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "addToDataBaseMultiCast :: Update Box Name");
				dbSQL = db.getWritableDatabase();

				String sql = "UPDATE "+DICTIONARY_TABLE_NAME +" SET boxName = ? WHERE gwMAC =? and boxMAC =?";
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "boxdb "+sql);

				// String.valueOf stores a null new name as the text "null".
				dbSQL.execSQL(sql, new Object[] { String.valueOf(newNameBox), String.valueOf(gwMac), String.valueOf(MacBox) });

				dbSQL.close();
				return true;
			}else
			{

				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "addToDataBaseMultiCast :: Box not found!");


			}
		}catch(Exception e)
		{
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "addToDataBase :: "+e.toString());
			if(dbSQL!=null && dbSQL.isOpen())
				dbSQL.close();
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "updateBoxName :: Out");
		}
		return false;
	}	




	/**
	 * Returns the Box that is in use for the specified Gateway
	 */
	public DataBoxInfo getDataBoxInUse(String gwMAC)
	{
		DataBoxInfo BoxList = null;
		SQLiteDatabase dbSQL = null;
		Cursor cResult = null;
		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "getDataBoxInUse");
		try
		{
			dbSQL = db.getReadableDatabase();
			// Only the first row the cursor yields is read, so if several boxes on the gateway
			// have inUse=1 the rest are ignored; null comes back when none has it or the query
			// fails.
			String sql = "SELECT * FROM "+DICTIONARY_TABLE_NAME+" where gwMAC=? and inUse=1";
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "boxdb "+sql);

			cResult = dbSQL.rawQuery(sql, new String[] { String.valueOf(gwMAC) });

			if (cResult.moveToFirst())
			{
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "getDataBoxInUse :: Some boxs in this gateway!");
				String gwMac = cResult.getString(cResult.getColumnIndex("gwMAC"));
				String boxMAC = cResult.getString(cResult.getColumnIndex("boxMAC"));
				String boxIP = cResult.getString(cResult.getColumnIndex("boxIP"));
				String boxTYPE = cResult.getString(cResult.getColumnIndex("boxTYPE"));
				String boxName = cResult.getString(cResult.getColumnIndex("boxName"));
				String boxGuid = cResult.getString(cResult.getColumnIndex("boxGuid"));
				int inUse = cResult.getInt(cResult.getColumnIndex("inUse"));
				int manual =  cResult.getInt(cResult.getColumnIndex("manual"));
				int sharingallowd =  cResult.getInt(cResult.getColumnIndex("sharingallowed"));
				long sharingallowdlastcheck =  cResult.getLong(cResult.getColumnIndex("sharingallowedlastcheck"));

				// Only a stored 1 counts as true for manual and sharingallowed; any other value
				// maps to false.
				BoxList=new DataBoxInfo(gwMac, boxIP, boxMAC, boxName, boxTYPE, boxGuid, inUse, (manual==1));
				if (sharingallowd==1) {
					BoxList.setSharingAllowed(true);	
				}else {
					BoxList.setSharingAllowed(false);
				}
				BoxList.setSharingAllowedLastChecked(sharingallowdlastcheck);
			}			
		}catch(Exception e)
		{
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "getDataBoxInUse :: "+e.toString());
		}
		// Cleanup sits after the try so the normal and the error path both close the cursor and
		// handle before returning.
		if(cResult  != null && !cResult.isClosed())
			cResult.close();
		if(dbSQL != null && dbSQL.isOpen()) 
			dbSQL.close();

		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "getDataBoxInUse :: Out");

		return BoxList;
	}

	/**
	 * Returns the Boxs list for the specified Gateway
	 */
	public Vector<DataBoxInfo> getDataBoxListByGateway(String gwMAC)
	{
		// Returns an empty Vector, never null, when the gateway has no rows or the query fails.
		Vector<DataBoxInfo> BoxList = new Vector<DataBoxInfo>();
		SQLiteDatabase dbSQL = null;
		Cursor cResult = null;
		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "getBoxListByGateway");
		try
		{
			dbSQL = db.getReadableDatabase();
			String sql = "SELECT * FROM "+DICTIONARY_TABLE_NAME+" Where gwMAC=?";
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "boxdb "+sql);

			cResult = dbSQL.rawQuery(sql, new String[] { String.valueOf(gwMAC) });

			if (cResult.moveToFirst())
			{
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "getBoxListByGateway :: Some boxs in this gateway!");
				// Boxes already added stay in the list if a later row throws, so the caller may
				// get a partial list.
				do
				{	
					String gwMac = cResult.getString(cResult.getColumnIndex("gwMAC"));
					String boxMAC = cResult.getString(cResult.getColumnIndex("boxMAC"));
					String boxIP = cResult.getString(cResult.getColumnIndex("boxIP"));
					String boxTYPE = cResult.getString(cResult.getColumnIndex("boxTYPE"));
					String boxName = cResult.getString(cResult.getColumnIndex("boxName"));
					String boxGuid = cResult.getString(cResult.getColumnIndex("boxGuid"));
					int inUse = cResult.getInt(cResult.getColumnIndex("inUse"));
					int manual =  cResult.getInt(cResult.getColumnIndex("manual"));
					int sharingallowd =  cResult.getInt(cResult.getColumnIndex("sharingallowed"));
					long sharingallowdlastcheck =  cResult.getLong(cResult.getColumnIndex("sharingallowedlastcheck"));
					
					DataBoxInfo d=new DataBoxInfo(gwMac, boxIP, boxMAC, boxName, boxTYPE,boxGuid,inUse,(manual==1));
					
					if (sharingallowd==1) {
						d.setSharingAllowed(true);	
					}else {
						d.setSharingAllowed(false);
					}
					
					d.setSharingAllowedLastChecked(sharingallowdlastcheck);
					
					BoxList.add(d);



				}while (cResult.moveToNext());
			}			
		}catch(Exception e)
		{
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "getBoxListByGateway :: "+e.toString());
		}
		if(cResult  != null && !cResult.isClosed())
			cResult.close();
		if(dbSQL != null && dbSQL.isOpen()) 
			dbSQL.close();

		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "getBoxListByGateway :: Out");

		return BoxList;
	}



	/**
	 * Returns the Boxs list for the specified Gateway
	 */
	public ArrayList<String> getBoxListByGateway(String gwMAC)
	{

		ArrayList<String> BoxList = new ArrayList<String>();
		SQLiteDatabase dbSQL = null;
		Cursor cResult = null;
		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "getBoxListByGateway");
		try
		{
			dbSQL = db.getReadableDatabase();
			// Only names are read; a NULL boxName comes back as a null entry, and duplicate names
			// are kept.
			String sql = "SELECT boxName FROM "+DICTIONARY_TABLE_NAME+" Where gwMAC=?";
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "boxdb "+sql);

			cResult = dbSQL.rawQuery(sql, new String[] { String.valueOf(gwMAC) });

			if (cResult.moveToFirst())
			{
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG, "getBoxListByGateway :: Some boxs in this gateway!");
				do
				{	
					BoxList.add(cResult.getString(cResult.getColumnIndex("boxName")));
				}while (cResult.moveToNext());
			}			
		}catch(Exception e)
		{
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG, "getBoxListByGateway :: "+e.toString());
		}
		if(cResult  != null && !cResult.isClosed())
			cResult.close();
		if(dbSQL != null && dbSQL.isOpen()) 
			dbSQL.close();

		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG, "getBoxListByGateway :: Out");

		return BoxList;
	}

}
