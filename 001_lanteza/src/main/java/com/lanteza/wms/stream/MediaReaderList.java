/*
 * Keeps reader definitions by name in a map that getMediaReaderDefs exposes for filling. A null
 * name returns null without a map lookup.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		return name == null ? null : mediaReaderDefs.get(name);
	}
}
