package org.restlet.util;

import java.util.ArrayList;
import java.util.List;

// Small replacement for the Restlet library, which no registry serves: named parameters in their order.
public class Series
{
	private final List<String[]> entries = new ArrayList<String[]>();

	public boolean add(String name, String value)
	{
		return entries.add(new String[] { name, value });
	}

	public String getFirstValue(String name)
	{
		for (String[] entry : entries)
		{
			if (entry[0].equals(name))
				return entry[1];
		}
		return null;
	}
}
