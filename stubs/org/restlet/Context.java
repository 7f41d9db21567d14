package org.restlet;

import org.restlet.util.Series;

// Small replacement for the Restlet library, which no registry serves: the context of a restlet and its parameters.
public class Context
{
	private final Series parameters = new Series();

	public Series getParameters()
	{
		return parameters;
	}
}
