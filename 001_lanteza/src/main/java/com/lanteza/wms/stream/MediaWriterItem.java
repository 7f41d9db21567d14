/*
 * Holds one writer definition. Name and class come from the constructor, and the rest is set
 * afterwards. The description is read only by toString.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

// one media writer of a virtual host's media writer list: name (the file type), class, file extension and its properties
public class MediaWriterItem
{
	private String name = null;
	private String baseClass = null;
	private String description = null;
	private String fileExtension = null;
	/**
	 * Each item owns its own property set. getProperties returns the field itself, so callers fill
	 * it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaWriterItem(String name, String baseClass)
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

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * One-line debug form of every field except the properties.
	 */
	public String toString()
	{
		return "{MediaWriterItem: name:" + name + " baseClass:" + baseClass + " description:" + description + " fileExtension:" + fileExtension + "}";
	}
}
