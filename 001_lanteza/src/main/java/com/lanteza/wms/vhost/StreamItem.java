package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

/**
 * One stream type of a virtual host (its streams list file): name, the class of its streams, the class
 * of their player (null: none), a description and the type's own properties.
 */
public class StreamItem
{
	private String name = null;
	private String classBase = null;
	private String classPlay = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String classBase, String classPlay)
	{
		this.name = name;
		this.classBase = classBase;
		this.classPlay = classPlay;
	}

	public String getName()
	{
		return name;
	}

	public String getClassBase()
	{
		return classBase;
	}

	public String getClassPlay()
	{
		return classPlay;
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
		return "{StreamItem: name:" + name + " classBase:" + classBase + " classPlay:" + classPlay + " description:" + description + "}";
	}
}
