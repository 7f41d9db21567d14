package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * What every live stream transcoder of a stream holds: the source stream's name, its
 * application instance and its properties (the application's transcoder properties, then those
 * of its definition in the virtual host's transcoder list, then those that the template adds).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.appInstance = appInstance;
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getTranscoderProperties(), properties);
		if (liveStreamTranscoderItem != null)
			WMSProperties.cloneProperties(liveStreamTranscoderItem.getProperties(), properties);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void close(IMediaStream stream)
	{
	}

	public void shutdown(IMediaStream stream)
	{
	}
}
