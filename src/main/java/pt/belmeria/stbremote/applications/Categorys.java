package pt.belmeria.stbremote.applications;

/**
 * One category of interactive applications, as listed by the server and stored in the appCategory
 * table. Both values are kept as the text the server sent.
 */
public class Categorys
{
	private String id;
	private String name;

	public Categorys(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public String getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
