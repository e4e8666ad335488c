/*
 * Builds two fixed lookup tables in the constructor: one from remote commands to integer key
 * codes, and one from typeable characters to a key plus a press count, as on a phone keypad.
 * Callers turn a command, a digit or a character into the value to send. Nothing changes either
 * table after construction.
 */
package pt.belmeria.stbconnection.stbinterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.util.HandledException;

public class RemoteKeyManager {
	
	/**
	 * RetrieveCommands lists every name here, but some commands never get a key code in the
	 * constructor.
	 */
	public enum RemoteCommand { back, menu, channel_up, channel_down, exit, volume_up, volume_down, mute, guide, last_channel, record, play, forward, rewind, power, info, search, number_1, number_2, number_3, number_4, number_5, number_6, number_7, number_8, number_9, number_0, ok, left, right, up, down, plus, minus, enter, vod, skipforward, skipbackward, stop, red, green, yellow, blue, pause, delete, options, rosebutton, recordings, playpause}
	
	/**
	 * Each character appears once, so the first match in insertion order is the only match.
	 */
	ArrayList<CharacterKey> characterkeys;
	/**
	 * Some commands share a code: plus and channel_up map to 33, minus and channel_down to 34, and
	 * rewind and skipbackward to 118.
	 */
	HashMap<RemoteCommand, Integer> remotecommands;
	
	public RemoteKeyManager() {
		characterkeys = new ArrayList<CharacterKey>();
		remotecommands = new HashMap<RemoteKeyManager.RemoteCommand, Integer>();
		
		remotecommands.put(RemoteCommand.number_0, 48);
		remotecommands.put(RemoteCommand.number_1, 49);
		remotecommands.put(RemoteCommand.number_2, 50);
		remotecommands.put(RemoteCommand.number_3, 51);
		remotecommands.put(RemoteCommand.number_4, 52);
		remotecommands.put(RemoteCommand.number_5, 53);
		remotecommands.put(RemoteCommand.number_6, 54);
		remotecommands.put(RemoteCommand.number_7, 55);
		remotecommands.put(RemoteCommand.number_8, 56);
		remotecommands.put(RemoteCommand.number_9, 57);
		
		remotecommands.put(RemoteCommand.back, 8);
		remotecommands.put(RemoteCommand.ok, 13);
		remotecommands.put(RemoteCommand.menu, 36);
		remotecommands.put(RemoteCommand.left, 37);
		remotecommands.put(RemoteCommand.right, 39);
		remotecommands.put(RemoteCommand.up, 38);
		remotecommands.put(RemoteCommand.down, 40);
		
		remotecommands.put(RemoteCommand.plus, 33);
		remotecommands.put(RemoteCommand.minus, 34);
		remotecommands.put(RemoteCommand.volume_up, 175);
		remotecommands.put(RemoteCommand.volume_down, 174);
		remotecommands.put(RemoteCommand.mute, 173);
		remotecommands.put(RemoteCommand.exit, 27);
		remotecommands.put(RemoteCommand.channel_up, 33);
		remotecommands.put(RemoteCommand.channel_down, 34);
		remotecommands.put(RemoteCommand.guide, 112);
		remotecommands.put(RemoteCommand.last_channel, 156);
		remotecommands.put(RemoteCommand.record, 225);
		remotecommands.put(RemoteCommand.play, 120);
		remotecommands.put(RemoteCommand.forward, 121);
		remotecommands.put(RemoteCommand.rewind, 118);
		remotecommands.put(RemoteCommand.power, 233);
		remotecommands.put(RemoteCommand.info, 159);
		remotecommands.put(RemoteCommand.search, 106);
		remotecommands.put(RemoteCommand.enter, 43);
		remotecommands.put(RemoteCommand.vod, 114);
		remotecommands.put(RemoteCommand.skipbackward, 118);
		remotecommands.put(RemoteCommand.stop, 123);
		remotecommands.put(RemoteCommand.red, 140);
		remotecommands.put(RemoteCommand.green, 141);
		remotecommands.put(RemoteCommand.blue, 143);
		remotecommands.put(RemoteCommand.yellow, 142);
		
		remotecommands.put(RemoteCommand.delete, 46);
		remotecommands.put(RemoteCommand.options, 111);
		remotecommands.put(RemoteCommand.rosebutton, 237);
		remotecommands.put(RemoteCommand.recordings, 115);
		remotecommands.put(RemoteCommand.playpause, 179);
		
		// fill in numbers/characters/special characters
		int initialchar = 97;
		int jmax;
		// Spreads 26 consecutive characters, starting with (char) 97 = 'a', over keys 2 to 9. Each
		// key gets three, except 7 and 9, which get four (6*3 + 2*4 = 26). For example, 'c' gets
		// key 2 with 3 presses, and 's' is the fourth character on key 7.
		for (int k=2; k<=9; k++) {
			if (k==7 || k==9) {
				jmax = 4;
			} else {
				jmax = 3;
			}
			for (int j=0; j<jmax; j++) {
				char c = (char) initialchar;
				CharacterKey ckey = new CharacterKey();
				ckey.character = c;
				ckey.remotekey = k;
				ckey.repetitions = j+1;
				characterkeys.add(ckey);
				// Not reset per key, so each key continues from the character after the previous
				// key's last one.
				initialchar++;
			}
		}
		// Space takes one press on key 0, using the plain key number as the letters do.
		CharacterKey ckey = new CharacterKey();
		ckey.character = ' ';
		ckey.remotekey = 0;
		ckey.repetitions = 1;
		characterkeys.add(ckey);
		
		// Digit characters store the 48-based key code, unlike letters. '0' and '1' need one
		// press; the rest come after their letters: four presses, five on 7 and 9.
		initialchar = 48; int initialremotekey = 48;
		// Example: i=7 gives character '7', remotekey 55 and 5 presses.
		for (int i=0; i<10; i++) {
			CharacterKey ckey1 = new CharacterKey();
			ckey1.character = (char) (initialchar++);
			ckey1.remotekey = (initialremotekey++);
			if (i==1 || i==0) {
				ckey1.repetitions = 1;
			} else if (i==7 || i==9) {
				ckey1.repetitions = 5;
			} else {
				ckey1.repetitions = 4;
			}
			characterkeys.add(ckey1);
		}
	}
	
