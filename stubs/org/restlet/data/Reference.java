package org.restlet.data;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

// Small replacement for the Restlet library, which no registry serves: a URI with its path and query.
public class Reference
{
	private final String uri;

	public Reference(String uri)
	{
		this.uri = uri;
	}

	public String getPath()
	{
		String path = uri;
		int queryStart = path.indexOf('?');
		if (queryStart >= 0)
			path = path.substring(0, queryStart);
		int schemeEnd = path.indexOf("://");
		if (schemeEnd >= 0)
		{
			int pathStart = path.indexOf('/', schemeEnd + 3);
			path = pathStart < 0 ? "" : path.substring(pathStart);
		}
		return path;
	}

	public String getQuery()
	{
		// A '#' fragment stays in the query or path here, while Restlet's Reference splits it off.
		int queryStart = uri.indexOf('?');
		return queryStart < 0 ? null : uri.substring(queryStart + 1);
	}

	public String getQuery(boolean decode)
	{
		String query = getQuery();
		return (query == null || !decode) ? query : URLDecoder.decode(query, StandardCharsets.UTF_8);
	}

	@Override
	public String toString()
	{
		return uri;
	}
}
