package org.restlet.security;

// Small replacement for the Restlet library, which no registry serves: an authenticated user.
public class User
{
	private final String name;

	public User(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
