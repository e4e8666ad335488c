/*
 * Tracks the current session box, keeping a cached DataBoxInfo in step with the inUse flag stored
 * in boxInfo.
 */
package pt.belmeria.stbconnection.discovery;

import android.content.Context;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;

public class BoxSession 
{

	private static final int DATABASE_VERSION = STBConnectionCurrentConfiguration.DATABASE_VERSION_STBS;	
	private final String MY_DATABASE_NAME = "MeoCmdBD.db";
	/**
	 * Static, so every BoxSession instance shares one cached session box.
	 */
	private static DataBoxInfo sessionbox=null;
	private BoxInfoInterface BoxInfobd =null;
	
	
	public BoxSession(Context c)
	{
		BoxInfobd = new BoxInfoInterface(c);
	}
	
	
	public DataBoxInfo getBoxLastSession(String gwMAC)
	{
	
		sessionbox=BoxInfobd.getDataBoxInUse(gwMAC);
		return sessionbox;
	}

	
	public void setBoxSession(DataBoxInfo newSessionBox)
	{	
	
		// The old box is cleared to inUse 0 first. The new one is marked only if that worked, and
		// cached only if marking worked. Passing null clears the old row but keeps it cached.
		boolean returnValueLastBoxSession = true;
		
		if(sessionbox!=null)
			returnValueLastBoxSession= BoxInfobd.updateBoxInUse(sessionbox.getGatewayMac(), sessionbox.getboxMac(), 0);
		
		if(newSessionBox!=null && returnValueLastBoxSession)
		{	
			if(BoxInfobd.updateBoxInUse(newSessionBox.getGatewayMac(), newSessionBox.getboxMac(), 1))		
				sessionbox=newSessionBox;
		}
	}

	
}
