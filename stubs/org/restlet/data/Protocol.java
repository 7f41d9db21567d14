package org.restlet.data;

// Small replacement for the Restlet library, which no registry serves: the protocols a server can speak.
public final class Protocol
{
	public static final Protocol HTTP = new Protocol("http");
	public static final Protocol HTTPS = new Protocol("https");

	private final String schemeName;

	private Protocol(String schemeName)
	{
		this.schemeName = schemeName;
	}

	public String getSchemeName()
	{
		return schemeName;
	}

	@Override
	public String toString()
	{
		return schemeName.toUpperCase();
	}
}
