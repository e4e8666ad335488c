package pt.belmeria.stbremote.applications;

/**
 * One interactive application of a category. The fields hold the text of the server's record, or
 * of an appInfo row, unchanged; linkimage is the icon URL and is not part of the constructor.
 */
public class ApplicationCategory
{
	public String Id;
	public String Name;
	public String Description;
	public String CategoryId;
	public String PublisherId;
	public String PublishedOn;
	public String CanonicalName;
	public String Url;
	public String IsActive;
	public String IsPresentationFramework;
	public String IsHighlight;
	public String linkimage;

	public ApplicationCategory(String Id, String Name, String Description, String CategoryId,
			String PublisherId, String PublishedOn, String CanonicalName, String Url,
			String IsActive, String IsPresentationFramework, String IsHighlight)
	{
		this.Id = Id;
		this.Name = Name;
		this.Description = Description;
		this.CategoryId = CategoryId;
		this.PublisherId = PublisherId;
		this.PublishedOn = PublishedOn;
		this.CanonicalName = CanonicalName;
		this.Url = Url;
		this.IsActive = IsActive;
		this.IsPresentationFramework = IsPresentationFramework;
		this.IsHighlight = IsHighlight;
	}

	public String getID()
	{
		return Id;
	}

	public String getName()
	{
		return Name;
	}

	public String getUrl()
	{
		return Url;
	}

	public String getCanonicalName()
	{
		return CanonicalName;
	}
}
