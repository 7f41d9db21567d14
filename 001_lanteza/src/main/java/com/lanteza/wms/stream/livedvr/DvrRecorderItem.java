/*
 * Holds one DVR recorder definition. Name and class are fixed by the constructor, and the
 * description is set later and read only by toString.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.WMSProperties;

// one DVR recorder of a virtual host: name, class and its properties
public class DvrRecorderItem
{
	private String name = null;
	private String baseClass = null;
	private String description = null;
	/**
	 * Each item owns its own property set, returned as the field itself so callers fill it in
	 * place.
	 */
	private WMSProperties properties = new WMSProperties();

	public DvrRecorderItem(String name, String baseClass)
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

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Debug form of every field except the properties.
	 */
	public String toString()
	{
		return "{DvrRecorderItem: name:" + name + " baseClass:" + baseClass + " description:" + description + "}";
	}
}
