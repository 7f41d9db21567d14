package com.lanteza.wms.mediacache.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sources of a media cache by name, in the order they were added; a media name goes to the first source that can handle it.
 */
public class MediaCacheSources
{
	private Map<String, IMediaCacheSource> sources = new LinkedHashMap<String, IMediaCacheSource>();

	public void addSource(String matchName, IMediaCacheSource source)
	{
		sources.put(matchName, source);
	}

	public IMediaCacheSource getSource(String mediaName)
	{
		for(IMediaCacheSource source : sources.values())
		{
			if (source.canHandle(mediaName))
				return source;
		}
		return null;
	}

	public IMediaCacheSource getSourceByName(String name)
	{
		return sources.get(name);
	}

	public List<String> getSourceNames()
	{
		return new ArrayList<String>(sources.keySet());
	}
}
