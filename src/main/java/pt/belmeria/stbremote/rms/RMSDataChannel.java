package pt.belmeria.stbremote.rms;

/**
 * One channel of the RMS channel list (IPTV offers), as read by ChannelListParser. order is the
 * position of the channel in the operator's line-up and is 0 when the reply gives none.
 */
public class RMSDataChannel {
	public String id;
	public String acronym;
	public String name;
	public String description;
	public String category;
	public String iconurl;
	public int order;
}
