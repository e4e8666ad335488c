/*
 * Gathers box details from an XML reply as a SAX handler. Opening a dev, dvr or sharing element
 * raises a flag, character data goes into the matching buffer while that flag is set, and closing
 * an info element writes the gathered values into the DataBoxInfo held in output. Element names
 * are matched case-insensitively on the local name. The buffers are never cleared, so one instance
 * should parse one document.
 */
package pt.belmeria.stbconnection.discovery;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class STBInfoParser extends DefaultHandler
{
	boolean DEBUG=false;
	/**
	 * Filled only when an info element closes, from whatever the buffers hold at that moment.
	 */
	DataBoxInfo output;
    
    boolean dev ;
    boolean dvr ;
    boolean info ;
    boolean sharing;
    /**
     * Text is appended rather than assigned because SAX may split one element's text over several
     * characters calls.
     */
    StringBuffer guuid; 
    StringBuffer type;
    StringBuffer shareingvalue; 

    public STBInfoParser() 
    {
	super();
	
	dev = false;
	dvr = false;
	info = false;
	sharing = false;
    guuid = new StringBuffer();
    type = new StringBuffer();
    shareingvalue = new StringBuffer();
    output = new DataBoxInfo();
    }

    //Event Handlers
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
    {
    	if(DEBUG)
    	{
            System.out.println("Start Element :" + localName);
    	}
    	
        if (localName.equalsIgnoreCase("info"))
        {
        	info = true;
        }
        else if(localName.equalsIgnoreCase("dev"))
        {
        	dev = true;
        }
        else if(localName.equalsIgnoreCase("dvr"))
        {
        	dvr = true;
        }
        else if(localName.equalsIgnoreCase("sharing"))
        {
        	sharing = true;
        }
        
    }

    public void endElement(String uri, String localName, String qName) throws SAXException 
    {
		if (localName.equalsIgnoreCase("info"))
		{
			info = false;
			// A guid of ten characters or fewer, including an empty one, is not stored.
			if(guuid!=null && guuid.length()>10)
			{
				output.setboxGuid(guuid.toString());
			}
			String boxtype = type.toString(); 
			// Matched case-sensitively: "d" gives display and "D" gives dvr, while any other text,
			// including padded with whitespace, leaves the type unset.
			if(boxtype.equals("d"))
			{
				output.setBoxType(DataBoxInfo.BoxType.display);
				output.setboxType("display");
			}
			else if(boxtype.equals("D"))
			{
				output.setBoxType(DataBoxInfo.BoxType.dvr);
				output.setboxType("dvr");
			}
			
			String tempshare = shareingvalue.toString();
			// Empty text leaves sharing untouched; the prefix checks catch values such as "blocked
			// by user", which gives false.
			if(!tempshare.equals(""))
			{
				if(shareingvalue.toString().equalsIgnoreCase("allowed"))
				{
					output.setSharingAllowed(true);
				}
				else if(shareingvalue.toString().equalsIgnoreCase("undefined"))
				{
					output.setSharingAllowed(true);
				}
				else if(shareingvalue.toString().equalsIgnoreCase("blocked"))
				{
					output.setSharingAllowed(false);
				}
				else if(shareingvalue.toString().toLowerCase().startsWith("allowed"))
				{
					output.setSharingAllowed(true);
				}
				else if(shareingvalue.toString().toLowerCase().startsWith("blocked"))
				{
					output.setSharingAllowed(false);
				}
			}
		}
        else if(localName.equalsIgnoreCase("dev"))
        {
        	dev = false;
        }
        else if(localName.equalsIgnoreCase("dvr"))
        {
        	dvr = false;
        }
        else if(localName.equalsIgnoreCase("sharing"))
        {
        	sharing = false;
        }
    }

    public void characters(char ch[], int start, int length) throws SAXException 
    {
         // If flags overlap, dev text wins over dvr, and dvr over sharing.
         if(dev)
         {
        	 guuid.append(new String(ch, start, length));
         }
         else if(dvr)
         {
        	 type.append(new String(ch, start, length));
         }
         else if(sharing)
         {
        	 shareingvalue.append(new String(ch, start, length));
         }
    }
}
