/*
 * Holds one Facebook reply's outcome: an id, an error flag, a message and an error kind.
 */
package pt.belmeria.oitvremote.social.facebook;

public class FacebookReply  {
	
	public String id;
	public boolean error = false;
	public String msg = null;
	public ErrorType errortype = null;
	
	void parse(String content) throws Exception 
	{
		
	}
	
	public enum ErrorType
	{
		OAuthException;
	}

	
	

}
