package com.lanteza.wms.vhost;

/**
 * A stream a virtual host starts by itself: the application (instance) it runs in, the media
 * caster type that brings it in and its name.
 */
public class StartupStream
{
	private String applicationName = null;
	private String mediaCasterType = null;
	private String streamName = null;

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
