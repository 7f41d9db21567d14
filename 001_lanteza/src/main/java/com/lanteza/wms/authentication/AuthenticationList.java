/*
 * Each method locks the list, so threads see a consistent map; putting an existing name replaces
 * its item.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * The authentication methods of a virtual host by name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized AuthenticationItem get(String name)
	{
		return items.get(name);
	}
}
