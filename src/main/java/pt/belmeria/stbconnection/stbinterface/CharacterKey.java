/*
 * Pairs a character with the remote key and press count that type it.
 */
package pt.belmeria.stbconnection.stbinterface;

public class CharacterKey {
	public char character;
	public int remotekey;
	public int repetitions;
}
