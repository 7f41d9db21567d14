/*
 * Holds one reader definition. Name and class are fixed by the constructor, and the other fields
 * are set afterwards. The description is read only by toString.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

// one media reader of a virtual host's media reader list: name (the file type), class, file extension,
// content type (1: media, 2: other) and its properties
public class MediaReaderItem
{
	private String name = null;
	private String baseClass = null;
	private String description = null;
	private String fileExtension = null;
	/**
	 * Stays 1 unless setContentType changes it.
	 */
	private int contentType = 1;
	/**
	 * Each item owns its own property set. getProperties returns the field itself, so callers fill
	 * it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaReaderItem(String name, String baseClass)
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

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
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
		return "{MediaReaderItem: name:" + name + " baseClass:" + baseClass + " description:" + description + " fileExtension:" + fileExtension + " contentType:" + contentType + "}";
	}
}
