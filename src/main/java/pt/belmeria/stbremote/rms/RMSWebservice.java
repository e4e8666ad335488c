/*
 * Talks to a remote XML web service for login, remote recordings, programme guide data and the
 * channel list, keeping the session in static fields shared by every instance. Each operation
 * builds a URL with WebServiceUrlFactory and sends it through sendrequest, which adds the session
 * as a JSESSIONID cookie. It then checks the result code with RMSWebserviceResult, retries once,
 * and parses the XML with SAX or DOM. On code_505 several calls sign in again through trylogin
 * with the stored default user. Scheduled recordings are cached statically, and processTimes turns
 * the guide's clock times into epoch milliseconds. RetrieveEPG() without arguments re-parses the
 * reply kept by RetrieveEPGCurrentProgram, so that call must come first on the same instance.
 */
package pt.belmeria.stbremote.rms;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.database.UserManager;
import pt.belmeria.stbremote.datamodel.User;
import pt.belmeria.stbremote.epg.EPGUtil;
import pt.belmeria.stbremote.util.HTTPClient;

/**
 * Per-instance fields hold the last EPG reply, the HTTP client of the latest request and the
 * cancel flag, while the login lives in static fields shared across instances.
 */
public class RMSWebservice {
	
	/**
	 * Credentials and session data are static, so a login or logout through any instance changes
	 * them for all; logout sets all four to null.
	 */
	static String username;
	static String password;
	/**
	 * Null means no session: sendrequest then sends no cookie, and the recording and dated EPG
	 * calls first attempt trylogin. Only non-trial logins assign it.
	 */
	static String sessionid;
	/**
	 * Used in the recording and dated EPG URLs; login_main takes it from the first returned
	 * account, login_backup from the parsed reply.
	 */
	static String accountid;
	
	//remote recordings cache data
	static ArrayList<DataTvEvent> scheduledrecordingscache;
	/**
	 * Epoch milliseconds of the last cache refresh; it is set to zero together with a null cache
	 * on invalidation or logout.
	 */
	static long scheduledrecordingscachetimestamp;
	/**
	 * Compared with a difference in milliseconds, so 10*60*1000 = 600000 ms keeps a cached list
	 * for ten minutes.
	 */
	static int scheduledrecordingstimetolive_inmin = 10*60*1000;
	
	/**
	 * Raw XML kept by RetrieveEPGCurrentProgram; RetrieveEPG() parses it again for the full list
	 * and fails while it is null.
	 */
	String reply;
	
	Context context;
	WebServiceUrlFactory urlfactory;
	Random random;
	/**
	 * Replaced by a new client on every sendrequest or sendrequestIS call so cancel() reaches the
	 * request in flight; null until the first request.
	 */
	HTTPClient httpclient;
	
	
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	/**
	 * Checked by the retry loops, trylogin and the event parsing loop; nothing in this class sets
	 * it back to false, so a canceled instance stays canceled.
	 */
	boolean cancel = false;
	
	/**
	 * Stored in HandledException.output so login can tell a rejected login (a code_504 reply) from
	 * other failures; only ErrorReason.login triggers the backup login.
	 */
	public enum ErrorReason {
		login,
		undefined
	}
	
	public RMSWebservice(Context c) {
		random = new Random();
		context = c;
		urlfactory = new WebServiceUrlFactory(context);
	}
	
	/**
	 * Stops the current HTTP request, if one was started, and raises the flag that the retry and
	 * parsing loops check before trying again.
	 */
	public void cancel() {
		if(httpclient!=null)
			httpclient.cancel();
		cancel = true;
	}
	
	public String getReplyContent() {
		return reply;
	}
	
	/**
	 * Looks only at the static session id; a default user in the database does not count here,
	 * unlike isUserLoggedIn.
	 */
	public static boolean hasActiveSession() {
		if(sessionid!=null) 
			return true;
		else
			return false;
	}
	
	/**
	 * Returns true with a live session or, failing that, when any stored user is flagged default,
	 * since trylogin can sign in with that user; a database HandledException yields false.
	 */
	public static boolean isUserLoggedIn(Context context) {
		try {
			if(sessionid!=null)
				return true;
			
			//if no remote session, check if there is a default user
			ArrayList<User> users = UserManager.getAllUsers(context);
			if(users.size()>0) {
				for(User u : users) {
					if(u.isdefault)
						return true;
				}
			}
		} catch (HandledException e) {
			return false;
		}
		return false;
	}
	
	//*************
	//   LOGIN
	//*************
	
	public ArrayList<Account> login(String username, String password) throws HandledException {
		// Non-trial login: on success the session, account id and credentials are stored.
		return login(username,password,false);
	}
	
	/**
	 * Tries login_main and, only when it failed with ErrorReason.login, repeats the attempt with
	 * login_backup; any other failure, or a backup failure, propagates unchanged. In trial mode
	 * neither path changes the stored session.
	 */
	public ArrayList<Account> login(String username, String password, boolean trial) throws HandledException {
		ArrayList<Account> accountslist;

		try {
			//try the main login first
			accountslist = login_main(username, password, trial);
			return accountslist;
		} catch (HandledException e) {
			//only login errors fall back to the backup login method, any other error is rethrown
			boolean shouldthrow = true;
			// Exceptions without an ErrorReason output, such as the plain 'remote error' thrown
			// after the retries, keep shouldthrow true.
			if(e.output!=null && e.output instanceof ErrorReason)
				if(e.output==ErrorReason.login)
					shouldthrow = false;
			
			if(shouldthrow)
				throw e;
			
			//try the backup login method
			try {
				// In non-trial mode the backup login calls logout again, clearing the credentials
				// login_main stored before it failed, then stores them once more.
				accountslist = login_backup(username, password, trial);
			} catch (HandledException e2) {
				throw e2;
			}
			return accountslist;
		}
		
	}
	
