package com.lanteza.wms.mediacache.model;

import java.util.regex.Pattern;

/**
 * A media cache source name that an application accepts. The name may hold * wildcards; a lone *
 * accepts every source.
 */
public class MediaCacheSourceFilter
{
	private String filter = null;
	private Pattern pattern = null;

	public MediaCacheSourceFilter(String filter)
	{
		this.filter = filter;
		StringBuilder regex = new StringBuilder();
		String[] parts = filter.split("\\*", -1);
		for (int i = 0; i < parts.length; i++)
			regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
		this.pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

	public boolean isMatch(String sourceName)
	{
		return sourceName != null && pattern.matcher(sourceName).matches();
	}

	@Override
	public String toString()
	{
		return "{MediaCacheSourceFilter: " + filter + "}";
	}
}
