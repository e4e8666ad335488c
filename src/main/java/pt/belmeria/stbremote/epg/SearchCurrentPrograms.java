/*
 * Searches the public EPG for programs that started recently and match a text query, and reports
 * the channels airing them. The constructor builds a Runnable and hands it to settask; the
 * Runnable fetches the search XML (up to two attempts), parses it with SapoCurrentProgramParser,
 * splits the programs by whether the query appears in the title, maps each one to a local Channel,
 * and sends the sorted list in a Bundle. stop() cancels the shared httpclient so a pending request
 * can end early, and every result or error is sent only while stop is false.
 */
package pt.belmeria.stbremote.epg;

import android.os.Bundle;
import android.util.Log;

import java.io.StringReader;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.sapo.Program;
import pt.belmeria.stbremote.sapo.SapoCurrentProgramParser;
import pt.belmeria.stbremote.util.HTTPClient;

public class SearchCurrentPrograms extends ThreadedTask {
	/**
	 * Created inside the task's Runnable and read by stop(), so it stays null until the request
	 * begins.
	 */
	HTTPClient httpclient;
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	String epgbaseurl = "http://services.sapo.pt/EPG/Search?";

	public SearchCurrentPrograms(final String query, final boolean searchdescription){
		Runnable runnable = new Runnable() {
			
			public void run() {
				try {
						String url = epgbaseurl + "q=" + URLEncoder.encode(query,"UTF-8");
						url = url + "&start=0&rows=1000&fq=StartTime:";
						// Adds a filter on StartTime covering the range from three hours before
						// the current hour, rounded down, up to now, so only programs that started
						// recently are returned.
						String current = URLEncoder.encode("[NOW/HOUR-3HOUR TO NOW]","UTF-8"); 
						url = url + current;
		                //start http request
						httpclient = new HTTPClient();
		                String response = null;
		                int maxretries = 2;
		                // Makes two attempts in all: a failed first attempt is retried, and a
		                // failed second one throws an Exception("max retries"). The outer catch
		                // turns that into an error intent, unless the task was stopped, in which
		                // case it returns silently.
		                for(int retriesindex=0; retriesindex< maxretries; retriesindex++){
		                	try{
		                		response = httpclient.sendHTTPRequest(url,null,true,25);
		                	}catch(HandledException he){
		                		if(stop){
		                			return;
		                		}else{
		                			if (retriesindex == maxretries - 1){
		                				throw new Exception("max retries");
		                			}
		                			continue;
		                		}
		                	}
		                	break;
		                }
		                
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
		                SapoCurrentProgramParser parser = new SapoCurrentProgramParser();
	
		                xReader.setContentHandler(parser);
		                xReader.parse(input);
		                ArrayList<Program> programs_simple = parser.output;
		                if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"programs_simple " + programs_simple.size() + " items");
		                
		                //searches over programs names
		                //if search description, it separates the programs for which query is not included in title (instead of searching for the complete query)
		                ArrayList<Program> onlydescription = new ArrayList<Program>();
		                // onlydescription is filled only when searchdescription is true; otherwise
		                // it stays empty and only title matches reach the result.
		                ArrayList<Program> onlytitle = filterprograms(programs_simple,onlydescription,query,searchdescription);
		                
		                //converts arraylist of programs to list of channels
		                ArrayList<Channel> result_channels = new ArrayList<Channel>();
		                for(Program program: onlytitle){
		    	        	// Programs whose callleter matches no known channel are dropped.
		    	        	Channel c = ChannelsManager.RetrieveChannel(context, program.callleter);
		    	        	if(c!=null){
		    	        		result_channels.add(c);
		    	        	}
		                }
		                Collections.sort(result_channels);
		                
		                ArrayList<Channel> result_channels_desc = new ArrayList<Channel>();
		                for(Program program: onlydescription){
		    	        	Channel c = ChannelsManager.RetrieveChannel(context, program.callleter);
		    	        	if(c!=null){
		    	        		result_channels_desc.add(c);
		    	        	}
		                }
		                Collections.sort(result_channels_desc);
		                
		                // Each group is sorted on its own before they are joined, so channels with
		                // title matches always come before channels found only through the
		                // description search.
		                result_channels.addAll(result_channels_desc);

		                if(!stop){
		                	Bundle bundle = new Bundle();
		                	// The result is stored under the task's action name as its key.
		                	bundle.putSerializable(action, result_channels);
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
	
	/**
	 * A program matches if any word of the query occurs in its title, after both have been
	 * sanitized. For example, the query "Futebol  Benfica" splits into "futebol", "", "benfica";
	 * the empty token is skipped, and the title "Benfica TV" matches through "benfica". A query
	 * made only of spaces yields no tokens, so no program matches.
	 */
	private ArrayList<Program> filterprograms(ArrayList<Program> programs, ArrayList<Program> donthavequery, String query, boolean searchdescription){
		ArrayList<Program> filtered = new ArrayList<Program>();
		boolean hasquery;
		String [] queryparams = sanitize(query).split(" ");
		for(Program program: programs){
			hasquery = false;
			for(String s: queryparams){
				// Consecutive spaces in the query produce empty tokens, and an empty token would
				// be contained in every title.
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
	 * Lowercases the text and strips accents so that matching ignores case and diacritics, for
	 * example "Ação" becomes "acao". NFD decomposition splits each accented letter into its base
	 * letter plus combining marks, and the regex then removes the marks. If the Normalizer lookup
	 * throws, a manual replacement of a few lowercase Portuguese accented letters is used instead.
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
		// Cancelling the client makes a blocked sendHTTPRequest fail, and the retry loop then sees
		// stop and returns.
		this.interrupt();
		if(httpclient != null){
			httpclient.cancel();
		}
	}
}
