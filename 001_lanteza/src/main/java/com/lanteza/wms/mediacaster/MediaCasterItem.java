/*
 * Defines a media caster by name, stream type, base class, description, timeouts and properties.
 * Its static helpers build and parse id strings that join a stream name with an optional live
 * stream packetizer and repeater using "|". parseIdString returns a MediaCasterStreamId, reusing
 * the inherited name field for the stream name.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.WMSProperties;

public class MediaCasterItem
{
	// joins a stream name with its live stream packetizer and repeater into one media caster id
	public static final String IDSTRING_DELIMITER = "|";

	protected String name = null;
	protected String streamType = null;
	protected String baseClass = null;
	protected String description = null;
	/**
	 * The default connection timeout comes from MediaCaster.DEFAULT_STREAMTIMEOUT.
	 */
	protected int connectionTimeout = MediaCaster.DEFAULT_STREAMTIMEOUT;
	protected int keepAliveTime = -1;
	protected WMSProperties properties = new WMSProperties();

	public MediaCasterItem()
	{
	}

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	/**
	 * When both extras are null the stream name comes back unchanged. Otherwise a null part
	 * becomes empty: "s", "pk", null gives "s|pk|".
	 */
	public static String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return streamName;
		return streamName + IDSTRING_DELIMITER + (liveStreamPacketizer == null ? "" : liveStreamPacketizer) + IDSTRING_DELIMITER + (liveStreamRepeater == null ? "" : liveStreamRepeater);
	}

	public static MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId ret = new MediaCasterStreamId();
		// The backslash makes split treat "|" literally rather than as a regex alternation. Limit
		// -1 keeps trailing empty parts, so "s|pk|" still splits into three.
		String[] parts = idString == null ? new String[] {null} : idString.split("\\" + IDSTRING_DELIMITER, -1);
		if (parts.length == 3)
		{
			ret.setName(parts[0]);
			// Empty parts become null again, which reverses getIdString.
			ret.setLiveStreamPacketizer(parts[1].length() == 0 ? null : parts[1]);
			ret.setLiveStreamRepeater(parts[2].length() == 0 ? null : parts[2]);
		}
		else
			ret.setName(idString);
		return ret;
	}

	// the stream that a media caster publishes carries its id string as its name
	public String idStringToName(String idString)
	{
		return idString;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "MediaCasterItem[name:" + name + " streamType:" + streamType + " baseClass:" + baseClass + " connectionTimeout:" + connectionTimeout + " keepAliveTime:" + keepAliveTime + "]";
	}
}
