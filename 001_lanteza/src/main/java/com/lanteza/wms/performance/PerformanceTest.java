package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * One performance test of the configuration file: its name, its class and its properties.
 */
public class PerformanceTest
{
	private String name = null;
	private String className = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String className)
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

	public WMSProperties getProperties()
	{
		return properties;
	}
}
