/*
 * Describes one configured DVR store: a name fixed at construction, an optional description, and a
 * property set created empty and handed out directly for callers to fill or read.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem
{
	protected String name = null;
	protected String description = null;
	/**
	 * getProperties returns this same instance, so changes made through it stay with the item.
	 */
	protected WMSProperties properties = new WMSProperties();

	public DvrStoreItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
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

	@Override
	public String toString()
	{
		return "DvrStoreItem{name:" + name + ", description:" + description + ", properties:" + properties + "}";
	}
}
