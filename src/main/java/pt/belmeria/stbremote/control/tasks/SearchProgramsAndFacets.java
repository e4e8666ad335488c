/*
 * Runs a program search against the EPG search service on a worker task. The constructor builds a
 * runnable that forms the query URL for a seven-day window starting today, fetches the XML
 * response and parses it with SAX. It then narrows the results with filterprograms, checked
 * against the acronyms of all locally known channels held in channelscache. Depending on
 * searchdescription, the flat program list is either reduced to title matches or reordered with
 * title matches first, and only that flat list goes into the result bundle. stop() interrupts the
 * task and cancels any HTTP request in flight.
 */
package pt.belmeria.stbremote.control.tasks;

import android.os.Bundle;
import android.util.Log;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.datamodel.Facet;
import pt.belmeria.stbremote.sapo.Program;
import pt.belmeria.stbremote.sapo.SapoProgrammeAndFacetQueryParser;
import pt.belmeria.stbremote.util.HTTPClient;

public class SearchProgramsAndFacets extends ThreadedTask {

	/**
	 * Read once when the task object is built; when true, the size of each facet's program list is
	 * logged after filtering.
	 */
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	
	String epgbaseurl = "http://services.sapo.pt/EPG/Search?";
	/**
	 * Held as a field and set inside the runnable so that stop() can cancel the request from
	 * another thread; it stays null until the runnable reaches the request.
	 */
	HTTPClient httpclient;
	
	/**
	 * Used as a set of channel acronyms, and its values are never read; it is filled before any
	 * filtering, and filterprograms drops every program whose callleter is not a key here.
	 */
	HashMap<String, String> channelscache = new HashMap<String, String>();
	
	/**
	 * On success, sends the matching programs (ArrayList<Program>) under SearchProgramsAndFacetsReturnValues.simple.
	 */
	
