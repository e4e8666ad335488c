/*
 * Rates the device as powerful or slow from cpu0's maximum frequency, read from sysfs in kHz.
 * Values above 600000 kHz (600 MHz) count as powerful. Any failure to open, read or parse the file
 * falls back to slow.
 */
package pt.belmeria.stbremote.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class PerfomanceManager {
	
	static final int GIGA = 1000000;
	static final int SIXHUNDRED = 600000;
	
	public enum Perfomance {
		powerful,
		slow
	}
	

	
	public static Perfomance getPerfomance(  ) {
				
		try {
			// Example: "1200000" gives powerful, while exactly 600000 gives slow because the
			// comparison is strict.
			if (getCPUFrequencyMax()>SIXHUNDRED) return Perfomance.powerful;
			else return Perfomance.slow;
		}
		catch(HandledException he) {
			return Perfomance.slow;
		}
		catch(Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			return Perfomance.slow;
		}
		
	}

	
	/**
	 * The stream is closed in finally even when parsing fails; an empty file parses as "" and
	 * throws NumberFormatException.
	 */
	static int getCPUFrequencyMax() throws Exception {    
	    String file = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"; 
	    FileInputStream in = new FileInputStream(file);
	    try {
	        return Integer.parseInt(readFully(in));
	    } finally {
	        in.close();
	    }
	} 

	/**
	 * Joins all lines with no separator, so a single-line sysfs value loses its trailing newline
	 * and parses cleanly; the caller owns closing the stream.
	 */
	public static final String readFully( InputStream inputStream ) throws IOException, HandledException {
		try {
			StringBuilder sb = new StringBuilder();

		    Scanner sc = new Scanner(inputStream);
		    while (sc.hasNextLine()) {
		    	sb.append(sc.nextLine());
		    }

		    return sb.toString();
		} catch(Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
		
		

	}	
	
}
