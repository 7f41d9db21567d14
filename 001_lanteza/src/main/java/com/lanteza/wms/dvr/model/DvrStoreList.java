/*
 * Keeps DVR store definitions keyed by name in a HashMap that callers can reach and change
 * directly through getDvrStoreDefs.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		// A null name returns null here instead of looking up a null key in the map.
		if (name == null)
			return null;
		return dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return name != null && dvrStoreDefs.containsKey(name);
	}
}
