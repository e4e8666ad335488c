/*
 * Searches the public EPG for programs that match a query within a window from today to seven days
 * ahead, and sends the matching Program list back in a Bundle. The constructor builds a Runnable
 * and hands it to settask; the Runnable builds the URL with startDate and endDate, makes a single
 * HTTP request, and parses the XML with SapoProgramParser. It then either keeps only title matches
 * or puts title matches ahead of description-only ones, depending on searchdescription. stop()
 * runs the base stop and cancels the httpclient shared with the running request. Results and
 * errors are sent only while stop is false.
 */
package pt.belmeria.stbremote.epg;

import android.os.Bundle;
import android.util.Log;

import java.io.StringReader;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.sapo.Program;
import pt.belmeria.stbremote.sapo.SapoProgramParser;
import pt.belmeria.stbremote.util.HTTPClient;

//searches programs matching a query using URL parameters startDate and endDate
//retrieves this week information
public class SearchPrograms extends ThreadedTask {
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	String epgbaseurl = "http://services.sapo.pt/EPG/Search?";
	/**
	 * Assigned by the running task and cancelled in stop(), so it is null until the request
	 * starts.
	 */
	HTTPClient httpclient;
	HashMap<String,String> channelscache = new HashMap<String, String>();

	public SearchPrograms(final String query, final boolean searchdescription){
		Runnable runnable = new Runnable() {
			
			public void run() {
				try {
		                String url = epgbaseurl + "q=" + URLEncoder.encode(query,"UTF-8");
		                url = url + "&start=0&rows=1000";
		                Calendar calendar = Calendar.getInstance();
                		int year = calendar.get(Calendar.YEAR);
                		// Calendar.MONTH is zero-based, so 1 is added; for example, index 0 is
                		// sent as month 1. Month and day are not zero-padded.
                		int month = calendar.get(Calendar.MONTH)+1;
                		int day = calendar.get(Calendar.DAY_OF_MONTH);
                		url = url + "&startDate=" + year + "-" + month + "-" + day; 
                		// Adding 168 hours moves the calendar forward seven days, and Calendar
                		// carries the overflow into the next month or year, so endDate is today's
                		// date plus one week.
                		calendar.add(Calendar.HOUR_OF_DAY, 168);
                		year = calendar.get(Calendar.YEAR);
                		month = calendar.get(Calendar.MONTH)+1;
                		day = calendar.get(Calendar.DAY_OF_MONTH);
                		url = url + "&endDate=" + year + "-" + month + "-" + day; 
		                //start http request
		        		httpclient = new HTTPClient();
		                // Unlike the current-program search there is no retry: any failure goes
		                // straight to the catch blocks.
		                String response = httpclient.sendHTTPRequest(url,null,true,25);
		                
		                SAXParserFactory spf= SAXParserFactory.newInstance();
		                SAXParser sParser = spf.newSAXParser();
		                
		                XMLReader xReader = sParser.getXMLReader();
		                // external entities are never resolved
		                xReader.setEntityResolver(new EntityResolver() {
		                	public InputSource resolveEntity(String publicId, String systemId) {
		                		return new InputSource(new StringReader(""));
		                	}
		                });
		                StringReader sr = new StringReader(response);
		                InputSource input = new InputSource(sr);
		                SapoProgramParser parser = new SapoProgramParser(context);
		    
		                xReader.setContentHandler(parser);
		                
		                xReader.parse(input);
		                ArrayList<Program> programs_simple = parser.output_simple;
		                
		                for(Channel c: ChannelsManager.RetrieveChannels(context, ChannelsManager.SearchType.all, ChannelsManager.SortMethod.unsorted)){
		                	channelscache.put(c.acronym, "1");
		                }
		                
		                // searches over programs names
		                //if search description, it separates the programs for which query is not included in title
		                if(!searchdescription){
		                	// With searchdescription false the non-matching programs are
		                	// discarded, because a null list is passed, and the title matches keep
		                	// the parser's order.
		                	programs_simple = filterprograms(programs_simple,null,query,searchdescription);
		                }else{
		                	ArrayList<Program> onlydescription = new ArrayList<Program>();
		                	ArrayList<Program> onlytitle = filterprograms(programs_simple,onlydescription,query,searchdescription);
		                	// Both groups are sorted on their own and then joined, so every title
		                	// match precedes every description-only match.
		                	Collections.sort(onlytitle);
		                	Collections.sort(onlydescription);
		                	//title has precedence
		                	onlytitle.addAll(onlydescription);
		                	programs_simple = onlytitle;
		                }
		                
		                if(!stop){
		                	Bundle bundle = new Bundle();
		                	// The key is the string form of the simple enum value, which receivers
		                	// must use to read the list.
		                	bundle.putSerializable(STBRemoteControl.SearchProgramsAndFacetsReturnValues.simple.toString(), programs_simple);
		                	SendIntent(bundle,true);
		                }
		                
				}catch(HandledException he){
					if(!stop){
						SendIntentError(he.getMessage());
					}
				}catch(Exception e){
					if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
					if(!stop){						
						SendIntentError(e.getMessage());
					}
				}
			}

		};
		settask(runnable);
	}
	
	// try to match query in program title
	private ArrayList<Program> filterprograms(ArrayList<Program> programs, ArrayList<Program> donthavequery, String query, boolean searchdescription){
		ArrayList<Program> filtered = new ArrayList<Program>();
		boolean hasquery;
		String [] queryparams = sanitize(query).split(" ");
		for(Program program: programs){
			hasquery = false;
				for(String s: queryparams){
					if(s.equals("")) continue;
					String title = sanitize(program.title);
					if(title.contains(s)){
						hasquery = true;
						break;
					}
				}
			if(hasquery){
				filtered.add(program);
			}else{
				// do not have them if not needed (save cpu power)
				if(searchdescription && donthavequery != null){
					donthavequery.add(program);
				}
			}
		}
		return filtered;
	}
	
	/**
	 * Lowercases the text, then uses NFD decomposition to split accented letters into a base
	 * letter plus combining marks, which the regex removes. For example, "Canção" becomes
	 * "cancao". If the lookup throws, a fixed set of lowercase replacements covering ç, a few
	 * a-accents and a few o-accents is used instead.
	 */
	String sanitize(String query){
		String s = query.toLowerCase();
		try{
			Class classnorm = Class.forName("java.text.Normalizer");
			if(classnorm != null){
				return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
			}
		}catch(Exception e){
			if(STBRemoteCurrentConfiguration.DEBUG_CONTROLLER){
				e.printStackTrace();
			}
		}
		if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"trying sanitation backup method");
		return s.replace("ç", "c")
				.replace("à", "a")
				.replace("á", "a")
				.replace("ã", "a")
				.replace("â", "a")
				.replace("ô", "o")
				.replace("ò", "o")
				.replace("ó", "o");
	}
	
	@Override
	public void stop() {
		super.stop();
		if(httpclient != null){
			// Cancelling the client makes a blocked sendHTTPRequest fail, and the catch blocks
			// then send no error because stop is set.
			httpclient.cancel();
		}
	}
}
