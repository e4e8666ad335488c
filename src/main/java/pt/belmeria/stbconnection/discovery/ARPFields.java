/*
 * Holds one ARP table entry as string fields, read and written through plain getters and setters,
 * with a flag that records whether an IP address has been set.
 */
package pt.belmeria.stbconnection.discovery;

public class ARPFields {

	private String IPaddress;
	private String HWtype;
	private String Flags;
	private String HWaddress;
	private String Mask;
	private String Device;
	/**
	 * Starts true and is cleared only by setIPaddress; the other setters leave it alone, so an
	 * entry given only a hardware address still reports empty.
	 */
	private boolean empty;
	
	public ARPFields()
	{
		empty = true;
	}

	public boolean isEmpty()
	{
		return empty;
	}
	
	public String getIPaddress()
	{
		return IPaddress;
	}
	
	public String getHWtype()
	{
		return HWtype;
	}
	
	public String getFlags()
	{
		return Flags;
	}
	
	public String getHWaddress()
	{
		return HWaddress;
	}
	
	public String getMask()
	{
		return Mask;
	}
	
	public String getDevice()
	{
		return Device;
	}
	
	public void setIPaddress(String IPaddress)
	{
		empty = false;
		this.IPaddress=IPaddress;
	}
	
	public void setHWtype(String HWtype)
	{
		this.HWtype = HWtype;
	}

	public void setFlags(String Flags)
	{
		this.Flags = Flags;
	}

	public void setHWaddress(String HWaddress)
	{
		this.HWaddress=HWaddress;
	}
	
	public void setMask(String Mask)
	{
		this.Mask= Mask;
	}

	public void setDevice(String Device)
	{
		this.Device = Device;
	} 
}
