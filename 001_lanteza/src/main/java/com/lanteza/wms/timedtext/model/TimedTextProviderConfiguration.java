/*
 * Keeps VOD timed text provider definitions by name in insertion order, with every access
 * synchronized on the instance.
 */
package com.lanteza.wms.timedtext.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The VOD timed text providers that a virtual host defines, by name.
 */
public class TimedTextProviderConfiguration
{
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviders = new LinkedHashMap<String, VODTimedTextProviderItem>();

	public synchronized void addVODTimedTextProviderDef(VODTimedTextProviderItem item)
	{
		// A definition whose name is already present replaces the earlier one but keeps the first
		// one's position in the LinkedHashMap.
		vodTimedTextProviders.put(item.getName(), item);
	}

	public synchronized VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviders.get(name);
	}

	public synchronized boolean containsVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviders.containsKey(name);
	}
}
