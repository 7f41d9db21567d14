/*
 * Keeps DVR recorder definitions by name in a map that getDvrRecorderDefs exposes for filling. A
 * null name finds nothing and counts as absent, without a map lookup.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return name == null ? null : dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return name != null && dvrRecorderDefs.containsKey(name);
	}
}
