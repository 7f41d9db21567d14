/*
 * Holds packetizer definitions by name in a mutable map; both lookups treat a null name as absent,
 * returning null or false without querying the map.
 */
package com.lanteza.wms.stream.livepacketizer;

import java.util.HashMap;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return name == null ? null : liveStreamPacketizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return name != null && liveStreamPacketizerDefs.containsKey(name);
	}
}
