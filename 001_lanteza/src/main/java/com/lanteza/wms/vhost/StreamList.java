/*
 * Keeps stream type definitions in a HashMap keyed by type name, so a lookup of an unknown name
 * returns null.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream types of a virtual host by name.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	public Map<String, StreamItem> getStreamDefs()
	{
		// Returns the map itself, so changes made through it change this list.
		return streamDefs;
	}

	public StreamItem getStreamDef(String streamType)
	{
		return streamDefs.get(streamType);
	}

	public List<String> getStreamTypeNames()
	{
		// Returns a copy of the names in no set order.
		return new ArrayList<String>(streamDefs.keySet());
	}
}
