/*
 * Configuration entry for one HTTP streamer: a name and base class fixed at construction, plus
 * settable context class, description, request filter, live packetizer and repeater names, idle
 * frequency, and an owned property set.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;

public class HTTPStreamerItem
{
	protected String name = null;
	protected String baseClass = null;
	protected String applicationContextClass = null;
	protected String description = null;
	protected String requestFilter = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * -1 until setIdleFrequency stores a value.
	 */
	protected int idleFrequency = -1;
	/**
	 * Created empty and returned directly by getProperties;
	 * HTTPStreamerApplicationContextBase.init copies these into its own merged set.
	 */
	protected WMSProperties properties = new WMSProperties();

	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// Description, idle frequency and properties are left out of this text.
		return "HTTPStreamerItem{name:" + name + ", baseClass:" + baseClass + ", applicationContextClass:" + applicationContextClass + ", requestFilter:" + requestFilter
				+ ", liveStreamPacketizer:" + liveStreamPacketizer + ", liveStreamRepeater:" + liveStreamRepeater + "}";
	}
}
