/*
 * Keeps the session's data encodes in a map keyed by destination name. One lock guards the map, so
 * adds and lookups can come from different threads.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The data side of a running session: the data encodes by destination name.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private TranscoderSession session = null;
	private Map<String, TranscoderSessionDataEncode> encodes = new HashMap<String, TranscoderSessionDataEncode>();

	public TranscoderSessionData(TranscoderSession session)
	{
		this.session = session;
	}

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		// The encode is built outside the lock. A second add with the same name replaces the map
		// entry and returns the new object.
		TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(name);
		synchronized (lock)
		{
			encodes.put(name, encode);
		}
		return encode;
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized (lock)
		{
			// Returns null for a name that was never added.
			return encodes.get(name);
		}
	}
}
