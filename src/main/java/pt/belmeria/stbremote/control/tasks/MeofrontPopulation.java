/*
 * Refreshes a local store of interactive application categories, their applications and the
 * applications' icons from remote XML services, run as a background task. The task's runnable
 * first reads two stored preferences, a version code and a last-run timestamp, to decide whether a
 * refresh is due. If one is due, it clears the stored rows and icons, fetches the category list,
 * and then fetches the applications of each category. For every application it downloads the icon
 * and inserts a row, and it reports progress once per category. Cancellation relies on the
 * inherited stop flag, which the loops check, and on aborting the request held in a shared field.
 * Failures surface as HandledException and are sent as an error intent unless the task was
 * stopped.
 */
package pt.belmeria.stbremote.control.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.applications.AppInfoInterface;
import pt.belmeria.stbremote.applications.ApplicationCategory;
import pt.belmeria.stbremote.applications.CategoryInfoInterface;
import pt.belmeria.stbremote.applications.Categorys;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.control.STBRemoteURLManager;
import pt.belmeria.stbremote.meofront.icons.InteractiveIconManager;
import pt.belmeria.stbremote.util.HTTPClient;

public class MeofrontPopulation extends ThreadedTask{
	/**
	 * Copied from the configuration when the object is created; it gates every Log.e call in this
	 * class.
	 */
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;	
	String linkGetCategorys;
	/**
	 * Holds the most recent URL that populate requested; it is reused for the category list and
	 * then for each category's application list.
	 */
	String linkGetAppCategorys = null;
	

	/**
	 * Passed to both CategoryInfoInterface and AppInfoInterface, so categories and applications
	 * are opened with the same name.
	 */
	public static final String MY_DATABASE_NAME = "MeoCmdBD.db";
	
	/**
	 * The same constant that shouldupdate compares with the stored code, so raising it forces a
	 * refresh on the next run.
	 */
	public static final int DATABASE_VERSION = STBRemoteCurrentConfiguration.DATABASE_VERSION_APPLICATIONS;
	
	/**
	 * Replaced by each parse in populate; holds only the latest result.
	 */
	private ArrayList<Categorys> parseMapCategorys = new ArrayList<Categorys>();	
	private ArrayList<ApplicationCategory> parseMapAppCategorys = new ArrayList<ApplicationCategory>();
	
	/**
	 * Both interfaces are created again in removeall and again in populate.
	 */
	private CategoryInfoInterface cInfo = null;
	private AppInfoInterface appInfo = null;
	
	/**
	 * Cancelled by stop() when non-null; the parse methods declare local clients with the same
	 * name and do not assign this field.
	 */
	HTTPClient httpclient;

	/**
	 * The request most recently created by getImage, parserApplicationCategorynew or
	 * parseCategoryListXML; stop() aborts it so a blocking execute returns early. Only the latest
	 * request is reachable through this field.
	 */
	HttpGet internalhttpget;
	
	/**
	 * Preference key for the version code stored by the last refresh that completed.
	 */
	static String meointeractivepopulationcode = "meointeractivepopulationcode";
	/**
	 * Preference key for the time, in milliseconds, of the last refresh that completed.
	 */
	static String meointeractivelastpopulationtimestamp = "meointeractivelastpopulationtimestamp";
		