	//main login, returns the account list
	public ArrayList<Account> login_main(String username, String password, boolean trial) throws HandledException {
		// A real login first drops the old session, cache and credentials, so a failed attempt
		// leaves the user logged out; a trial login only checks the credentials and leaves the
		// stored session alone.
		if (!trial){
			logout(); //clear the previous session
			this.username = username;
			this.password = password;
		}
		
		try {
			ArrayList<Account> accountslist;
			boolean secure = true;
			HashMap<String, String> values = new HashMap<String, String>();
			String xml = null;
			// values goes to forLogin and then to sendrequest as the request parameters, with
			// forcepost set to true.
			String url = urlfactory.forLogin(secure, values, username, password);
			
			// Two attempts: a HandledException on the first is swallowed and the loop sends again;
			// on the second, or once canceled, it escapes. An ok reply breaks out early.
			int maxretries = 2;		
			for(int i=0;i<maxretries;i++) {
				try {
					xml = sendrequest(url,values,true);
					if(DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG,"userlogin response received");
					
					RMSWebserviceResult rmswr = new RMSWebserviceResult(xml);
					
					//first case is used to try login
					if(trial) {
						// In trial mode only code_504 throws, tagged ErrorReason.login; other
						// non-ok codes neither throw nor break, so the second attempt runs and its
						// reply is parsed whatever its code.
						if(rmswr.operactioncode!=RMSWebserviceResult.OperationCode.ok) {
							if(rmswr.operactioncode==RMSWebserviceResult.OperationCode.code_504) {
								HandledException e = new HandledException("login error");
								e.output=ErrorReason.login;
								throw e;
							}
						}
					
					}
					else if(rmswr.operactioncode!=RMSWebserviceResult.OperationCode.ok) {
						// In normal mode a non-ok reply on the first attempt just retries; on the
						// second, or after cancel, code_504 becomes ErrorReason.login and anything
						// else a plain 'remote error'.
						if(i==1 || cancel) {
							if(rmswr.operactioncode==RMSWebserviceResult.OperationCode.code_504) {
								HandledException e = new HandledException("login error");
								e.output=ErrorReason.login;
								throw e;
							}
								
								
							throw new HandledException("remote error");
						}
					}
					
					if(rmswr.operactioncode==RMSWebserviceResult.OperationCode.ok)
						break;
						
				}
				catch (HandledException e) {
					// Exceptions that carry an output, like the ErrorReason.login ones above, pass
					// through so login can choose the backup; those without one become a fresh
					// 'remote error'.
					if(i==1 || cancel) {
						if(e.output == null)
							throw new HandledException("remote error");
						else
							throw e;
					}
				}
			}
			
			// Parses the last reply received; RMSAccountListParser supplies both the account list
			// and the session id from one SAX pass.
			SAXParser sParser = null;
			XMLReader xReader = null;
			sParser = SAXParserFactory.newInstance().newSAXParser();
			xReader = sParser.getXMLReader();
			
			StringReader sr = new StringReader(xml);
			InputSource input = new InputSource(sr);
			RMSAccountListParser parser = new RMSAccountListParser();
			xReader.setContentHandler(parser);
			xReader.parse(input);
			accountslist = parser.output;
			if(!trial) {
				// With an empty account list accountid stays null after logout cleared it, so
				// later recording calls will attempt trylogin first.
				sessionid = parser.sessionid;						//store session id
				
				if(accountslist.size()>0)							//store first account id (dont think there will be more)
					accountid = accountslist.get(0).id;
				else
					if(DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG,"no accounts!");
				
				if(DEBUG)
					Log.e(STBRemoteCurrentConfiguration.TAG,"accountslist size="+accountslist.size());
			}
			return accountslist;
		} catch (HandledException e) {
			throw e; 
		} 
		catch (Exception e) {
			// Parser setup failures or malformed XML land here and are wrapped in a
			// HandledException.
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}
		
	}
	
