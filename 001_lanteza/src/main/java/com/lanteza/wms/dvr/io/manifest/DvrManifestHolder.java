/*
 * Holds a version string fixed at construction plus a typed bag of store properties. Boolean, int
 * and long setters box their values, and matching getters read them back with a caller default.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The values read from a DVR store's main manifest: its version and its store properties.
 */
public class DvrManifestHolder
{
	private String version = null;
	/**
	 * Each holder owns its own property set, created empty, so holders never share property state.
	 */
	private WMSProperties properties = new WMSProperties();

	public DvrManifestHolder(String version)
	{
		this.version = version;
	}

	public String getVersion()
	{
		return version;
	}

	/**
	 * The boolean, int and long overloads box the value before storing it. A value should be read
	 * back through the getter of the same type.
	 */
	public void setProperty(String name, boolean value)
	{
		properties.setProperty(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		properties.setProperty(name, Integer.valueOf(value));
	}

	public void setProperty(String name, long value)
	{
		properties.setProperty(name, Long.valueOf(value));
	}

	/**
	 * The default is returned when the name has no value; the conversion itself is done by
	 * WMSProperties.
	 */
	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		return properties.getPropertyBoolean(name, defaultValue);
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		return properties.getPropertyInt(name, defaultValue);
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		return properties.getPropertyLong(name, defaultValue);
	}

	@Override
	public String toString()
	{
		return "{version:" + version + ", properties:" + properties + "}";
	}
}
