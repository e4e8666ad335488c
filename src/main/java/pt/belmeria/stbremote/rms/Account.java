package pt.belmeria.stbremote.rms;

/**
 * One operator account of a user, as listed by the RMS login reply. Only its id is kept.
 */
public class Account {
	public String id;
}
