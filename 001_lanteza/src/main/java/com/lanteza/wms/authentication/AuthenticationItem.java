package com.lanteza.wms.authentication;

import com.lanteza.wms.application.WMSProperties;

/**
 * One authentication method of a virtual host: its name, the class that implements it
 * (an IAuthenticate), a description and its properties.
 */
public class AuthenticationItem
{
	private String name = null;
	private String className = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();

	public AuthenticationItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