	//backup login, returns a single account built from the reply
	public ArrayList<Account> login_backup(String username, String password, boolean trial) throws HandledException {
		// Same flow and retry rules as login_main, but against forLoginBackup's URL, and the reply
		// is read by RMSAccountListParserBackup, which yields one session id and one account id
		// instead of a list.
		if (!trial){
			logout(); //clear the previous session
			this.username = username;
			this.password = password;
		}
		
		try {
			ArrayList<Account> accountslist;
			boolean secure = true;
			HashMap<String, String> values = new HashMap<String, String>();
			String xml = null;
			String url = urlfactory.forLoginBackup(secure, values, username, password);
			
			int maxretries = 2;		
			for(int i=0;i<maxretries;i++) {
				try {
					xml = sendrequest(url,values,true);
					if(DEBUG) {
						Log.e(STBRemoteCurrentConfiguration.TAG,"userlogin response received");
					}
					
					
					RMSWebserviceResult rmswr = new RMSWebserviceResult(xml);
					
					//first case is used to try login
					if(trial) {
						if(rmswr.operactioncode!=RMSWebserviceResult.OperationCode.ok) {
							if(rmswr.operactioncode==RMSWebserviceResult.OperationCode.code_504) {
								HandledException e = new HandledException("login error");
								e.output=ErrorReason.login;
								throw e;
							}
						}
					
					}
					else if(rmswr.operactioncode!=RMSWebserviceResult.OperationCode.ok) {
						if(i==1 || cancel) {
							if(rmswr.operactioncode==RMSWebserviceResult.OperationCode.code_504) {
								HandledException e = new HandledException("login error");
								e.output=ErrorReason.login;
								throw e;
							}
							
							
							throw new HandledException("remote error");
						}
					}
					
					if(rmswr.operactioncode==RMSWebserviceResult.OperationCode.ok)
						break;
						
				}
				catch (HandledException e) {
					if(i==1 || cancel) {
						if(e.output == null)
							throw new HandledException("remote error");
						else
							throw e;
					}
				}
			}
			
			SAXParser sParser = null;
			XMLReader xReader = null;
			sParser = SAXParserFactory.newInstance().newSAXParser();
			xReader = sParser.getXMLReader();
			
			StringReader sr = new StringReader(xml);
			InputSource input = new InputSource(sr);
			RMSAccountListParserBackup parser = new RMSAccountListParserBackup();
			xReader.setContentHandler(parser);
			xReader.parse(input);
			
			//build a fake accounts list
			accountslist = new ArrayList<Account>();
			Account acc = new Account();
			acc.id = parser.accountid;
			accountslist.add(acc);
			
			if(!trial) {
				// Only a real login stores the session id and account id.
				sessionid = parser.sessionid;						//store session id
				accountid = parser.accountid;
				
				if(DEBUG) 
					Log.e(STBRemoteCurrentConfiguration.TAG,"accountslist size="+accountslist.size());
			}
			return accountslist;
		} catch (HandledException e) {
			throw e; 
		} 
		catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}
		
	}
	
	//logs in with the default user stored in the database
	boolean trylogin() {
		// Finds users flagged default and tries each with a non-trial login, twice, sleeping
		// 500–900 ms after each failed try; the first success returns true. No default user, every
		// attempt failing, cancellation, a database error or an interrupted sleep all yield false.
		try {
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,"trying login");
			
			//get username and pass from db
			ArrayList<User> users = UserManager.getAllUsers(context);
			if(users.size()>0) {
				for(User u : users) {
					if(u.isdefault) {
						//try to login
						int maxretries = 	2;
						for(int i=0;i<maxretries;i++) {
							// Checked before each try; the thrown exception is caught below and
							// becomes false.
							if(cancel)
								throw new HandledException("canceled");
							
							try {
								login(u.username,u.password);
								return true;
							} catch (HandledException e) {
								// Every failure, including the second, waits randomsleeptime()
								// before moving on.
								Thread.sleep(randomsleeptime());
							}
						}
						
					}
				}
			}
			
			
		} catch (HandledException e) {
			return false;
		} 
		catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
		}
		return false;
	}
	
	//clears the local session data
	public  void logout() {
		// Clears the shared session and the recordings cache locally; no request is sent.
		sessionid = null;
		username = null;
		password = null;
		accountid = null;
		
		scheduledrecordingscache = null;
		scheduledrecordingscachetimestamp = 0;
	}
	
	//*************************
	//   REMOTE RECORDINGS
	//*************************
	
	//returns the remote scheduled recordings as a list
	public ArrayList<DataTvEvent> RetrieveScheduledRecordings() throws HandledException {
		// Returns the cached list while it is younger than the time to live; otherwise fetches the
		// account's recordings, builds one DataTvEvent per event element and caches the result.
		// The list returned is the cached object itself, so later edits by UnscheduleRecording
		// show in it.
		try {
			//check if no login
			if(sessionid==null || accountid==null)
				trylogin();
			
			if(cancel)
				throw new HandledException("canceled");
			
			//CACHE - TEST IF VALID
			if(scheduledrecordingscache!=null) {
				long now =  Calendar.getInstance().getTimeInMillis();
				if(DEBUG)
					Log.e(STBRemoteCurrentConfiguration.TAG,"cache diff="+(now-scheduledrecordingscachetimestamp));
				// Example: a cache stamped 300000 ms ago (five minutes) is returned, one stamped
				// 700000 ms ago is fetched again.
				if(now-scheduledrecordingscachetimestamp<scheduledrecordingstimetolive_inmin) {
					if(DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG,"returning scheduledrecordings from cache");
					return scheduledrecordingscache;
				}
			}
			//after any information retrieval update timestamp
			scheduledrecordingscachetimestamp = Calendar.getInstance().getTimeInMillis();
			//-----------
			
			String url = urlfactory.forRemoteRecordingContent(accountid);
			String xml = null;
			int maxretries = 	2;
			
			// On code_505 the session is renewed with trylogin and the loop sends again with the
			// new cookie; a failed relogin or a 505 on the second attempt throws. Other codes
			// throw with the code attached, which the catch turns into a retry or, on the second
			// attempt, a plain 'remote error'.
			for(int i=0;i<maxretries;i++) {
				try {
					xml = sendrequest(url);
					if(DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG,"recording xml="+xml);
					
					RMSWebserviceResult rmswr = new RMSWebserviceResult(xml);
					if(rmswr.operactioncode!=RMSWebserviceResult.OperationCode.ok) {
						if(rmswr.operactioncode == RMSWebserviceResult.OperationCode.code_505) { //session timeout
							if(!trylogin() || i==1)
								throw new HandledException("remote operation error");
						}
						else
							throw new HandledException("remote operation error",rmswr.operactioncode);
					}
					else
						break;
				} catch (HandledException e) {
					if(i==1 || cancel)
						throw new HandledException("remote error");
				}
			}
			 
			
			// Parsed as a DOM document from bytes encoded with the platform's default charset by
			// getBytes.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			
			Document xmlDocument = builder.parse(is);
			
		   
			
			ArrayList<DataTvEvent> result = new ArrayList<DataTvEvent>();
			// Every element named event anywhere in the document becomes a DataTvEvent, in
			// document order, and cancel is checked before each one.
			NodeList nl = xmlDocument.getElementsByTagName("event");
			for(int i=0;i<nl.getLength();i++) {
				if(cancel)
					throw new HandledException("canceled");

				result.add(new DataTvEvent(nl.item(i)));
			}
			
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,"recordings size="+result.size());
			
			
			//assign cache for future use
			scheduledrecordingscache = result;
			//after any information retrieval update timestamp
			scheduledrecordingscachetimestamp = Calendar.getInstance().getTimeInMillis();
			//-----------
			
			return result;			
		} catch (HandledException e) {
			throw e; 
		} 
		catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}
	}
	
	/**
	 * Schedules a programme at the given time, formatted by getCalendarDate as the year followed
	 * by two-digit month, day, hour and minute. On a success reply the cache is dropped and the
	 * third success data value is returned, or null when there are not exactly three; a reply that
	 * is not a recording success throws.
	 */
	public String ScheduleRecording(String programId,int year,int month,int day,int hour,int min) throws HandledException {
		try {
			//check if no login
			if(sessionid==null || accountid==null)
				trylogin();

			if(cancel)
				throw new HandledException("canceled");
			
			String xml = null;
			int maxretries = 	2;
			
			for(int i=0;i<maxretries;i++) {
				try {
					// Built inside the loop, so after a code_505 relogin the retry uses the
					// renewed accountid.
					String url = urlfactory.forRemoteRecordingSchedule(accountid, programId,getCalendarDate(year, month, day, hour, min));
					xml = sendrequest(url);
					if(DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG,"schedule response="+xml);
					RMSWebserviceResult rmswr = new RMSWebserviceResult(xml);
					if(rmswr.operactioncode!=RMSWebserviceResult.OperationCode.ok) {
						if(rmswr.operactioncode == RMSWebserviceResult.OperationCode.code_505) { //session timeout
							// A successful relogin lets the loop send again at once, without the
							// sleep used for other codes.
							if(!trylogin())
								throw new HandledException("remote operation error");
						}
						else {
							// Other codes wait 500–900 ms before the second attempt and throw with
							// the code on it, which the catch below turns into a plain 'remote
							// error'.
							if(i==1)
								throw new HandledException("remote operation error",rmswr.operactioncode);
							else
								Thread.sleep(randomsleeptime());
						}
					}
					else
						break;
				} catch (HandledException e) {
					if(i==1 || cancel)
						throw new HandledException("remote error");
				}
			}
			 
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			
			Document xmlDocument = builder.parse(is);
		   
			
			WebserviceResult result = new WebserviceResult(xmlDocument);
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,"recording success="+result.resultIsRecordingSuccess());
			// Dropping the cache makes the next RetrieveScheduledRecordings fetch again rather
			// than return a list without this recording.
			if(result.resultIsRecordingSuccess()) {
				//invalidate cache
				scheduledrecordingscache = null;
				scheduledrecordingscachetimestamp = 0;
				
				String[] successdata = result.getDataForRecordingSuccess();
				if(successdata.length==3)
					return successdata[2];
				else
					return null;
			}
			else {
				// A plain Exception, so the catch below wraps it into a HandledException.
				throw new Exception("no success");
			}
		} catch (HandledException e) {
			throw e; 
		} 
		catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}	
	}
	
	/**
	 * Removes a scheduled event by id with the same login, retry and sleep rules as
	 * ScheduleRecording, except that the URL is built once before the loop. On success the cache
	 * is edited in place instead of being dropped.
	 */
	public void UnscheduleRecording(String eventId) throws HandledException {
		try {
			//check if no login
			if(sessionid==null || accountid==null)
				trylogin();
			
			if(cancel)
				throw new HandledException("canceled");

			
			String url = urlfactory.forRemoteRecordingUnschedule(accountid, eventId);
			String xml = null;
			int maxretries = 	2;
			for(int i=0;i<maxretries;i++) {				
				try {
					xml = sendrequest(url);
					if(DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG,"unschedule response="+xml);
					
					RMSWebserviceResult rmswr = new RMSWebserviceResult(xml);
					if(rmswr.operactioncode!=RMSWebserviceResult.OperationCode.ok) {
						if(rmswr.operactioncode == RMSWebserviceResult.OperationCode.code_505) {//session timeout
							if(!trylogin())
								throw new HandledException("remote operation error");
						}
						else {
							if(i==1)
								throw new HandledException("remote operation error",rmswr.operactioncode);
							else
								Thread.sleep(randomsleeptime());
						}
					}
					else
						break;
					
				} catch (HandledException e) {
					if(i==1 || cancel)
						throw new HandledException("remote error");
				}
			}
				
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			
			Document xmlDocument = builder.parse(is);
		   
			
			WebserviceResult result = new WebserviceResult(xmlDocument);
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,"unschedule success="+result.resultIsRecordingSuccess());
			boolean success = result.resultIsRecordingSuccess();
			if(success) {
				//update cache
				boolean found = false;
				if(scheduledrecordingscache!=null) {
					int size = scheduledrecordingscache.size();
					for(int i=0;i<size;i++) {
						DataTvEvent event = scheduledrecordingscache.get(i);
						if(event.eventId.equals(eventId)) {
							scheduledrecordingscache.remove(i);
							found = true;
							break;
						}
					}
					//invalidate cache
					if(!found) {
						scheduledrecordingscache = null;
						scheduledrecordingscachetimestamp = 0;
					}
				}
			}
			else {
				throw new Exception("no success");
			}
		} catch (HandledException e) {
			throw e; 
		} 
		catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}	
		
	}	
	
	//******************
	//   	EPG
	//******************
	
	//stores the raw reply for later parsing by RetrieveEPG()
	public RMSEPGItem RetrieveEPGCurrentProgram(String channelid) throws HandledException {
		// Requests one channel's guide with "1" as the last forEPGContent argument, without the
		// login check or code_505 handling of the dated guide call; any non-ok code is retried
		// once. SaxBreakOutException from the parser is expected and ignored, and the item found
		// gets epoch times from the date the parser read.
		try {	
			String url = urlfactory.forEPGContent(channelid, null, true, null,"1");
			String xml = null;
			
			int maxretries = 	2;
			
			for(int i=0;i<maxretries;i++) {	

				try {
					xml = sendrequest(url);
					if(DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG,"epg response="+xml);
					
					RMSWebserviceResult rmswr = new RMSWebserviceResult(xml);
					if(rmswr.operactioncode!=RMSWebserviceResult.OperationCode.ok) {
						throw new HandledException("remote operation error",rmswr.operactioncode);
					}
					else
						break;					
				} catch (HandledException e) {
					if(i==1 || cancel)
						throw new HandledException("remote error");
				}
			}
			
			SAXParser sParser = null;
			XMLReader xReader = null;
			sParser = SAXParserFactory.newInstance().newSAXParser();
			xReader = sParser.getXMLReader();
			
			StringReader sr = new StringReader(xml);
			InputSource input = new InputSource(sr);
			CurrentProgramParser parser = new CurrentProgramParser();
			
			
			xReader.setContentHandler(parser);
			try {
				xReader.parse(input);
			} catch (CurrentProgramParser.SaxBreakOutException e) {}
			// The whole reply is kept even when parsing stopped early, so RetrieveEPG() can later
			// read every programme from it without another request.
			reply = xml;		//store in result for later parsings
			
			RMSEPGItem epgitem = parser.output;
			// The date comes from the parser, not from the device clock.
			processTimes(epgitem,parser.year,parser.month,parser.day);
			return parser.output;			
		} catch (HandledException e) {
			throw e; 
		} 
		catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}	
	}

	/**
	 * Streams the reply straight into the parser instead of reading it into a string first. No
	 * result code is checked and reply is left unchanged, so a later RetrieveEPG() does not see
	 * this response.
	 */
	public RMSEPGItem RetrieveEPGCurrentProgramSpeeded(String channelid) throws HandledException {
		try {	
			String url = urlfactory.forEPGContent(channelid, null, true, null,"1");
			InputStream is = null;
			
			int maxretries = 	2;
			
			for(int i=0;i<maxretries;i++) {	

				// Only a failure to open the stream is retried; a stream that opens is used
				// whatever it contains.
				try {
					is = sendrequestIS(url);	
					break;					
				} catch (HandledException e) {
					if(i==1 || cancel)
						throw new HandledException("remote error");
				}
			}
			
			SAXParser sParser = null;
			XMLReader xReader = null;
			sParser = SAXParserFactory.newInstance().newSAXParser();
			xReader = sParser.getXMLReader();
			
			InputSource input = new InputSource(is);
			CurrentProgramParser parser = new CurrentProgramParser();

			
			xReader.setContentHandler(parser);
			try {
				xReader.parse(input);
			} catch (CurrentProgramParser.SaxBreakOutException e) {
				// On an early stop the client is cleaned up and canceled, leaving the unread rest
				// of the body behind.
				httpclient.cleanup();
				httpclient.cancel();
			}
			
			processTimes(parser.output,parser.year,parser.month,parser.day);
			return parser.output;			
		} catch (HandledException e) {
			// httpclient is set here, since sendrequestIS assigns it before sending; error paths
			// release it before rethrowing.
			httpclient.cleanup();
			throw e; 
		} 
		catch (Exception e) {
			httpclient.cleanup();
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}	
	}
	
	//SAX - parses the reply stored by RetrieveEPGCurrentProgram
	public ArrayList<RMSEPGItem> RetrieveEPG() throws HandledException {
		// Needs reply from an earlier RetrieveEPGCurrentProgram on this instance; without it a
		// wrapped 'no xml' exception is thrown. Every exception, HandledException included, is
		// wrapped, and times use the date the parser reads from the stored reply.
		try {	
			if(reply==null)
				throw new Exception("no xml");
			
			SAXParser sParser = null;
			XMLReader xReader = null;
			sParser = SAXParserFactory.newInstance().newSAXParser();
			xReader = sParser.getXMLReader();
			
			StringReader sr = new StringReader(reply);
			InputSource input = new InputSource(sr);
			EPGParser parser = new EPGParser();
			xReader.setContentHandler(parser);
			xReader.parse(input);
			
			ArrayList<RMSEPGItem> epglist = parser.output;
			processTimes(epglist,parser.year,parser.month,parser.day);					//process 12h to ms times
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,"epglist size="+epglist.size());
			return epglist;				
		} 
		catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}	
	}
	
	//SAX - retrieves the EPG of a channel for the given day
	public ArrayList<RMSEPGItem> RetrieveEPG(String channelid,int year,int month,int day) throws HandledException {
		// Fetches a channel's full guide for one date; month is 1-based, going unchanged into the
		// URL date while processTimes subtracts one for Calendar.
		try {
			//check if no login
			if(sessionid==null || accountid==null)
				trylogin();
			
			if(cancel)
				throw new HandledException("canceled");
			
			String url = urlfactory.forEPGContent(channelid, getCalendarDate(year, month, day), true, accountid, null);
			String xml = null;
			
			int maxretries = 	2;
			
			for(int i=0;i<maxretries;i++) {
				try {
					xml = sendrequest(url);
					if(DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG,"epg response="+xml);
					
					RMSWebserviceResult rmswr = new RMSWebserviceResult(xml);
					if(rmswr.operactioncode!=RMSWebserviceResult.OperationCode.ok) {
						if(rmswr.operactioncode == RMSWebserviceResult.OperationCode.code_505) { //session timeout
							// A successful relogin on the first attempt retries with the new
							// session cookie; a 505 on the second attempt throws.
							if(!trylogin() || i==1)
								throw new HandledException("remote operation error");
						}
						else
							throw new HandledException("remote operation error",rmswr.operactioncode);
					}
					else
						break;
				} catch (HandledException e) {
					if(i==1 || cancel)
						throw new HandledException("remote error");
				}
			}
			
			SAXParser sParser = null;
			XMLReader xReader = null;
			sParser = SAXParserFactory.newInstance().newSAXParser();
			xReader = sParser.getXMLReader();
			
			StringReader sr = new StringReader(xml);
			InputSource input = new InputSource(sr);
			EPGParser parser = new EPGParser();
			xReader.setContentHandler(parser);
			xReader.parse(input);
			
			ArrayList<RMSEPGItem> epglist = parser.output;
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,"epglist size="+epglist.size());
			// Uses the requested date, not one read from the reply, to place the times.
			processTimes(epglist,year,month,day);					//process 12h to ms times
			return epglist;
		} catch (HandledException e) {
			throw e; 
		} 
		catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}
	}
	
	// we get 12h program in 12h time format, we need to determine am/pm or overlaps
	static void processTimes(RMSEPGItem item,int year,int month,int day) {
		// Fills starttimedate and endtimedate of one item in epoch milliseconds on the given date.
		// When the end hour is before the start hour the programme crosses midnight, and the
		// current hour picks the side. Example on day 10 for 23:30–01:00: at 08:00 it runs from
		// day 9 23:30 to day 10 01:00; at 20:00 from day 10 23:30 to day 11 01:00.
		Calendar now = Calendar.getInstance();					//no need to set year, month, by default it takes from ms
		// Read before now is passed to EPGUtil.safeCalendar, so it is the device's current hour.
		int hourofday = now.get(Calendar.HOUR_OF_DAY);			//get hour of day...
		EPGUtil.safeCalendar(now);								//only the time zone is needed here
			
		month--; //Calendar months are zero-based
		
		item.setTime();											//processes 12h to hours and minutes
		if(item.endhour<item.starthour) {						//program crosses midnight
			if(hourofday<12) {							//edge case: it is morning now, so the program started the day before and ends this morning
				//end time
				now.set(Calendar.DAY_OF_MONTH, day);
				now.set(Calendar.MONTH, month);
				now.set(Calendar.YEAR, year);
				now.set(Calendar.HOUR_OF_DAY,item.endhour);
				now.set(Calendar.MINUTE, item.endmin);
				// endtimedate is read before add(-1), so only the start moves to the previous day.
				item.endtimedate = now.getTimeInMillis();
				
				//start time
				now.set(Calendar.HOUR_OF_DAY,item.starthour);
				now.set(Calendar.MINUTE, item.startmin);
				now.add(Calendar.DATE, -1);						//this is probably ranging from yesterday: now -1 day
				item.starttimedate = now.getTimeInMillis();
			}
			else {
				//start time											//so, we assume it starts today
				now.set(Calendar.DAY_OF_MONTH, day);
				now.set(Calendar.MONTH, month);
				now.set(Calendar.YEAR, year);
				now.set(Calendar.HOUR_OF_DAY,item.starthour);
				now.set(Calendar.MINUTE, item.startmin);
				// starttimedate is read before add(1), so only the end moves to the next day.
				item.starttimedate = now.getTimeInMillis();
				
				//end time											//it ends the next day: now + 1 day
				now.set(Calendar.HOUR_OF_DAY,item.endhour);
				now.set(Calendar.MINUTE, item.endmin);
				now.add(Calendar.DATE, 1);						//this is probably ranging to tomorrow: now + 1 day
				item.endtimedate = now.getTimeInMillis();
			}
		}
		else {
			//does not overlap: forget day, it can only be today
			now.set(Calendar.DAY_OF_MONTH, day);
			now.set(Calendar.MONTH, month);
			now.set(Calendar.YEAR, year);
			now.set(Calendar.HOUR_OF_DAY, item.starthour);
			now.set(Calendar.MINUTE, item.startmin);
			// Seconds are zeroed once and the end time reuses the same calendar, so both times
			// share them.
			now.set(Calendar.SECOND, 0); 	
			item.starttimedate = now.getTimeInMillis();
			
			now.set(Calendar.HOUR_OF_DAY, item.endhour);
			now.set(Calendar.MINUTE, item.endmin);
			item.endtimedate = now.getTimeInMillis();
			
		}
		
		
	}
				
	//first and last items of the list may wrap around midnight
	static void processTimes(ArrayList<RMSEPGItem> epglist,int year,int month,int day) {
		// A single item is placed exactly like the one-item processTimes. With several items, a
		// first item crossing midnight always starts the day before and a last one always ends the
		// next day, whatever the current hour; every other item goes on the given day. An empty
		// list is left untouched.
		Calendar now = Calendar.getInstance();					//no need to set year, month, by default it takes from ms
		int hourofday = now.get(Calendar.HOUR_OF_DAY);			//get hour of day...
		EPGUtil.safeCalendar(now);								//only the time zone is needed here
		 
		month--; //Calendar months are zero-based
		
		if(epglist.size()>0) {
			if(epglist.size()==1) {									//single item
				RMSEPGItem item = epglist.get(0);
				item.setTime();											//processes 12h to hours and minutes
				if(item.endhour<item.starthour) {						//midnight entrance
					if(hourofday<12) {							//edge case: it is morning now, so the program started the day before and ends this morning
						
						//end time
						now.set(Calendar.DAY_OF_MONTH, day);
						now.set(Calendar.MONTH, month);
						now.set(Calendar.YEAR, year);
						now.set(Calendar.HOUR_OF_DAY,item.endhour);
						now.set(Calendar.MINUTE, item.endmin);
						item.endtimedate = now.getTimeInMillis();
						
						//start time
						now.set(Calendar.HOUR_OF_DAY,item.starthour);
						now.set(Calendar.MINUTE, item.startmin);
						now.add(Calendar.DATE, -1);						//this is probably ranging from yesterday: now -1 day
						item.starttimedate = now.getTimeInMillis();
					}
					else {
						//start time											//so, we assume it starts today
						now.set(Calendar.DAY_OF_MONTH, day);
						now.set(Calendar.MONTH, month);
						now.set(Calendar.YEAR, year);
						now.set(Calendar.HOUR_OF_DAY,item.starthour);
						now.set(Calendar.MINUTE, item.startmin);
						item.starttimedate = now.getTimeInMillis();
						
						//end time											//it ends the next day: now + 1 day
						now.set(Calendar.HOUR_OF_DAY,item.endhour);
						now.set(Calendar.MINUTE, item.endmin);
						now.add(Calendar.DATE, 1);						//this is probably ranging to tomorrow: now + 1 day
						item.endtimedate = now.getTimeInMillis();
					}
				}
				else {
					//does not overlap: forget day, it can only be today
					now.set(Calendar.DAY_OF_MONTH, day);
					now.set(Calendar.MONTH, month);
					now.set(Calendar.YEAR, year);
					now.set(Calendar.HOUR_OF_DAY, item.starthour);
					now.set(Calendar.MINUTE, item.startmin);
					now.set(Calendar.SECOND, 0); 	
					item.starttimedate = now.getTimeInMillis();
					
					now.set(Calendar.HOUR_OF_DAY, item.endhour);
					now.set(Calendar.MINUTE, item.endmin);
					item.endtimedate = now.getTimeInMillis();
				}
			}
			else {
				// now is shared by all items, so day, month and year are set again for each one;
				// otherwise a day moved by add(-1) or add(1) for an earlier item would carry over.
				for(int i=0;i<epglist.size();i++) {
					RMSEPGItem item = epglist.get(i);
					
					item.setTime();
					// Example on day 10 with a first item 23:00–00:30: it ends day 10 00:30 and
					// starts day 9 23:00.
					if(i==0) {												//Normal Start Position -> Possible midnight-ish
						if(item.endhour<item.starthour) {										//possible midnight overflow
							
							//end time
							now.set(Calendar.DAY_OF_MONTH, day);
							now.set(Calendar.MONTH, month);
							now.set(Calendar.YEAR, year);
							now.set(Calendar.HOUR_OF_DAY,item.endhour);
							now.set(Calendar.MINUTE, item.endmin);
							item.endtimedate = now.getTimeInMillis();
							
							//start time
							now.set(Calendar.HOUR_OF_DAY,item.starthour);
							now.set(Calendar.MINUTE, item.startmin);
							now.add(Calendar.DATE, -1);						//this is probably ranging from yesterday: now -1 day
							item.starttimedate = now.getTimeInMillis();
						}
						else {																	//still not overlapping: includes common case
							now.set(Calendar.DAY_OF_MONTH, day);
							now.set(Calendar.MONTH, month);
							now.set(Calendar.YEAR, year);
							now.set(Calendar.HOUR_OF_DAY, item.starthour);
							now.set(Calendar.MINUTE, item.startmin);
							now.set(Calendar.SECOND, 0); 	
							item.starttimedate = now.getTimeInMillis();
							
							now.set(Calendar.HOUR_OF_DAY, item.endhour);
							now.set(Calendar.MINUTE, item.endmin);
							item.endtimedate = now.getTimeInMillis();
						}
						continue;
					}

					// Example on day 10 with a last item 23:30–01:00: it starts day 10 23:30 and
					// ends day 11 01:00.
					if(i==epglist.size()-1) {								//Normal End Position -> Possible midnight-ish
						item.setTime();											//processes 12h to hours and minutes
						if(item.endhour<item.starthour) {						//midnight entrance

							//start time											//it starts today
							now.set(Calendar.DAY_OF_MONTH, day);
							now.set(Calendar.MONTH, month);
							now.set(Calendar.YEAR, year);
							now.set(Calendar.HOUR_OF_DAY,item.starthour);
							now.set(Calendar.MINUTE, item.startmin);
							item.starttimedate = now.getTimeInMillis();
							
							//end time												//it ends tomorrow: now + 1 day
							now.set(Calendar.HOUR_OF_DAY, item.endhour);
							now.set(Calendar.MINUTE, item.endmin);
							now.add(Calendar.DATE, 1);						//this is probably ranging to tomorrow: now + 1 day
							item.endtimedate = now.getTimeInMillis();
						}
						else {	
							//does not overlap: forget day, it can only be today
							now.set(Calendar.DAY_OF_MONTH, day);
							now.set(Calendar.MONTH, month);
							now.set(Calendar.YEAR, year);
							now.set(Calendar.HOUR_OF_DAY, item.starthour);
							now.set(Calendar.MINUTE, item.startmin);
							now.set(Calendar.SECOND, 0); 	
							item.starttimedate = now.getTimeInMillis();
							
							now.set(Calendar.HOUR_OF_DAY, item.endhour);
							now.set(Calendar.MINUTE, item.endmin);
							item.endtimedate = now.getTimeInMillis();
						}
						continue;
					}
					//does not overlap: forget day, it can only be today
					now.set(Calendar.DAY_OF_MONTH, day);
					now.set(Calendar.MONTH, month);
					now.set(Calendar.YEAR, year);
					now.set(Calendar.HOUR_OF_DAY, item.starthour);
					now.set(Calendar.MINUTE, item.startmin);
					now.set(Calendar.SECOND, 0); 	
					item.starttimedate = now.getTimeInMillis();
					
					now.set(Calendar.HOUR_OF_DAY, item.endhour);
					now.set(Calendar.MINUTE, item.endmin);
					item.endtimedate = now.getTimeInMillis();
				}
			}
		}
	}
	
	//retrieves the IPTV offers channel list (SAX Parser)
	public ArrayList<RMSDataChannel> RetrieveChannelList() throws HandledException {
		// Fetches the IPTV offers list and parses it with ChannelListParser into RMSDataChannel
		// entries; there is no prior login check, but code_505 triggers a relogin and retry like
		// the recording calls.
		try {	

			String url = urlfactory.forIPTVOffers();
			String xml = null;

			int maxretries = 	2;
			
			for(int i=0;i<maxretries;i++) {				
				try {
					xml = sendrequest(url);
					if(DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG,"channellist response="+xml);
					
					RMSWebserviceResult rmswr = new RMSWebserviceResult(xml);
					if(rmswr.operactioncode!=RMSWebserviceResult.OperationCode.ok) {
						if(rmswr.operactioncode==RMSWebserviceResult.OperationCode.code_505) {//session timeout
							if(!trylogin() || i==1)
								throw new HandledException("remote operation error");
						}
						else {
							throw new HandledException("remote operation error",rmswr.operactioncode);
						}
					}
					else
						break;					
				} catch (HandledException e) {
					if(i==1 || cancel)
						throw new HandledException("remote error");
				}
			}
			SAXParser sParser = null;
			XMLReader xReader = null;
			sParser = SAXParserFactory.newInstance().newSAXParser();
			xReader = sParser.getXMLReader();
			
			StringReader sr = new StringReader(xml);
			InputSource input = new InputSource(sr);
			ChannelListParser parser = new ChannelListParser();
			xReader.setContentHandler(parser);
			xReader.parse(input);
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,"epglist size="+parser.output.size());
			
			if(DEBUG)
				for(RMSDataChannel c : parser.output) {
					Log.e(STBRemoteCurrentConfiguration.TAG,"from rms="+c.acronym);
				}
			
			return parser.output;				
		} catch (HandledException e) {
			throw e; 
		} 
		catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}
		
	}
	
	
	//*************
	//   REQUESTS
	//*************

	String sendrequest(String url, HashMap<String, String> params,
			boolean forcepost) throws HandledException {
		// Each request builds a new HTTPClient and keeps it in the field, so cancel() acts on the
		// latest one. The static session id is read at send time, so a retry after trylogin
		// carries the renewed cookie.
		httpclient = new HTTPClient();
		HashMap<String, String> headerfields = new HashMap<String, String> ();
		
		if(sessionid!=null)
			headerfields.put("Cookie", "JSESSIONID="+sessionid);							//have sessionid in all calls
		else
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,"sessionid is null");
		return httpclient.sendHTTPRequest(url, headerfields, false, 35, params, forcepost);
	}
	
	/**
	 * Plain requests pass no parameters and forcepost false.
	 */
	String sendrequest(String url) throws HandledException {
		return sendrequest(url, null, false);
	}
	
	/**
	 * Same headers as sendrequest but the response comes back as a stream; the client stays in
	 * httpclient so the caller can clean it up or cancel it once parsing ends.
	 */
	InputStream sendrequestIS(String url) throws HandledException {
		httpclient = new HTTPClient();
		HashMap<String, String> headerfields = new HashMap<String, String> ();
		
		if(sessionid!=null)
			headerfields.put("Cookie", "JSESSIONID="+sessionid);							//have sessionid in all calls
		else
			if(DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,"sessionid is null");
		return httpclient.sendHTTPRequestIS(url, headerfields, false, 35, null, false);
	}
	
	
	//******
	//MISC
	//*******
	
	int randomsleeptime() {
		// nextInt(5) gives 0 to 4, so the wait is 500, 600, 700, 800 or 900 ms.
		double r = (double)random.nextInt(5);
		return (int) (500 + 100*r);
	}
	
	/**
	 * Appends month and day to the year, each left-padded with a zero when it prints as one
	 * character; for example month 3 and day 9 append "0309". The month is written as given, with
	 * no zero-based adjustment.
	 */
	String getCalendarDate(int year,int month,int day) {
		String str = ""+year;
		String aux = ""+month;
		if(aux.length()==1)
			aux = "0"+aux;
		str+=aux;
		aux = ""+day;
		if(aux.length()==1)
			aux = "0"+aux;
		str+=aux;
		return str;
	}
	
	/**
	 * Applies the same padding to hour and minute after the date; for example month 3, day 9, hour
	 * 7 and minute 5 append "03090705".
	 */
	String getCalendarDate(int year,int month,int day, int hour, int min) {
		String str = ""+year;
		String aux = ""+month;
		if(aux.length()==1)
			aux = "0"+aux;
		str+=aux;
		aux = ""+day;
		if(aux.length()==1)
			aux = "0"+aux;
		str+=aux;
		aux = ""+hour;
		if(aux.length()==1)
			aux = "0"+aux;
		str+=aux;
		aux = ""+min;
		if(aux.length()==1)
			aux = "0"+aux;
		str+=aux;
		return str;
	}
	
}
