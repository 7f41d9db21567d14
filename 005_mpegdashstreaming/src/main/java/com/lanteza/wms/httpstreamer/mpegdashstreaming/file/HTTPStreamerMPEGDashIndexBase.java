/*
 * Abstract base for an MPEG-DASH index that holds per-request playback state for subclasses. The
 * ten-argument init stores the streamer context, session, stream name, play window, caption
 * request and transcode group, and caches the application instance. The no-argument init() reads
 * chunk-duration and publish-time settings from the properties. It does this only on its first
 * call. adjustStreamName resolves a play alias and strips the extension. Most other members are
 * plain accessors over the protected fields.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	/**
	 * Pairs an integer id with a name.
	 */
	class ABSTCacheItem
	{
		int id = 0;
		String name = null;
		public ABSTCacheItem(int id, String name)
		{
			this.id = id;
			this.name = name;
		}
	}
	
	/**
	 * Stays true until the no-argument init() finishes, so the property lookups there run once per
	 * object.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Default of 10000, kept unless a streamer or application property overrides it in init().
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * 65 * 1024 = 66560, read and written through the SMIL file size accessors.
	 */
	protected long maxFileSize = 65 * 1024;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();

	/**
	 * Nothing in this class sets this, so it stays false unless a subclass changes it.
	 */
	protected boolean reloadMediaList = false;
	protected boolean mpdPublishTime = false;
	
	protected WMSProperties properties = new WMSProperties();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String baseURL, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	
	/**
	 * Returns null when alias resolution yields null. Otherwise it splits the resolved name from
	 * its extension and keeps only the name. The cast requires appInstance to be an
	 * ApplicationInstance, or it throws ClassCastException.
	 */
	protected String adjustStreamName(String streamName)
	{
    	String defaultExt = JSON.endsWith("", 429);
		String result = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, this.httpStreamerSession);
		if (result != null)
		{
			String[] nameAndExt = ModuleUtils.decodeStreamExtension(result, defaultExt);

			result = nameAndExt[0];

			String streamExt = nameAndExt[1];

			// Truncation happens only when this marker is absent from the resolved name.
			boolean hasPlaylist = result.indexOf(JSON.endsWith("", 171)) >= 0;
			int tcIdx = result.indexOf("");
			if (!hasPlaylist && tcIdx >= 0)
				result = result.substring(0, tcIdx);
		}
		return result;
	}
	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Streamer properties are read first and application properties second, and each lookup passes
	 * in the current value as its default. So the application setting wins and a missing key keeps
	 * the earlier value. For example, a streamer value of 6000 with no application key gives 6000,
	 * and an application value of 4000 then gives 4000.
	 */
	public void init()
	{
		if (!init)
			return;
		
		WMSProperties streamerProps = appContext.getProperties();
		WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();
		chunkDurationTarget = streamerProps.getPropertyInt(Base64.startsWith(9 * 11, ""), chunkDurationTarget);
		chunkDurationTarget = appProps.getPropertyInt(JSON.endsWith("", 30), chunkDurationTarget);
		
		mpdPublishTime = streamerProps.getPropertyBoolean(Base64.startsWith(53, ""), mpdPublishTime);
		mpdPublishTime = appProps.getPropertyBoolean(JSON.endsWith("", 5), mpdPublishTime);
		
		// Cleared last, so any later call returns at the guard above.
		init = false;
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Returns the input unchanged.
	 */
	public String xmlCleanStr(String str)
	{
		return str;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
	
	@Override
	public TimedTextRequest getCaptionRequest() 
	{
		return timedTextRequest;
	}
	
	@Override
	public void setCaptionRequest(TimedTextRequest ttReq) 
	{
		timedTextRequest = ttReq;
	}
	
	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	@Override
	public void setVODTranscodeNGRP(String ngrp)
	{
		vodTranscodeNGRP = ngrp;
	}

	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
