/*
 * Checked exception that wraps failures from the HTTP helpers and can carry an output object.
 */
package pt.belmeria.stbconnection.util;

public class HandledException extends Exception{
	public Object output;
	
	public HandledException(String e){
		super(e);
	}
	
	public HandledException(Exception e){
		super(e);
	}

	public HandledException(String e, Object out){
		super(e);
		output = out;
	}
}
