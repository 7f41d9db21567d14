/*
 * A raw Hashtable of settings with typed getters that accept a typed value or its text form.
 * Numbers and Booleans are converted directly, other values are parsed from their trimmed
 * toString, and missing or unparsable values give the caller's default. cloneProperties copies
 * entries while holding the source's lock.
 */
package com.lanteza.wms.application;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class WMSProperties extends Hashtable
{
	private static final long serialVersionUID = 1L;

	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		if (src == null || dst == null)
			return;
		// Hashtable methods lock on the table itself, so holding src keeps other writers out
		// during the iteration. Existing dst entries with the same keys are overwritten, and the
		// others are kept.
		synchronized(src)
		{
			Iterator iter = src.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				dst.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public Object setProperty(String name, Object value)
	{
		return put(name, value);
	}

	public Object getProperty(String name)
	{
		return get(name);
	}

	public String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value != null)
			return Boolean.parseBoolean(value.toString().trim());
		return defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number)value).intValue();
		try
		{
			if (value != null)
				return Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
		}
		return defaultValue;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number)value).longValue();
		try
		{
			if (value != null)
				return Long.parseLong(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
		}
		return defaultValue;
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		try
		{
			if (value != null)
				return Double.parseDouble(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
		}
		return defaultValue;
	}
}
