package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

/**
 * One stream type of a virtual host (its streams list file): name, the stream's file URI and
 * type as the list gives them, a description and the type's own properties.
 */
public class StreamItem
{
	private String name = null;
	private String streamFileURI = null;
	private String streamType = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String streamFileURI, String streamType)
	{
		this.name = name;
		this.streamFileURI = streamFileURI;
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public String getStreamFileURI()
	{
		return streamFileURI;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "{StreamItem: name:" + name + " streamFileURI:" + streamFileURI + " streamType:" + streamType + " description:" + description + "}";
	}
}
