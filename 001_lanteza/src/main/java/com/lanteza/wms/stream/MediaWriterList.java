/*
 * Keeps writer definitions by name in a map that getMediaWriterDefs exposes for filling. A null
 * name returns null without a map lookup.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		return name == null ? null : mediaWriterDefs.get(name);
	}
}
