/*
 * Per-virtual-host state of the HTTP streamer: the session collection, which is shut down with the
 * context and pruned by the watchdog, and a cache of random 16-byte encryption keys keyed by
 * application context and stream name.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerContext
{
	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = new HTTPStreamerSessions();
	/**
	 * Keys built as the application instance's context string, then "/", then the stream name; the
	 * map is read and written only while locked.
	 */
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void init()
	{
	}

	public void shutdown()
	{
		sessions.shutdown();
	}

	public void doWatchdog()
	{
		// Expiry is judged against the current wall-clock time in milliseconds.
		sessions.removeExpiredSessions(System.currentTimeMillis());
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Returns the AES-128 key of a live stream; the same stream of the same application instance always gets the same key.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// For example, the context "live/_definst_" and the stream "cam1" give the key
		// "live/_definst_/cam1".
		String key = appInstance.getContextStr() + "/" + streamName;
		// Lookup and creation happen under one lock, so two threads asking at once cannot each
		// create a different key for the same stream.
		synchronized (encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[16];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			return encKey;
		}
	}
}
