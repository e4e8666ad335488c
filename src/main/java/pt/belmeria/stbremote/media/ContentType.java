/*
 * Lists the media kinds the app deals with and converts between them, MIME strings and file
 * extensions. toString gives the MIME type, and fromMIME relies on it for the reverse lookup.
 */
package pt.belmeria.stbremote.media;

public enum ContentType
{
	jpeg,bmp,gif,png,mediaroom,
	mp3,wma,wav,
	mp4,ts,avi,mpeg,mpg,_3gp,h264,
	txt,js,xml;
	
	/**
	 * Every constant has its own case, so the default that returns the constant name would apply
	 * only to a constant without one.
	 */
	public String toString()
	{
		switch (this)
		{
			case avi:
			{
				return "video/avi";
			}
			case bmp:
			{
				return "image/bmp";
			}
			case gif:
			{
				return "image/gif";
			}
			case jpeg:
			{
				return "image/jpeg";
			}
			case png:	
			{
				return "image/png";
			}
			case mediaroom:
			{
				return "application/vnd.microsoft-tvui+xml";
			}
			case mpeg:
			{
				return "video/mpeg";
			}
			case mp3:
			{
				return "audio/mp3";
			}
			case wma:
			{
				return "audio/wma";
			}
			case wav:
			{
				return "audio/wav";
			}
			case mpg:
			{
				return "video/mpg";
			}
			case _3gp:
			{
				return "video/3gpp";
			}
			case h264:
			{
				return "video/h264";
			}
			case mp4:
			{
				return "video/mp4";
			}
			case ts:
			{
				return "video/mp2t";
			}
			case txt:
			{
				return "text/plain";
			}
			case xml:
			{
				return "text/xml";
			}
			case js:
			{
				return "text/javascript";
			}
			default:
			{
				return super.toString();
			}
		}
	}

	/**
	 * Only seven kinds have an extension, with mediaroom and xml both giving .xml; any other kind,
	 * or null, yields null.
	 */
	public static String getExtension(ContentType ct)
	{
		return 
		(ct == mp4 ? ".mp4" :
		(ct == mediaroom ? ".xml" : 
		(ct == jpeg ? ".jpg" : 
		(ct == png ? ".png" : 
		(ct == gif ? ".gif" : 
		(ct == bmp ? ".bmp" : 
		(ct == xml ? ".xml" : null)	)	)	)	)	)	);
	}
	public static boolean isImage(ContentType ctype)
	{
		if (ctype != null)
		{
			return ctype == bmp || ctype == gif || ctype == jpeg || ctype == png;
		}
		return false;
	}
	/**
	 * Matches lowercase image extensions only, so "JPG" or "mp4" return null.
	 */
	public static ContentType fromExtension(String extension) 
	{
		if (extension.equals("jpeg") || extension.equals("jpg"))
		{
			return jpeg;
		}
		if (extension.equals("png"))
		{
			return png;
		}
		if (extension.equals("gif"))
		{
			return gif;
		}
		if (extension.equals("bmp"))
		{
			return bmp;
		}
		return null;
	}
	
	/**
	 * Exact, case-sensitive match against toString: "image/png" gives png, while "image/jpg" gives
	 * null.
	 */
	public static ContentType fromMIME(String mime)
	{
		ContentType[] cts = values();
		for (ContentType t : cts)
		{
			if (t.toString().equals(mime))
			{
				return t;
			}
		}
		return null;
	}
	
}
