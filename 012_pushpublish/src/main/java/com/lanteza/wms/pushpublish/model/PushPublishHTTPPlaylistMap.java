/*
 * Keeps one playlist list per integer key plus the time of the last update, and implements
 * IPushPublishCrossSession so the context can store it between sessions. Its validity depends on
 * the timeout of whichever builder is currently attached.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Map;

public class PushPublishHTTPPlaylistMap implements IPushPublishCrossSession
{
	public Map<Integer, PushPublishHTTPPlaylistList> map = new HashMap<Integer, PushPublishHTTPPlaylistList>();
	/**
	 * -1 means nothing has been sent yet, which isSessionValid treats as invalid.
	 */
	public long lastUpdate = -1;
	PushPublishHTTPBase builder = null;

	public PushPublishHTTPPlaylistMap(PushPublishHTTPBase builder)
	{
		this.builder = builder;
	}

	@Override
	public boolean isSessionValid()
	{
		// without a builder there is no session timeout
		if (builder == null)
			return true;

		long now = System.currentTimeMillis();
		synchronized (this)
		{
			// never sent?
			if (lastUpdate < 0)
				return false;
			// no timeout set up?
			if (builder.playlistTimeout <= 0)
				return true;

			// Example: with a timeout of 120000 ms, an update 100000 ms ago is still valid, while
			// one 130000 ms ago is not.
			long dt = now - lastUpdate;

			return (dt <= builder.playlistTimeout);
		}
	}

	public PushPublishHTTPBase getBuilder()
	{
		return builder;
	}

	public void setBuilder(PushPublishHTTPBase builder)
	{
		this.builder = builder;
	}

	/**
	 * Sets the discontinuity flag on every list while holding this map's monitor, the same lock
	 * isSessionValid uses.
	 */
	public void markAllAsDiscontinuity()
	{
		synchronized (this)
		{
			for	(Map.Entry<Integer, PushPublishHTTPPlaylistList> itr : map.entrySet())
			{
				PushPublishHTTPPlaylistList plist = itr.getValue();
				plist.markEntryAsDiscontinuity = true;
			}
		}
	}

}
