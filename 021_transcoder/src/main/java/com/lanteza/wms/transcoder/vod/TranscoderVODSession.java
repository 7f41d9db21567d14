package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;

/**
 * The VOD transcoding of one HTTP streaming session, for the rendition group that the session
 * asked for.
 */
public class TranscoderVODSession
{
	private Object lock = new Object();
	private IApplicationInstance appInstance = null;
	private IHTTPStreamerSession httpSession = null;
	private String nameGroup = null;
	private boolean shutdown = false;

	public TranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, String nameGroup)
	{
		this.appInstance = appInstance;
		this.httpSession = httpSession;
		this.nameGroup = nameGroup;
	}

	public Object getLock()
	{
		return lock;
	}

	public void shutdown(IMediaStream stream)
	{
		synchronized (lock)
		{
			shutdown = true;
			httpSession = null;
		}
	}

	@Override
	public String toString()
	{
		return "{TranscoderVODSession: " + (appInstance == null ? "" : appInstance.getContextStr()) + " nameGroup:" + nameGroup + " shutdown:" + shutdown + "}";
	}
}
