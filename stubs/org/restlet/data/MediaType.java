package org.restlet.data;

import java.util.Locale;

// Small replacement for the Restlet library, which no registry serves: a media type such as application/json.
public final class MediaType
{
	public static final MediaType ALL = new MediaType("*/*");
	public static final MediaType APPLICATION_JSON = new MediaType("application/json");
	public static final MediaType APPLICATION_XML = new MediaType("application/xml");
	public static final MediaType TEXT_XML = new MediaType("text/xml");
	public static final MediaType TEXT_HTML = new MediaType("text/html");
	public static final MediaType TEXT_PLAIN = new MediaType("text/plain");

	private static final MediaType[] KNOWN = { ALL, APPLICATION_JSON, APPLICATION_XML, TEXT_XML, TEXT_HTML, TEXT_PLAIN };

	private final String name;

	private MediaType(String name)
	{
		this.name = name;
	}

	// the type of a Content-Type or Accept entry, parameters dropped; the constants for the known types
	public static MediaType valueOf(String value)
	{
		if (value == null)
			return null;
		String name = value.split(";")[0].trim().toLowerCase(Locale.ROOT);
		for (MediaType known : KNOWN)
		{
			if (known.name.equals(name))
				return known;
		}
		return new MediaType(name);
	}

	public String getName()
	{
		return name;
	}

	// true when this type, which may hold wildcards, covers the other one
	public boolean includes(MediaType other)
	{
		String[] mine = name.split("/");
		String[] theirs = other.name.split("/");
		if (mine.length != 2 || theirs.length != 2)
			return name.equals(other.name);
		return (mine[0].equals("*") || mine[0].equals(theirs[0])) && (mine[1].equals("*") || mine[1].equals(theirs[1]));
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof MediaType && ((MediaType)other).name.equals(name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
