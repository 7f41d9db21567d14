/*
 * A mutable name and value pair, stored in a profile manifest's variable map.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

public class MPEGDashProfileManifestVariable
{
	
	private String name = null;
	private String value = null;
	
	public MPEGDashProfileManifestVariable(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Renaming does not move this variable to a new key in a manifest that already holds it.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
	
}
