package pt.belmeria.stbremote.datamodel;

/**
 * One channel facet of an EPG search: the channel's acronym and name and the number of hits the
 * search reported for it. Compared by identity, which is all its use as a map key needs.
 */
public class Facet {
	public String acronym;
	public String channelname;
	public int count;
}