	/**
	 * Maps 0 to 9 onto the number_N entries (48 to 57); any other value, negative ones included,
	 * falls through to -1.
	 */
	public int RetrieveNumber(int number) {
		int retrieved = -1;
		if (number == 0) {
			retrieved = remotecommands.get(RemoteCommand.number_0);
		} else if (number == 1) {
			retrieved = remotecommands.get(RemoteCommand.number_1);
		} else if (number == 2) {
			retrieved = remotecommands.get(RemoteCommand.number_2);
		} else if (number == 3) {
			retrieved = remotecommands.get(RemoteCommand.number_3);
		} else if (number == 4) {
			retrieved = remotecommands.get(RemoteCommand.number_4);
		} else if (number == 5) {
			retrieved = remotecommands.get(RemoteCommand.number_5);
		} else if (number == 6) {
			retrieved = remotecommands.get(RemoteCommand.number_6);
		} else if (number == 7) {
			retrieved = remotecommands.get(RemoteCommand.number_7);
		} else if (number == 8) {
			retrieved = remotecommands.get(RemoteCommand.number_8);
		} else if (number == 9) {
			retrieved = remotecommands.get(RemoteCommand.number_9);
		}
		return retrieved;
	}
	
	/**
	 * Case-sensitive linear scan; 'A' or '.' returns null because only a to z, space and 0 to 9
	 * are stored.
	 */
	public CharacterKey RetrieveCharacter(char c) {
		for (CharacterKey ck : characterkeys) {
			if (ck.character == c) {
				return ck;
			}
		}
		return null;
	}
	
	public int RetrieveCharacterRemoteKey(char c) {
		for (CharacterKey ck : characterkeys) {
			if (ck.character == c) {
				return ck.remotekey;
			}
		}
		return -1;
	}
	
	/**
	 * Uses the same scan as RetrieveCharacterRemoteKey; for 'b' the two calls give key 2 and 2
	 * presses, and -1 means no match.
	 */
	public int RetrieveCharacterRemoteKeyRepetitions(char c) {
		for (CharacterKey ck : characterkeys) {
			if (ck.character == c) {
				return ck.repetitions;
			}
		}
		return -1;
	}
	
	/**
	 * Unboxes the map value, so a command with no entry, such as skipforward, throws on the null
	 * and comes back as HandledException.
	 */
	public int RetrieveCommandKey(RemoteCommand rc) throws HandledException {
		try {
			return remotecommands.get(rc);
		} catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
	}
	
	/**
	 * Sorted alphabetically rather than in declaration order.
	 */
	public ArrayList<String> RetrieveCommands() {
		ArrayList<String> al = new ArrayList<String>();
		for (RemoteCommand rc : RemoteCommand.values()) {
			al.add(rc.toString());
		}
		Collections.sort(al);
		return al;
	}

}
