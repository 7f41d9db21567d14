package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * The debugger's settings, as DebuggerUtils loads them from its configuration file.
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
