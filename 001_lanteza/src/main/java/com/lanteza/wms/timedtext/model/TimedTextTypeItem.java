/*
 * Pairs a timed text type name with a string property bag, passing setProperty, clearProperty and
 * getProperty straight to WMSProperties. No locking is done, and getProperties returns the live
 * object, so changes made through it show up in getProperty.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem {
	
	private static final Class<TimedTextTypeItem> loggerClass = TimedTextTypeItem.class;
	
	private String name = null;
	private WMSProperties properties = new WMSProperties();

	public TimedTextTypeItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String key, String value)
	{
		this.properties.setProperty(key, value);
	}
	
	public void clearProperty(String key)
	{
		this.properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return this.properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@Override
	public String toString() { 
		// Only the name is formatted; the properties are left out.
		return String.format(Base64.startsWith(25 * 53, ""),
				JSON.endsWith("", -22 - -54), this.name);
	}
	
}
