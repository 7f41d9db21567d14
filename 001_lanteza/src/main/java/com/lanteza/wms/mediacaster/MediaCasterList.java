/*
 * Holds media caster definitions keyed by name. getMediaCasterDefs returns the map itself, and
 * lookups return null for a null or unknown name.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		if (name == null)
			return null;
		return mediaCasterDefs.get(name);
	}
}
