/*
 * Refreshes the locally stored catalogue of interactive applications as a background task. When
 * the version code or a 20-day age check marks the data stale, it clears the stored apps,
 * categories and icons, downloads the application list as XML, fetches each app's icon and stores
 * every app under one default category. Two shared-preference entries hold the population code and
 * timestamp: shouldupdate reads them and setupdated writes them. The task runs the check, then
 * removeall, populate, setupdated and a final intent, in that order. The HttpGet in flight is kept
 * in a field so stop() can abort it, and the inherited stop flag is checked between apps.
 */
package pt.belmeria.oitvremote.control.tasks;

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
	
	static final boolean INTERNALXML=false;
	    
    /**
     * Both the category and the application interfaces open this one database file, so removeall
     * and populate work on the same store.
     */
    public static final String MY_DATABASE_NAME = "MeoCmdBD.db";
    /**
     * Preference key holding the DATABASE_VERSION_APPLICATIONS value recorded by the last
     * successful population; shouldupdate compares it with the current constant.
     */
    static String meointeractivepopulationcode="meointeractivepopulationcode";
    /**
     * Preference key holding the wall-clock milliseconds of the last successful population, read
     * by the 20-day age check.
     */
    static String meointeractivelastpopulationtimestamp="meointeractivelastpopulationtimestamp";
    public static final int DATABASE_VERSION = STBRemoteCurrentConfiguration.DATABASE_VERSION_APPLICATIONS;
	HTTPClient httpclient;
	/**
	 * Most recent request created by getImage or parserApplicationCategorynew; stop() aborts it to
	 * break a blocking download.
	 */
	HttpGet internalhttpget;
	String linkGetCategorys;
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;

	String linkGetAppCategorys = null;
	
	// Parser
	private ArrayList<Categorys> parseMapCategorys = new ArrayList<Categorys>();
	/**
	 * Result of the latest application-list parse; populate replaces it for each category it
	 * walks.
	 */
	private ArrayList<ApplicationCategory> parseMapAppCategorys = new ArrayList<ApplicationCategory>();
	
	private CategoryInfoInterface cInfo = null;
	private AppInfoInterface appInfo = null;
	
	/**
	 * Removing both keys makes shouldupdate read code 0 and timestamp 0, so the next run
	 * repopulates; even without a version bump, a timestamp of 0 is far more than 20 days ago.
	 * commit() writes synchronously.
	 */
	public static void reset(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=prefs.edit();
		editor.remove(meointeractivelastpopulationtimestamp);
		editor.remove(meointeractivepopulationcode);
		
		editor.commit();
	}
	
	/**
	 * Records the current time and the current version code. The task calls it only after populate
	 * returns normally, so a failed or cancelled run keeps the old values and the next run tries
	 * again.
	 */
	static void setupdated(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putLong(meointeractivelastpopulationtimestamp, Calendar.getInstance().getTimeInMillis());
		int appcode=STBRemoteCurrentConfiguration.DATABASE_VERSION_APPLICATIONS;
		editor.putInt(meointeractivepopulationcode, appcode);
		editor.commit();
	}
	/**
	 * Exact inverse of shouldupdate, including its fallback: a preference read error reports false
	 * here.
	 */
	public static boolean hasbeenupdated(Context context){
		return !shouldupdate(context);
	}
	
	/**
	 * Decides whether the stored catalogue must be rebuilt: yes if the code compiled into the app
	 * is newer than the stored one, otherwise yes only if more than 20 whole days have passed
	 * since the last population.
	 */
	static boolean shouldupdate(Context context){
		try{
			boolean update=false;
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
			int appcode=STBRemoteCurrentConfiguration.DATABASE_VERSION_APPLICATIONS;
			int currcode=prefs.getInt(meointeractivepopulationcode, 0);
			// A stored code lower than the current constant, including the default 0 on a first
			// run when the constant is positive, forces a rebuild regardless of age.
			if(appcode>currcode)
				update=true;
			else{
				long lastupdate=prefs.getLong(meointeractivelastpopulationtimestamp, 0);
				Calendar time=Calendar.getInstance();
				long current=time.getTimeInMillis();
				// Integer division counts whole days, and 1000*60*60*24 = 86,400,000 fits in an
				// int. For example, 21 days ago gives 21, which is over 20, so update; 20 days and
				// 23 hours gives 20, so no update.
				if((current-lastupdate)/(1000*60*60*24)>20)
					update=true;
				else
					update=false;
			}
			return update;
		}catch(Exception e){
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			// Any failure while reading preferences counts as stale, so the data is rebuilt rather
			// than trusted.
			return true;
		}
	}
	
	/**
	 * Builds the runnable and hands it to settask; the work runs only when the ThreadedTask base
	 * starts it, and it uses the inherited context and stop members.
	 */
	public MeofrontPopulation() {
		Runnable task=new Runnable() {
			
			@Override
			public void run() {
				try {
					// Fresh data needs no work; completion is still reported with the flag true,
					// whereas populate's progress intents pass false.
					if(!shouldupdate(context)){
						SendIntent(null, true);
					}else{
						// Old rows and icons are cleared before the new list is written, and
						// setupdated runs last so the timestamp is only advanced after populate
						// succeeded.
						removeall(context);
						populate(context);
						setupdated(context);
						SendIntent(null, true);
					}
				} catch(HandledException  e){
					// Errors are reported only when the task was not cancelled, so a stop() does
					// not surface as a failure intent.
					if(!stop)
						SendIntentError(e.getMessage());
				} catch (Exception e) {
					if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
						e.printStackTrace();
					if(!stop)
						SendIntentError(e.getMessage());
				} 
			}
		};
		settask(task);
	}

	/**
	 * Besides setting the base stop state and interrupting, it aborts the last HttpGet so a
	 * download blocked in execute or body reading returns at once.
	 */
	public void stop(){	
		super.stop();
		interrupt();
		if(httpclient!=null)
			httpclient.cancel();
		if(internalhttpget!=null)
			internalhttpget.abort();
	}
	
	/**
	 * Clears everything a previous population wrote. It reads the stored apps first to learn each
	 * icon name, removes those icons, and then empties the app and category tables.
	 */
	void removeall(Context contexto){
		try {
			cInfo = new CategoryInfoInterface(MY_DATABASE_NAME , DATABASE_VERSION, contexto);
			appInfo = new AppInfoInterface(MY_DATABASE_NAME , DATABASE_VERSION, contexto);
			ArrayList<ApplicationCategory> appcats=appInfo.getAllApplicationCategory();
			//remove icons
			for(ApplicationCategory cat:appcats){
				// A failing icon removal is ignored so that the remaining icons and both table
				// wipes still happen.
				try{
					InteractiveIconManager.RemoveIcon(contexto, cat.CanonicalName);
				}catch(HandledException e){
					//do nothing
				}
			}
			// Apps are removed before categories, after their icon names have been read.
			appInfo.removeAll();
			cInfo.removeAll();
		} catch (Exception e) {
			// Failures are swallowed, so the run continues into populate even if clearing was
			// partial.
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
		}
		}
	/**
	 * Walks the category list, downloads and parses the application XML for each category, fetches
	 * every app's icon and stores the app with its category id, sending a progress intent after
	 * each category. Any exception, including the canceled HandledException thrown here, leaves
	 * wrapped in a new HandledException.
	 */
	public void populate(Context contexto) throws HandledException {
		
		try {
			double outercounter=0;
			
			cInfo = new CategoryInfoInterface(MY_DATABASE_NAME , DATABASE_VERSION, contexto);
			appInfo = new AppInfoInterface(MY_DATABASE_NAME , DATABASE_VERSION, contexto);
					
			if (DEBUG)
				Log.e("populateAppAndCategoryService", " Parser Values Category............................");

			// This categories URL is only logged; the loop below overwrites the field with the
			// apps URL before any request.
			linkGetAppCategorys = STBRemoteURLManager.getInstance_2().getInteractiveCategories();
			
			if (DEBUG)
				Log.e("oiremote", "linkGetAppCategorys=" + this.linkGetAppCategorys);

			// The category list is not downloaded: it is a single hard-coded entry with id 1 named
			// Default, so every app is filed under it and the loop body runs once.
			parseMapCategorys = new ArrayList<Categorys>();
			Categorys cat=new Categorys("1","Default");
			parseMapCategorys.add(cat);
			if (DEBUG)
				Log.e("populateAppAndCategoryService", " Parser Values Category............................");
						
			for (Categorys c : parseMapCategorys) {
				// Cancellation is checked before each category and each app, so a stop lands
				// between database writes rather than inside one.
				if(stop) throw new HandledException("canceled");
				if (DEBUG)
					Log.e("populateAppAndCategoryService", c.toString());
				cInfo.addToDataBase(c.getID(), c.getName());
				
				linkGetAppCategorys = STBRemoteURLManager.getInstance_2().getInteractiveApps();
				// Fetches and parses the full application list; the same URL is used for every
				// category.
				parseMapAppCategorys=parserApplicationCategorynew(linkGetAppCategorys);
								
				
				if (DEBUG)
					Log.e("populateAppAndCategoryService",
							" Parser Values App Category............................");
				
				for (ApplicationCategory ac : parseMapAppCategorys) {
					if(stop) throw new HandledException("canceled");
					// The parsed CategoryId text is replaced by the owning category's id, so the
					// stored category link always matches a row added by cInfo above.
					ac.CategoryId = c.getID();
					
					int maxretries=2;
					// Up to two icon downloads per app; the first success breaks out, and a
					// failure on the second attempt aborts the whole population.
					for(int i=0;i<maxretries;i++){
						try{
							getImage(ac.CanonicalName, ac.linkimage);
							break;
						}catch(HandledException e){
							// When stopped, the retry loop ends without throwing; the app row
							// below is still written and the stop check at the next app then
							// throws.
							if(stop) break;
							if(i==maxretries-1)
								throw new HandledException(e);
						}
					}
					Calendar cal=Calendar.getInstance();
					// The last field is Date.getMonth() as text, which is zero-based: an app
					// stored in March gets "2".
					appInfo.addToDataBase(ac.CategoryId, ac.Id, ac.Name,
							ac.Description, ac.PublisherId, ac.PublishedOn,
							ac.CanonicalName, ac.Url, ac.IsActive,
							ac.IsPresentationFramework, ac.IsHighlight,
							ac.linkimage, cal.getTime().getMonth()+"");
					
				}
				//intent of category progress
				outercounter++;
				// Completed categories as a share of all categories: with the single Default
				// category it jumps to 100; with four categories, after the second it would be
				// 2/4*100 = 50.
				double outerprogress=outercounter/parseMapCategorys.size()*100;
				Bundle bundle=new Bundle();
				bundle.putInt(STBRemoteControl.EXTRA_PROGRESS, (int)outerprogress);
				SendIntent(bundle, false);
				if (DEBUG)
					Log.e("populateAppAndCategoryService",
							" End Parser Values App Category............................");
			}
			
			if (DEBUG)
				Log.e("populateAppAndCategoryService", " End Parser Values Category............................");
		} catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			// A HandledException raised inside the try is also caught here and wrapped again, so
			// callers see it nested.
			throw new HandledException(e);
		} 

	}
	
	
	
	/**
	 * Downloads one icon with a new client and 30-second connect and read timeouts, then stores
	 * the bytes under the given name. A non-200 status or any I/O error becomes a
	 * HandledException, which populate's retry loop counts as a failed attempt.
	 */
	public void getImage(String name,String link) throws HandledException{
		
		
		DefaultHttpClient internalhttpclient = new DefaultHttpClient();
		try {
			HttpConnectionParams.setConnectionTimeout(
					internalhttpclient.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(internalhttpclient.getParams(),
					30000);
			// Kept in the field so stop() can abort this request from another thread.
			internalhttpget = new HttpGet(link);
			HttpResponse response = internalhttpclient.execute(internalhttpget);

			// checkingMediaAvailability always returns 2, so in practice only the HTTP status
			// decides; the HandledException thrown here is wrapped by the catch below.
			if (response.getStatusLine().getStatusCode() != 200 || checkingMediaAvailability()!=2)
				throw new HandledException("http error code");

			if(DEBUG)
				Log.e("populateAppAndCategoryService", "Vou gravar correctamente!!!!");
			// The whole body is buffered in memory before storing; a failure while saving is
			// swallowed inside the callee, so getImage still returns normally.
			writeInExternalStoragePublicFile(EntityUtils.toByteArray(response.getEntity()),name);
			
				
			return;
		} catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		} finally {
			// Runs on success and failure alike, releasing this per-call client's connections.
			internalhttpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Passes the bytes to InteractiveIconManager under the name with ".png" removed, so "app.png"
	 * is stored as "app". Exceptions are only logged, never rethrown.
	 */
	private void writeInExternalStoragePublicFile(byte[] s,String fileName){
		try {	
			
			InteractiveIconManager.InsertChannelIcons(context, fileName.replace(".png", ""), s);
    		
		} catch (Exception e) {
			if(DEBUG)
				Log.e("populateAppAndCategoryService", "Error writeInExternalStoragePublicFile ::" + e.toString());
		}
    }
	
	/**
	 * Constant 2, which is the value getImage treats as media being available.
	 */
	private int checkingMediaAvailability(){
    	return 2;
    }

	/**
	 * Downloads the application list with up to two attempts and 10-second timeouts and parses it
	 * with SAX. One ApplicationCategory is built per GetApplicationListByCategoryIdResult element,
	 * with a sequential id and the Image text stored as linkimage. Any failure is thrown as a
	 * HandledException.
	 */
	public ArrayList<ApplicationCategory> parserApplicationCategorynew(
			String link) throws HandledException {

		final ArrayList<ApplicationCategory> internalParse = new ArrayList<ApplicationCategory>();

		try {

			DefaultHandler handler = new DefaultHandler() {

				// Sequential id given to each built entry, starting at 1; the XML Id text is
				// collected but never used as the id.
				int app_id = 1;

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
				
				boolean isImage=false;
				boolean isInner=false;
				boolean isOuter=false;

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
				StringBuffer Image=null;

				// Set by the first Id element and never cleared, so after one Id every later
				// result element produces an entry.
				boolean hadid=false;
				int count=0;
				// CanonicalName of the last built entry, used to drop an entry whose name repeats
				// the one just before it.
				String previous=null;
				
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {

					if (localName.equalsIgnoreCase("GetApplicationListByCategoryIdResult")) {
						// Each result element starts every buffer empty, so fields it lacks come
						// out as empty strings, not as values carried over from the previous app.
						bApplication = true;
						Id = new StringBuffer();
						Name = new StringBuffer();
						Description = new StringBuffer();
						CategoryId = new StringBuffer();
						PublisherId = new StringBuffer();
						CanonicalName = new StringBuffer();
						Url = new StringBuffer();
						IsActive = new StringBuffer();
						IsHighlight = new StringBuffer();
						Image= new StringBuffer();
						PublishedOn = new StringBuffer();
						IsPresentationFramework = new StringBuffer();
						
					} else if (localName.equalsIgnoreCase("Id")) {
						bId = true;
						Id = new StringBuffer();
						hadid=true;
					} else if (localName.equalsIgnoreCase("Name")) {
						bName = true;
						Name = new StringBuffer();
					} else if (localName.equalsIgnoreCase("Image")){
						isImage=true;
						Image=new StringBuffer();
					}
					else if (localName.equalsIgnoreCase("Description")) {
						bDescription = true;
						Description = new StringBuffer();
					} else if (localName
							.equalsIgnoreCase("CategoryId")) {
						bCategoryId = true;
						CategoryId = new StringBuffer();
					} else if (localName.equalsIgnoreCase("PublisherId")) {
						bPublisherId = true;
						PublisherId = new StringBuffer();
					} else if (localName.equalsIgnoreCase("PublishedOn")) {
						bPublishedOn = true;
						PublishedOn = new StringBuffer();
					} else if (localName.equalsIgnoreCase("CanonicalName")) {
						bCanonicalName = true;
						CanonicalName = new StringBuffer();
					} else if (localName.equalsIgnoreCase("Url")) {
						bUrl = true;
						Url = new StringBuffer();
					} else if (localName.equalsIgnoreCase("IsActive")) {
						bIsActive = true;
						IsActive = new StringBuffer();
					} else if (localName.equalsIgnoreCase("IsPresentationFramework")) {
						bIsPresentationFramework = true;
						IsPresentationFramework = new StringBuffer();
					} else if (localName.equalsIgnoreCase("IsHighlight")) {
						bIsHighlight = true;
						IsHighlight = new StringBuffer();
					}

				}

				public void endElement(String uri, String localName, String qName)
						throws SAXException {
					if (localName.equalsIgnoreCase("GetApplicationListByCategoryIdResult")) {
						bApplication = false;
						if(hadid){
							// The id argument is app_id, not the parsed Id text.
							ApplicationCategory ac = new ApplicationCategory(Integer
									.toString(app_id), Name.toString(), Description
									.toString(), CategoryId.toString(), PublisherId
									.toString(), PublishedOn.toString(), CanonicalName
									.toString(), Url.toString(), IsActive.toString(),
									IsPresentationFramework.toString(), IsHighlight.toString());
							ac.linkimage=Image.toString();
							
							// skip consecutive entries with the same canonical name
							if(previous!=null && !previous.equals(ac.CanonicalName)){
								// For canonical names A, A, B, A the list keeps A(1), B(3), A(4):
								// only adjacent repeats are dropped, and app_id still advances for
								// the skipped entry.
								internalParse.add(ac);
							}else{
								if(previous==null)
									internalParse.add(ac);
							}
							previous=ac.CanonicalName;
							app_id++;
						}
					} else if (localName.equalsIgnoreCase("Id")) {
						bId = false;
					} else if (localName.equalsIgnoreCase("Image")){
						isImage=false;
					}else if (localName.equalsIgnoreCase("Name")) {
						bName = false;
					} else if (localName.equalsIgnoreCase("Description")) {
						bDescription = false;
					} else if (localName.equalsIgnoreCase("CategoryId")) {
						bCategoryId = false;
					} else if (localName.equalsIgnoreCase("PublisherId")) {
						bPublisherId = false;
					} else if (localName.equalsIgnoreCase("PublishedOn")) {
						bPublishedOn = false;
					} else if (localName.equalsIgnoreCase("CanonicalName")) {
						bCanonicalName = false;
					} else if (localName.equalsIgnoreCase("Url")) {
						bUrl = false;
					} else if (localName.equalsIgnoreCase("IsActive")) {
						bIsActive = false;
					} else if (localName.equalsIgnoreCase("IsPresentationFramework")) {
						bIsPresentationFramework = false;
					} else if (localName.equalsIgnoreCase("IsHighlight")) {
						bIsHighlight = false;
					}

				}

				public void characters(char ch[], int start, int length)
						throws SAXException {

					// Text goes to the first flagged buffer in this order, which matters only if
					// elements nest; for flat fields exactly one flag is set at a time.
					if (bId) {
						Id.append(new String(ch, start, length));
					} else if (bName) {
						Name.append(new String(ch, start, length));
					} else if(isImage)
						Image.append(new String(ch, start, length));
					else if (bDescription) {
						Description.append(new String(ch, start, length));
					} else if (bCategoryId) {
						CategoryId.append(new String(ch, start, length));
					} else if (bPublisherId) {
						PublisherId.append(new String(ch, start, length));
					} else if (bPublishedOn) {
						PublishedOn.append(new String(ch, start, length));
					} else if (bCanonicalName) {
						CanonicalName.append(new String(ch, start, length));
					} else if (bUrl) {
						Url.append(new String(ch, start, length));
					} else if (bIsActive) {
						IsActive.append(new String(ch, start, length));
					} else if (bIsPresentationFramework) {
						IsPresentationFramework.append(new String(ch, start, length));
					} else if (bIsHighlight) {
						IsHighlight.append(new String(ch, start, length));
					}

				}

			};

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();

			InputStream inputStream=null;
			int maxretries=2;
			// A new client per attempt; an exception retries once, and after the last attempt or
			// when stopped it is turned into an Exception that the outer catch wraps.
			for(int i=0;i<maxretries;i++){
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try{
					HttpConnectionParams.setConnectionTimeout(
							httpclient.getParams(), 10000);
					HttpConnectionParams.setSoTimeout(httpclient.getParams(),
							10000);
					// Also stored in the field so stop() can abort the blocking execute.
					HttpGet httpget = internalhttpget = new HttpGet(link);
			
					HttpResponse response = httpclient.execute(httpget);
					
					if (response.getStatusLine().getStatusCode() == 200) {						
						
						// The body is decoded as UTF-8 when the response carries no charset and
						// then re-encoded to UTF-8 bytes for the parser.
						String xmlResponse = EntityUtils.toString(response
								.getEntity(), "UTF-8");
												
						inputStream = StringToInputStream(xmlResponse);

					}
					// Any response ends the loop, including a non-200 one; then inputStream stays
					// null, parsing below fails, and the failure reaches the caller as a
					// HandledException.
					break;
				}catch(Exception e){
					if(DEBUG)
						e.printStackTrace();
					if(i==maxretries-1 || stop)
						throw new Exception("response.getStatusLine().getStatusCode()");
				}finally{
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			if (DEBUG)
				Log.e("TestGet", " InputStream :" + inputStream.toString());						
			
			// Parsing runs after the connection manager was shut down, which is possible because
			// the body was already read into a string.
			saxParser.parse(inputStream, handler);
			

			return internalParse;

		} catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}

	}
	
	
	/**
	 * Single-attempt variant with 30-second timeouts that builds one entry per Application
	 * element. It keeps no image link and drops no duplicates, and a non-200 status becomes a
	 * HandledException with the message "http error code".
	 */
	public ArrayList<ApplicationCategory> parserApplicationCategoryold(
			String link) throws HandledException {

		
		final ArrayList<ApplicationCategory> internalParse = new ArrayList<ApplicationCategory>();

		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(
				httpclient.getParams(), 30000);
		HttpConnectionParams.setSoTimeout(httpclient.getParams(),
				30000);
		HttpGet httpget = new HttpGet(link);
		
		try {

			DefaultHandler handler = new DefaultHandler() {

				int app_id = 1;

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

				
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {

					if (localName.equalsIgnoreCase("Id")) {
						bId = true;
						Id = new StringBuffer();
					} else if (localName.equalsIgnoreCase("Name")) {
						bName = true;
						Name = new StringBuffer();
					} else if (localName.equalsIgnoreCase("Description")) {
						bDescription = true;
						Description = new StringBuffer();
					} else if (localName
							.equalsIgnoreCase("CategoryId")) {
						bCategoryId = true;
						CategoryId = new StringBuffer();
					} else if (localName.equalsIgnoreCase("PublisherId")) {
						bPublisherId = true;
						PublisherId = new StringBuffer();
					} else if (localName.equalsIgnoreCase("PublishedOn")) {
						bPublishedOn = true;
						PublishedOn = new StringBuffer();
					} else if (localName.equalsIgnoreCase("CanonicalName")) {
						bCanonicalName = true;
						CanonicalName = new StringBuffer();
					} else if (localName.equalsIgnoreCase("Url")) {
						bUrl = true;
						Url = new StringBuffer();
					} else if (localName.equalsIgnoreCase("IsActive")) {
						bIsActive = true;
						IsActive = new StringBuffer();
					} else if (localName.equalsIgnoreCase("IsPresentationFramework")) {
						bIsPresentationFramework = true;
						IsPresentationFramework = new StringBuffer();
					} else if (localName.equalsIgnoreCase("IsHighlight")) {
						bIsHighlight = true;
						IsHighlight = new StringBuffer();
					}

				}

				public void endElement(String uri, String localName, String qName)
						throws SAXException {
					if (localName.equalsIgnoreCase("Application")) {
						bApplication = false;
						// Buffers are replaced only when their own element starts, so an
						// Application missing one of them reuses the previous application's text,
						// or fails on a null buffer if that element never appeared.
						ApplicationCategory ac = new ApplicationCategory(Integer
								.toString(app_id), Name.toString(), Description
								.toString(), CategoryId.toString(), PublisherId
								.toString(), PublishedOn.toString(), CanonicalName
								.toString(), Url.toString(), IsActive.toString(),
								IsPresentationFramework.toString(), IsHighlight.toString());

						internalParse.add(ac);
						app_id++;

					} else if (localName.equalsIgnoreCase("Id")) {
						bId = false;
					} else if (localName.equalsIgnoreCase("Name")) {
						bName = false;
					} else if (localName.equalsIgnoreCase("Description")) {
						bDescription = false;
					} else if (localName.equalsIgnoreCase("CategoryId")) {
						bCategoryId = false;
					} else if (localName.equalsIgnoreCase("PublisherId")) {
						bPublisherId = false;
					} else if (localName.equalsIgnoreCase("PublishedOn")) {
						bPublishedOn = false;
					} else if (localName.equalsIgnoreCase("CanonicalName")) {
						bCanonicalName = false;
					} else if (localName.equalsIgnoreCase("Url")) {
						bUrl = false;
					} else if (localName.equalsIgnoreCase("IsActive")) {
						bIsActive = false;
					} else if (localName.equalsIgnoreCase("IsPresentationFramework")) {
						bIsPresentationFramework = false;
					} else if (localName.equalsIgnoreCase("IsHighlight")) {
						bIsHighlight = false;
					}

				}

				public void characters(char ch[], int start, int length)
						throws SAXException {

					if (bId) {
						Id.append(new String(ch, start, length));
					} else if (bName) {
						Name.append(new String(ch, start, length));
					} else if (bDescription) {
						Description.append(new String(ch, start, length));
					} else if (bCategoryId) {
						CategoryId.append(new String(ch, start, length));
					} else if (bPublisherId) {
						PublisherId.append(new String(ch, start, length));
					} else if (bPublishedOn) {
						PublishedOn.append(new String(ch, start, length));
					} else if (bCanonicalName) {
						CanonicalName.append(new String(ch, start, length));
					} else if (bUrl) {
						Url.append(new String(ch, start, length));
					} else if (bIsActive) {
						IsActive.append(new String(ch, start, length));
					} else if (bIsPresentationFramework) {
						IsPresentationFramework.append(new String(ch, start, length));
					} else if (bIsHighlight) {
						IsHighlight.append(new String(ch, start, length));
					}

				}

			};

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			// The request is sent only after the parser is ready, so a parser setup error costs no
			// network call.
			HttpResponse response = httpclient.execute(httpget);
			
			if (DEBUG)
				
				Log.e("oiremote","https status code="
								+ response.getStatusLine().getStatusCode()
								+ " desc="
								+ response.getStatusLine().getReasonPhrase());
			if (response.getStatusLine().getStatusCode() == 200) {

				// Without an explicit charset, EntityUtils decodes using the response's declared
				// charset or falls back to ISO-8859-1.
				String xmlResponse = EntityUtils.toString(response
						.getEntity());
										
				InputStream inputStream = StringToInputStream(xmlResponse);

				
				saxParser.parse(inputStream, handler);
				
			}else
				throw new HandledException("http error code");

			return internalParse;

		} catch (HandledException e) {
			// HandledException passes through unwrapped, so the http error code message reaches
			// the caller unchanged.
			throw e;
		} catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}


	}
	
	/**
	 * Returns null, so callers must not iterate the result.
	 */
	public ArrayList<Categorys> parseCategoryListJSON(String link)
			throws HandledException {
		return null;
	}
	
	/**
	 * Fetches and parses a category list: each Name element adds a Categorys paired with the text
	 * of the most recent Id element. A non-200 status is thrown as a HandledException and other
	 * failures are wrapped.
	 */
	public ArrayList<Categorys> parseCategoryListXML(String link)
			throws HandledException {

		/**
		 * ArrayList containing the Categorys of the applications
		 */
		final ArrayList<Categorys> internalParseMap = new ArrayList<Categorys>();

		/*
		 * Http Client used to access the link
		 */
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), 30000);
		HttpGet httpget = new HttpGet(link);
		try {
			DefaultHandler handler = new DefaultHandler() {

				boolean bid = false;

				boolean bdname = false;

				String id = null;

				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {

					// The flags stay set until text arrives, so an empty element leaves its flag
					// raised for the next text event.
					if (localName.equalsIgnoreCase("Id")) {
						bid = true;
					}
					if (localName.equalsIgnoreCase("Name")) {
						bdname = true;
					}

				}

				public void endElement(String uri, String localName, String qName)
						throws SAXException {

				}

				public void characters(char ch[], int start, int length)
						throws SAXException {

					if (bid) {

						// Only the first text chunk after the start tag is kept, and the flag then
						// clears, so a value the parser splits across several calls is cut to its
						// first piece.
						String field = new String(ch, start, length);
						id = field;
						bid = false;
					}
					if (bdname) {

						String field = new String(ch, start, length);
						// A Name seen before any Id is paired with a null id, and a Name whose Id
						// is missing reuses the previous category's id.
						internalParseMap.add(new Categorys(id, field));
						bdname = false;
					}
				}

			};

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();

			HttpResponse response = httpclient.execute(httpget);

			if (response.getStatusLine().getStatusCode() == 200) {
				String xmlResponse = EntityUtils.toString(response
						.getEntity());
				InputStream inputStream = StringToInputStream(xmlResponse);
				saxParser.parse(inputStream, handler);

			}else
				throw new HandledException("http error code");

			return internalParseMap;

		} catch (HandledException e) {
			throw e;
		} catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		}

	}

	public InputStream StringToInputStream(String s) {
		// The string is encoded as UTF-8, the charset used when reading the body without a
		// charset header. The SAX parser then decodes these bytes itself.
		byte[] bytes = s.getBytes(Charset.forName("UTF-8"));
		return new ByteArrayInputStream(bytes);
	}

	
}