	public SearchProgramsAndFacets(final String query, final boolean searchdescription){
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {

				try {
					
					// The query is URL-encoded as UTF-8 and followed by fixed faceting and paging
					// parameters, including start=0 and rows=1000.
					String url = epgbaseurl + "q=" + URLEncoder.encode(query, "UTF-8");
					url += "&facet=true&facet.field=Channel&facet.mincount=1&start=0&rows=1000";
					
					// set date to today to a week from now
					Calendar calendar = Calendar.getInstance();
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH) + 1; //month is zero based
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					
					// Date parts are not zero-padded, so a month value of 3 is written as 3, not
					// 03.
					url += "&startDate="+year+"-"+month+"-"+day;
					// Adding 168 hours lets Calendar roll over month and year ends; day 28 of a
					// 30-day month becomes day 5 of the next month.
					calendar.add(Calendar.HOUR_OF_DAY, 24*7);
					
					year = calendar.get(Calendar.YEAR);
					month = calendar.get(Calendar.MONTH) + 1; //month is zero based
					day = calendar.get(Calendar.DAY_OF_MONTH);
					
					url += "&endDate="+year+"-"+month+"-"+day;
					
					// make the query
					httpclient = new HTTPClient();

					String response = httpclient.sendHTTPRequest(url, null, true, 25);
					
					SAXParser sParser = SAXParserFactory.newInstance().newSAXParser();
					XMLReader xReader = sParser.getXMLReader();
					// do not resolve external entities from the remote response
					try {
						xReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
						// parser does not support these features; keep its defaults
					}
					
					StringReader sr = new StringReader(response);
					InputSource input = new InputSource(sr);
					
					SapoProgrammeAndFacetQueryParser parser = new SapoProgrammeAndFacetQueryParser();
					xReader.setContentHandler(parser);
					xReader.parse(input);
					
					HashMap<Facet, ArrayList<Program>> facets = parser.output;
					ArrayList<Program> programs_simple = parser.output_simple;
					
					// A null facet map is replaced by an empty one so the loops below, including
					// the debug log, need no null check.
					if (facets == null) facets = new HashMap<Facet, ArrayList<Program>>();

					// cache the acronyms of all known channels
					ArrayList<Channel> channels = ChannelsManager.RetrieveChannels(context, ChannelsManager.SearchType.all, ChannelsManager.SortMethod.unsorted);
					for (Channel c : channels){
						channelscache.put(c.acronym, "1");
					}
					
					// Title-only search: each facet list and the flat list are cut down to title
					// matches on known channels, keeping the order the parser produced.
					if (searchdescription==false){
						// keep only the programs of each facet that have the search query in their title and belong to a known channel
						for (Facet f:facets.keySet()){
							ArrayList<Program> programs = facets.get(f);
							// Null or empty lists are left in the map unchanged.
							if (programs!=null && programs.size()>0){
								programs = filterprograms(programs, null, query);
								facets.put(f, programs);
							}
						}
						
						// programs also need to be filtered
						programs_simple = filterprograms(programs_simple, null, query);
						
					}
					else{
						// place programs that have query in their title in the top of the list
						ArrayList<Program> onlydescription = new ArrayList<Program>();
						// With a list passed in, filterprograms also collects known-channel
						// programs whose title lacks every query word, while programs on unknown
						// channels land in neither list. Both groups are sorted with Program's
						// natural order before joining, title matches first.
						ArrayList<Program> onlytitle = filterprograms(programs_simple, onlydescription, query);
						Collections.sort(onlytitle);
						Collections.sort(onlydescription);
						onlytitle.addAll(onlydescription);
						programs_simple = onlytitle;
					}
					
					if (DEBUG==true){
						for (Facet f:facets.keySet()){
							ArrayList<Program> programs = facets.get(f);
							int size = 0;
							if (programs!=null) size = programs.size();
							Log.e(STBRemoteCurrentConfiguration.TAG,"acr="+f.acronym+" n="+f.channelname + " size="+size);
						}
					}
					
					// Results are sent only while the stop flag is false, so a stopped search
					// reports nothing; the error paths below follow the same rule.
					if (stop==false){
						Bundle bundle = new Bundle();
						bundle.putSerializable(STBRemoteControl.SearchProgramsAndFacetsReturnValues.simple.toString(), programs_simple);
						SendIntent(bundle, true);
					}
					
				} catch (HandledException e){
					if (stop==false) SendIntentError(e.getMessage());
				} catch (Exception e) {
					if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
					if (stop==false) SendIntentError(e.getMessage());
				}
			}

		};
		settask(runnable);
	}
	
	/**
	 * Returns the programs on known channels whose folded title contains at least one query word,
	 * and adds the other known-channel programs to donthavequery when it is not null. Query and
	 * title are lowercased, with ç folded to c and à, á, ã and â folded to a; for the query
	 * "Açores", the word "acores" matches the title "Telejornal Açores". The input list is not
	 * modified.
	 */
	private ArrayList<Program> filterprograms(ArrayList<Program> programs, ArrayList<Program> donthavequery, String query) {

		ArrayList<Program> filtered = new ArrayList<Program>();
		
		query = query.toLowerCase().replace("\u00e7", "c");
		query = query.replace("\u00e0", "a");
		query = query.replace("\u00e1", "a");
		query = query.replace("\u00e3", "a");
		query = query.replace("\u00e2", "a");
		// Splitting on single spaces yields empty words for repeated spaces; the loop skips these,
		// so a query made only of spaces matches no program.
		final String[] queryparams = query.split(" ");
		
		for (Program p: programs){
			boolean hasquery = false;
			for (String param : queryparams){
				if (param.equals("")) continue;
				
				String title = p.title.toLowerCase().replace("\u00e7", "c").replace("\u00e0", "a").replace("\u00e1", "a").replace("\u00e3", "a").replace("\u00e2", "a");
				if (title.contains(param.toLowerCase())){
					hasquery=true;
					break;
				}	
			}
			if (channelscache.containsKey(p.callleter)){
				if (hasquery==true){
					filtered.add(p);
				} else {
					if (donthavequery!=null) donthavequery.add(p);
				}
			}
		}
		return filtered;
	}
	
	/**
	 * Cancelling the client aborts a request in progress from another thread; before the runnable
	 * creates the client, only the interrupt applies.
	 */
	public void stop(){
		interrupt();
		if (httpclient!=null) httpclient.cancel();
	}


}