	/**
	 * With both keys removed, shouldupdate reads 0 for the code and 0 for the timestamp. The next
	 * check then returns true, either because of the version comparison or because more than 20
	 * days have passed since time zero.
	 */
	public static void reset(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);	
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(meointeractivelastpopulationtimestamp);
		editor.remove(meointeractivepopulationcode);				
		editor.commit();
	}
	/**
	 * Called only after populate returns without throwing; it records the current time and version
	 * code, which shouldupdate reads later.
	 */
	static void setupdated(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);	
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putLong(meointeractivelastpopulationtimestamp, Calendar.getInstance().getTimeInMillis());				
		int appcode = STBRemoteCurrentConfiguration.DATABASE_VERSION_APPLICATIONS;
		editor.putInt(meointeractivepopulationcode, appcode);		
		editor.commit();
	}
	public static boolean hasbeenupdated(Context context)
	{
		return !shouldupdate(context);
	}
	/**
	 * Returns true when the version constant is above the stored code. For example, stored 3 and
	 * constant 4 gives true without looking at time. Otherwise it returns true when more than 20
	 * whole days have passed: a last update 25 days ago gives 25 and true, while exactly 20 days
	 * gives false.
	 */
	static boolean shouldupdate(Context context)
	{
		try
		{
			boolean update = false;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);			
			int appcode = STBRemoteCurrentConfiguration.DATABASE_VERSION_APPLICATIONS;
			int currcode = preferences.getInt(meointeractivepopulationcode, 0);
			if(appcode>currcode)
			{
				update = true;			
			}
			else
			{
				long lastupdate = preferences.getLong(meointeractivelastpopulationtimestamp, 0);
				long now = Calendar.getInstance().getTimeInMillis();
				long dt = now - lastupdate;
				// The division is done on longs before the value becomes a double, so the fraction
				// is dropped; 20 days and 23 hours gives 20.0, which does not pass the check.
				double days = dt / (1000*60*60*24);
				if(days > 20)
				{
					update = true;
				}			
			}			
			return update;
		}
		catch(Exception e)
		{
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
		}
		// Reached only when reading the preferences throws; in that case a refresh is requested.
		return true;
	}
	/**
	 * Builds the work and registers it with settask. The runnable reads the inherited context
	 * field.
	 */
	public MeofrontPopulation() 
	{
		Runnable task = new Runnable()		
		{			
			@Override
			public void run() 
			{						
				try
				{					
					// The order matters. Stored data is cleared, then refilled, and only then
					// marked as updated. If populate throws, setupdated is skipped, so the next
					// run tries the refresh again.
					if(!shouldupdate(context))
					{
						// Sends the same completion intent as after a refresh: no extras and the
						// flag set to true.
						SendIntent(null, true);
					}
					else
					{
						removeall(context);
						populate(context);	
						setupdated(context);
						SendIntent(null, true);
					}
				}
				catch(HandledException e)
				{
					// Once stop is set, errors are not reported, including the "canceled"
					// exception that populate throws.
					if(!stop)
					{
						SendIntentError(e.getMessage());
					}							
				}
				catch(Exception e)
				{
					if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
					if(!stop)
					{
						SendIntentError(e.getMessage());
					}		
				}				
			}
		};		
		settask(task);
	}
	@Override
	public void stop() {
		super.stop();
		interrupt();//thread might be waiting
		if(httpclient != null)
		{
			httpclient.cancel();
		}
		if(internalhttpget != null)
		{
			internalhttpget.abort();
		}
	}
	
	/**
	 * Icons are removed before the rows are deleted, because the canonical names are read from the
	 * stored applications. Any exception is printed and swallowed, so populate still runs after a
	 * clearing step that failed.
	 */
	void removeall(Context contexto)
	{
		try
		{
			cInfo = new CategoryInfoInterface(
					MY_DATABASE_NAME,
					DATABASE_VERSION, contexto);
			
			appInfo = new AppInfoInterface(
					MY_DATABASE_NAME,
					DATABASE_VERSION, contexto);
			ArrayList<ApplicationCategory> appcats = appInfo.getAllApplicationCategory();
			for (ApplicationCategory cat : appcats)
			{
				try
				{
					// A failure for one icon is ignored, so the remaining icons are still removed.
					InteractiveIconManager.RemoveIcon(contexto, cat.CanonicalName);
				}
				catch(HandledException e){}				
			}			
			appInfo.removeAll();
			cInfo.removeAll();									
		}
		catch(Exception e)
		{
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
		}
	}
	/**
	 * Fetches the category list and stores each category. For each category it then fetches that
	 * category's applications, downloads each icon and stores the application row. A progress
	 * intent is sent after each category is finished. Every exception, including cancellation,
	 * leaves as a HandledException.
	 */
	public void populate(Context contexto) throws HandledException
	{
		try
		{					
			// Kept as a double so the progress division below is done in floating point.
			double outercounter = 0;	
			cInfo = new CategoryInfoInterface(
					MY_DATABASE_NAME,
					DATABASE_VERSION, contexto);
			
			appInfo = new AppInfoInterface(
					MY_DATABASE_NAME,
					DATABASE_VERSION, contexto);
			
			if (DEBUG)Log.e("populateAppAndCategoryService"," Parser Values Category............................");
			
			linkGetAppCategorys = STBRemoteURLManager.getInstance_2().getInteractiveCategories();
			
			if (DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"linkGetAppCategorys="+linkGetAppCategorys);
			
			parseMapCategorys = parseCategoryListXML(linkGetAppCategorys);
			if (DEBUG)Log.e("populateAppAndCategoryService"," Parser Values Category............................");

			for(Categorys c : parseMapCategorys)
			{						
				// Checked before each category and before each application. The thrown exception
				// is wrapped again by the catch at the end of this method.
				if(stop)throw new HandledException("canceled");
				if (DEBUG)Log.e("populateAppAndCategoryService",c.toString());
				
				cInfo.addToDataBase(c.getID(), c.getName());
				
				// The category id is joined with "&", so it is appended to a URL that already
				// carries query parameters.
				linkGetAppCategorys = STBRemoteURLManager.getInstance_2().getInteractiveApps()+"&categoryId="+c.getID();
				parseMapAppCategorys = parserApplicationCategorynew(linkGetAppCategorys);

				if (DEBUG)Log.e("populateAppAndCategoryService"," Parser Values App Category............................");
				for(ApplicationCategory ac : parseMapAppCategorys)
				{
					if(stop)throw new HandledException("canceled");				
					// Each icon gets up to two attempts. A failure on the second attempt aborts
					// the whole population. A failure after stop breaks out of the loop, and the
					// stop check before the next application then throws "canceled".
					int maxretries = 2;
					for(int i=0;i<maxretries;i++)
					{
						try			
						{									
							getImage(ac.CanonicalName);
						break;	
						}
						catch(HandledException e)
						{
							if(!stop)
							{					
								if(i==maxretries-1)throw new HandledException(e);					
							}
							else
							{
								break;
							}	
						}
					}

					Calendar cal = Calendar. getInstance();
					// The last argument is the current month as a string. Date.getMonth counts
					// from zero, so January is stored as "0". The icon URL stored here is built
					// from the canonical name.
					appInfo.addToDataBase(ac.CategoryId, ac.Id, ac.Name, ac.Description, ac.PublisherId, ac.PublishedOn, ac.CanonicalName, ac.Url, ac.IsActive, ac.IsPresentationFramework, ac.IsHighlight,"http://static.iconserver.example/"+ac.CanonicalName+"/icon.png",cal.getTime().getMonth()+""); 								
				}
				 									 
				outercounter++;
				// Example: with 4 categories, finishing the second one gives 2 / 4 * 100 = 50,
				// sent as 50.
				double outerprogress = outercounter/(double)parseMapCategorys.size() * 100;		
				Bundle extras = new Bundle();
				extras.putInt(STBRemoteControl.EXTRA_PROGRESS, (int)outerprogress);				
				// Sent with false, unlike the true the runnable uses when it finishes.
				SendIntent(extras, false);								
				if (DEBUG)Log.e("populateAppAndCategoryService"," End Parser Values App Category............................");					
			}		
			if (DEBUG)Log.e("populateAppAndCategoryService"," End Parser Values Category............................");				
		}		
		catch(Exception e)
		{
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
	        // Exceptions that are already HandledException are wrapped once more here.
	        throw new HandledException(e);
		}	 		
	}	
	/**
	 * Requests the icons base URL plus name + "/icon.png" with 30-second connect and read
	 * timeouts. On status 200 the body bytes are stored under the name; any other status throws.
	 * The client is shut down in every case.
	 */
	public void getImage(String name) throws HandledException
	{	
		DefaultHttpClient internalhttpclient = new DefaultHttpClient();
		try
		{
			String link = STBRemoteURLManager.getInstance_2().getInteractiveIcons()+ name+"/icon.png";
			HttpConnectionParams.setConnectionTimeout(internalhttpclient.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(internalhttpclient.getParams(), 30000);
			// Stored in the shared field so stop() can abort this download.
			internalhttpget = new HttpGet(link); 	
		    HttpResponse response = internalhttpclient.execute(internalhttpget);
			if (response.getStatusLine().getStatusCode() == 200)
			{
				if(checkingMediaAvailability()==2)
				{																									 						
					if (DEBUG)Log.e("populateAppAndCategoryService","Vou gravar correctamente!!!!");
					// The name gets ".png" here, and writeInExternalStoragePublicFile removes it
					// again before storing.
					writeInExternalStoragePublicFile(EntityUtils.toByteArray(response.getEntity()), name+".png");				
				}
				else
				{
					throw new HandledException("http error code");
				}
			}
			else
			{
				throw new HandledException("http error code");
			}			
		}
		catch(Exception e)
		{
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
	        throw new HandledException(e);
		}	 
		finally
		{
			internalhttpclient.getConnectionManager().shutdown();
		}
	}
	
	
	/**
	 * Passes the bytes to InteractiveIconManager under the name with every ".png" removed. Errors
	 * are only logged, so a failed store is not seen as a failed download and does not cause a
	 * retry.
	 */
	private void writeInExternalStoragePublicFile(byte[] s,String fileName)
	{		
		try
		{				
			InteractiveIconManager.InsertChannelIcons(context,fileName.replace(".png", ""),s);			
		} 
		catch (Exception e) 
		{	
			if (DEBUG)Log.e("populateAppAndCategoryService","Error writeInExternalStoragePublicFile ::"+e.toString());		
		}				
	}	
	/**
	 * Returns 2 unconditionally, which is the value getImage needs before it saves an icon.
	 */
	private int checkingMediaAvailability()
	{
		return 2;
	}	
		
	/**
	 * Fetches one category's application list, reads the body as UTF-8 and parses it with SAX.
	 * Each GetApplicationListByCategoryIdResult element becomes one ApplicationCategory, as long
	 * as an Id element has been seen.
	 */
	public ArrayList<ApplicationCategory> parserApplicationCategorynew(String link) throws HandledException
	{
			ArrayList<ApplicationCategory> internalParse = new ArrayList<ApplicationCategory>();
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 30000);		
			HttpGet httpget = new HttpGet(link);
			// Exposed to stop() so the list request can be aborted.
			internalhttpget = httpget;
			
			try
			{							
				// Each boolean flag marks which field is currently receiving text, and the
				// matching buffer collects that text.
				DefaultHandler handler = new DefaultHandler()
				{					
					boolean bId = false;		
					boolean bName = false;
					boolean bDescription = false;
					boolean bCategoryId = false;
					boolean bPublisherId = false;
					boolean bPublishedOn = false;
					boolean bCanonicalName = false;
					boolean bUrl = false;
					boolean bIsActive = false;
					boolean bIsPresentationFramework = false;
					boolean bIsHighlight = false;
					boolean bApplication = false;
					
					StringBuffer Id = null;
					StringBuffer Name = null;
					StringBuffer Description = null;
					StringBuffer CategoryId = null;
					StringBuffer PublisherId = null;
					StringBuffer PublishedOn = null;
					StringBuffer CanonicalName = null;
					StringBuffer Url = null;
					StringBuffer IsActive = null;
					StringBuffer IsPresentationFramework = null;
					StringBuffer IsHighlight = null;				
					// Set by the first Id element in the document and never cleared. After the
					// first record that has an Id, every later result element is added.
					boolean hadid = false;
					int count = 0;
					
					@Override
					public void startElement(String uri, String localName,
							String qName, Attributes attributes)
					throws SAXException
					{
						// A new result element starts with every buffer empty, so a field missing
						// from one record becomes "" instead of keeping the value from the
						// previous record.
						if (localName.equalsIgnoreCase("GetApplicationListByCategoryIdResult"))
						{
							
							Id = new StringBuffer();
							Name = new StringBuffer();
							Description = new StringBuffer();
							CategoryId = new StringBuffer();
							PublisherId = new StringBuffer();						
							CanonicalName = new StringBuffer();
							Url= new StringBuffer();
							IsActive= new StringBuffer();
							IsHighlight= new StringBuffer();
							PublishedOn = new StringBuffer();
							IsPresentationFramework = new StringBuffer();
							
						}	
						else if (localName.equalsIgnoreCase("Id"))
						{
							// Opening a field element both raises its flag and starts a fresh
							// buffer, so only the text of the latest such element is kept.
							bId = true;
							Id = new StringBuffer();
							hadid = true;
						}		
						else if (localName.equalsIgnoreCase("Name"))
						{
							bName = true;
							Name = new StringBuffer();
						}	
						else if (localName.equalsIgnoreCase("Description"))
						{
							bDescription = true;
							Description = new StringBuffer();
						}	
						else if (localName.equalsIgnoreCase("CategoryId"))
						{
							bCategoryId = true;
							CategoryId = new StringBuffer();
						}	
						else if (localName.equalsIgnoreCase("PublisherId"))
						{
							bPublisherId = true;
							PublisherId = new StringBuffer();
						}	
						else if (localName.equalsIgnoreCase("PublishedOn"))
						{
							bPublishedOn= true;
							PublishedOn = new StringBuffer();
						}	
						else if (localName.equalsIgnoreCase("CanonicalName"))
						{
							bCanonicalName = true;
							CanonicalName = new StringBuffer();
						}
						else if (localName.equalsIgnoreCase("Url"))
						{
							bUrl = true;
							Url = new StringBuffer();
						}
						else if (localName.equalsIgnoreCase("IsActive"))
						{
							bIsActive = true;
							IsActive = new StringBuffer();
						}
						else if (localName.equalsIgnoreCase("IsPresentationFramework"))
						{
							bIsPresentationFramework = true;
							IsPresentationFramework = new StringBuffer();
						}
						else if (localName.equalsIgnoreCase("IsHighlight"))
						{
							bIsHighlight = true;
							IsHighlight = new StringBuffer();
						}
						
					}							
					@Override
					public void endElement(String uri, String localName, String qName)
					throws SAXException
					{
						// The record is built when its result element closes, using whatever the
						// buffers hold at that moment.
						if (localName.equalsIgnoreCase("GetApplicationListByCategoryIdResult"))
						{
							bApplication = false;
							if(hadid)
							{
								ApplicationCategory ac = new ApplicationCategory(Id.toString(), Name.toString(), Description.toString(), CategoryId.toString(), PublisherId.toString(), PublishedOn.toString(), CanonicalName.toString(), Url.toString(), IsActive.toString(), IsPresentationFramework.toString(), IsHighlight.toString());
								internalParse.add(ac);
							}
						}
						else if (localName.equalsIgnoreCase("Id"))
						{
							bId = false;
						}			
						else if (localName.equalsIgnoreCase("Name"))
						{
							bName = false;
						}	
						else if (localName.equalsIgnoreCase("Description"))
						{
							bDescription = false;
						}	
						else if (localName.equalsIgnoreCase("CategoryId"))
						{
							bCategoryId = false;
						}	
						else if (localName.equalsIgnoreCase("PublisherId"))
						{
							bPublisherId = false;
						}	
						else if (localName.equalsIgnoreCase("PublishedOn"))
						{
							bPublishedOn = false;
						}	
						else if (localName.equalsIgnoreCase("CanonicalName"))
						{
							bCanonicalName = false;
						}
						else if (localName.equalsIgnoreCase("Url"))
						{
							bUrl = false;
						}
						else if (localName.equalsIgnoreCase("IsActive"))
						{
							bIsActive = false;
						}
						else if (localName.equalsIgnoreCase("IsPresentationFramework"))
						{
							bIsPresentationFramework = false;
						}
						else if (localName.equalsIgnoreCase("IsHighlight"))
						{
							bIsHighlight = false;
						}
						
					}	
					@Override
					public void characters(char[] ch, int start, int length)
					throws SAXException
					{						
						// SAX may deliver one element's text in several chunks, so each chunk is
						// appended. The else-if chain sends a chunk only to the first field whose
						// flag is set.
						if (bId)
						{
							Id.append(new String(ch,start,length));
						}		
						else if (bName)
						{
							Name.append(new String(ch,start,length));
						}								
						else if (bDescription)
						{
							Description.append(new String(ch,start,length));
						}	
						else if (bCategoryId)
						{
							CategoryId.append(new String(ch,start,length));
						}	
						else if (bPublisherId)
						{							
							PublisherId.append(new String(ch,start,length));
						}	
						else if (bPublishedOn)
						{
							PublishedOn.append(new String(ch,start,length));
						}	
						else if (bCanonicalName)
						{
							CanonicalName.append(new String(ch,start,length));
						}	
						else if (bUrl)
						{
							Url.append(new String(ch,start,length));
						}	
						else if (bIsActive)
						{							
							IsActive.append(new String(ch,start,length));
						}	
						else if (bIsPresentationFramework)
						{
							IsPresentationFramework.append(new String(ch,start,length));
						}
						else if (bIsHighlight)
						{
							IsHighlight.append(new String(ch,start,length));
						}
					}													
				};
				
				SAXParserFactory factory = SAXParserFactory.newInstance();
		        SAXParser saxParser = factory.newSAXParser();		        
		        HttpResponse response = httpclient.execute(httpget);		                
                if(DEBUG)
                {
                	Log.e(STBRemoteCurrentConfiguration.TAG,"https status code="+response.getStatusLine().getStatusCode()+" desc="+response.getStatusLine().getReasonPhrase());
                }
                if(response.getStatusLine().getStatusCode()==200)
                {
                	String xmlResponse = null;
                	int maxretries =2;
                	// Reading the body is tried at most twice on the same response. If stopped,
                	// the loop breaks and xmlResponse stays null, which makes StringToInputStream
                	// throw; the generic catch then wraps that error.
                	for(int i=0;i<maxretries;i++)
                	{    			    					
    					try	
    					{
    						xmlResponse = EntityUtils.toString(response.getEntity(), "UTF-8");	
    					break;
    					}
    					catch(Exception e)
    					{
    						if(!stop)
    						{
    							if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
    							if(i==maxretries-1)throw new HandledException(e);    							
    						}
    						else
    						{
    							break;
    						}	
    					}
                	}
                	InputStream inputStream = StringToInputStream(xmlResponse);
                	saxParser.parse(inputStream, handler);
                	return internalParse;
                }
                else
                {
                	throw new HandledException("http error code");
                }			        
			}
			catch(HandledException e)
			{
				// A HandledException is rethrown as it is, and any other exception is wrapped
				// once.
				throw e;
			}
			catch(Exception e)
			{				
				if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
				throw new HandledException(e);
			}
			finally
			{
				// Releases the connection whether parsing succeeded or threw.
				httpclient.getConnectionManager().shutdown();
			}
	}	
		
	/**
	 * Same field extraction as parserApplicationCategorynew. Here a record is emitted each time an
	 * Application element closes, without an Id check and without resetting buffers at the start
	 * of a record. The body is decoded with EntityUtils' default charset, which is ISO-8859-1 when
	 * the response declares none.
	 */
	public ArrayList<ApplicationCategory> parserApplicationCategoryold(String link) throws HandledException
	{
			ArrayList<ApplicationCategory> internalParse = new ArrayList<ApplicationCategory>();
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 30000);		
			HttpGet httpget = new HttpGet(link);
			
			try
			{							
				DefaultHandler handler = new DefaultHandler()
				{					
					boolean bId = false;		
					boolean bName = false;
					boolean bDescription = false;
					boolean bCategoryId = false;
					boolean bPublisherId = false;
					boolean bPublishedOn = false;
					boolean bCanonicalName = false;
					boolean bUrl = false;
					boolean bIsActive = false;
					boolean bIsPresentationFramework = false;
					boolean bIsHighlight = false;
					boolean bApplication = false;
					
					StringBuffer Id = null;
					StringBuffer Name = null;
					StringBuffer Description = null;
					StringBuffer CategoryId = null;
					StringBuffer PublisherId = null;
					StringBuffer PublishedOn = null;
					StringBuffer CanonicalName = null;
					StringBuffer Url = null;
					StringBuffer IsActive = null;
					StringBuffer IsPresentationFramework = null;
					StringBuffer IsHighlight = null;				
					
					@Override
					public void startElement(String uri, String localName,
							String qName, Attributes attributes)
					throws SAXException
					{						
						if (localName.equalsIgnoreCase("Id"))
						{
							bId = true;
							Id = new StringBuffer();
						}		
						else if (localName.equalsIgnoreCase("Name"))
						{
							bName = true;
							Name = new StringBuffer();
						}	
						else if (localName.equalsIgnoreCase("Description"))
						{
							bDescription = true;
							Description = new StringBuffer();
						}	
						else if (localName.equalsIgnoreCase("CategoryId"))
						{
							bCategoryId = true;
							CategoryId = new StringBuffer();
						}	
						else if (localName.equalsIgnoreCase("PublisherId"))
						{
							bPublisherId = true;
							PublisherId = new StringBuffer();
						}	
						else if (localName.equalsIgnoreCase("PublishedOn"))
						{
							bPublishedOn= true;
							PublishedOn = new StringBuffer();
						}	
						else if (localName.equalsIgnoreCase("CanonicalName"))
						{
							bCanonicalName = true;
							CanonicalName = new StringBuffer();
						}
						else if (localName.equalsIgnoreCase("Url"))
						{
							bUrl = true;
							Url = new StringBuffer();
						}
						else if (localName.equalsIgnoreCase("IsActive"))
						{
							bIsActive = true;
							IsActive = new StringBuffer();
						}
						else if (localName.equalsIgnoreCase("IsPresentationFramework"))
						{
							bIsPresentationFramework = true;
							IsPresentationFramework = new StringBuffer();
						}
						else if (localName.equalsIgnoreCase("IsHighlight"))
						{
							bIsHighlight = true;
							IsHighlight = new StringBuffer();
						}
						
					}							
					@Override
					public void endElement(String uri, String localName, String qName)
					throws SAXException
					{
						// Builds the record from the current buffers. A field absent from this
						// record therefore keeps the text of the last element that filled it.
						if (localName.equalsIgnoreCase("Application"))
						{
							bApplication = false;
							ApplicationCategory ac = new ApplicationCategory(Id.toString(), Name.toString(), Description.toString(), CategoryId.toString(), PublisherId.toString(), PublishedOn.toString(), CanonicalName.toString(), Url.toString(), IsActive.toString(), IsPresentationFramework.toString(), IsHighlight.toString());
							internalParse.add(ac);
						}
						else if (localName.equalsIgnoreCase("Id"))
						{
							bId = false;
						}			
						else if (localName.equalsIgnoreCase("Name"))
						{
							bName = false;
						}	
						else if (localName.equalsIgnoreCase("Description"))
						{
							bDescription = false;
						}	
						else if (localName.equalsIgnoreCase("CategoryId"))
						{
							bCategoryId = false;
						}	
						else if (localName.equalsIgnoreCase("PublisherId"))
						{
							bPublisherId = false;
						}	
						else if (localName.equalsIgnoreCase("PublishedOn"))
						{
							bPublishedOn = false;
						}	
						else if (localName.equalsIgnoreCase("CanonicalName"))
						{
							bCanonicalName = false;
						}
						else if (localName.equalsIgnoreCase("Url"))
						{
							bUrl = false;
						}
						else if (localName.equalsIgnoreCase("IsActive"))
						{
							bIsActive = false;
						}
						else if (localName.equalsIgnoreCase("IsPresentationFramework"))
						{
							bIsPresentationFramework = false;
						}
						else if (localName.equalsIgnoreCase("IsHighlight"))
						{
							bIsHighlight = false;
						}
						
					}	
					@Override
					public void characters(char[] ch, int start, int length)
					throws SAXException
					{							
						if (bId)
						{
							Id.append(new String(ch,start,length));
						}		
						else if (bName)
						{
							Name.append(new String(ch,start,length));
						}								
						else if (bDescription)
						{
							Description.append(new String(ch,start,length));
						}	
						else if (bCategoryId)
						{
							CategoryId.append(new String(ch,start,length));
						}	
						else if (bPublisherId)
						{							
							PublisherId.append(new String(ch,start,length));
						}	
						else if (bPublishedOn)
						{
							PublishedOn.append(new String(ch,start,length));
						}	
						else if (bCanonicalName)
						{
							CanonicalName.append(new String(ch,start,length));
						}	
						else if (bUrl)
						{
							Url.append(new String(ch,start,length));
						}	
						else if (bIsActive)
						{							
							IsActive.append(new String(ch,start,length));
						}	
						else if (bIsPresentationFramework)
						{
							IsPresentationFramework.append(new String(ch,start,length));
						}
						else if (bIsHighlight)
						{
							IsHighlight.append(new String(ch,start,length));
						}
					}							
						
				};
				
				SAXParserFactory factory = SAXParserFactory.newInstance();
		        SAXParser saxParser = factory.newSAXParser();		        
		        HttpResponse response = httpclient.execute(httpget);		                
                if(DEBUG)
                {
                	Log.e(STBRemoteCurrentConfiguration.TAG,"https status code="+response.getStatusLine().getStatusCode()+" desc="+response.getStatusLine().getReasonPhrase());
                }
                if(response.getStatusLine().getStatusCode()==200)
                {
                	String xmlResponse = EntityUtils.toString(response.getEntity());
                	InputStream inputStream = StringToInputStream(xmlResponse);
                	saxParser.parse(inputStream, handler);
                	return internalParse;
                }
                else
                {
                	throw new HandledException("http error code");
                }			        
			}
			catch(HandledException e)
			{
				throw e;
			}
			catch(Exception e)
			{				
				if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
				throw new HandledException(e);						
			}				
		}
	/**
	 * Returns null for any link and makes no request.
	 */
	public ArrayList<Categorys> parseCategoryListJSON(String link) throws HandledException
	{		
		return null;
	}
	/**
	 * Fetches the category list and parses it with SAX. Each Name element's text is paired with
	 * the most recent Id text, and the pairs are returned in document order. The request is
	 * exposed to stop() and the client is shut down afterwards.
	 */
	public ArrayList<Categorys> parseCategoryListXML(String link) throws HandledException
	{
		ArrayList<Categorys> internalParseMap = new ArrayList<Categorys>();
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), 30000);
			
		HttpGet httpget = new HttpGet(link);	
		internalhttpget = httpget;
	
			try
			{							
				DefaultHandler handler = new DefaultHandler()
				{					
					// Each flag is cleared after the first characters callback, so only the first
					// text chunk after the opening tag is kept.
					boolean bid = false;		
					boolean bdname = false;									
					// Persists across elements. A Name that appears before any Id is paired with
					// null, and a Name after an Id reuses that Id.
					String id = null;
					
					@Override
					public void startElement(String uri, String localName,
							String qName, Attributes attributes)
					throws SAXException
					{												
						if (localName.equalsIgnoreCase("Id"))
						{
							bid = true;
						}									
						if (localName.equalsIgnoreCase("Name"))
						{
							bdname = true;
						}								
					}							
					// No work is needed on closing tags, because characters already clears the
					// flags.
					@Override
					public void endElement(String uri, String localName, String qName)
					throws SAXException
					{								
					}	
					@Override
					public void characters(char[] ch, int start, int length)
					throws SAXException
					{							
						if (bid)
						{		
							String field = new String(ch,start,length);
							id = field;
							bid=false;							
						}						
						if (bdname)
						{
							String field = new String(ch,start,length);
							internalParseMap.add(new Categorys(id, field));
							bdname=false;
						}								
					}					
				};
				// Obter o parser SAX				
		        SAXParserFactory factory = SAXParserFactory.newInstance();
		        SAXParser saxParser = factory.newSAXParser();
		        
		        HttpResponse response = httpclient.execute(httpget);
		        
                if(response.getStatusLine().getStatusCode()==200)
                {
                	String xmlResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
                	InputStream inputStream = StringToInputStream(xmlResponse);
                	// Chamar parse com o InputStream obtido e criado a partir da String                
                	saxParser.parse(inputStream, handler);  
                	  
                }
                else
                {
                	throw new HandledException("http error code");
                }
                // Reached only after a 200 response has been parsed; the list may be empty if no
                // Name element was found.
                return internalParseMap;
			}
			catch (HandledException e)
			{
				throw e;
			}
			catch(Exception e)
			{				
			    if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();		
			    throw new HandledException(e);
			}					
			finally
			{
				httpclient.getConnectionManager().shutdown();
			}
	}
	/**
	 * Wraps the string's UTF-8 bytes in a stream. A null string makes getBytes throw
	 * NullPointerException.
	 */
	public InputStream StringToInputStream(String s) 
	{
        // The string is encoded as UTF-8, the charset used when reading the body without a
        // charset header. The SAX parser then decodes these bytes itself.
        byte [] bytes = s.getBytes(Charset.forName("UTF-8"));
        return new ByteArrayInputStream(bytes);
	}
}
