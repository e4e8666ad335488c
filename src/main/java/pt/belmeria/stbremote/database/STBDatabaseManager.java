/*
 * Holds one debug flag, copied from the controller configuration on construction.
 */
package pt.belmeria.stbremote.database;

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class STBDatabaseManager {
	
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;

}
