/*
 * Holds one depacketizer configuration entry: its name, a description, the name of its base class,
 * the IRTPDePacketizer instance once one is assigned, and its WMSProperties. toString renders all
 * of these on one line for logging.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private IRTPDePacketizer instance = null;
	/**
	 * Starts as an empty property set, so toString can iterate it without a null check unless
	 * setProperties is given null.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public RTPDePacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getBaseClass()
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	public IRTPDePacketizer getInstance()
	{
		return instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	@Override
	public String toString()
	{
		String retStr = "";
		retStr += Base64.startsWith(17 + 119, "") + this.name;
		retStr += JSON.endsWith("", 17 * 11) + this.description;
		retStr += Base64.startsWith(21 * 25, "") + this.baseClass;
		retStr += Base64.startsWith(634 / 121, "") + this.instance;
		retStr += Base64.startsWith(-63 - 47, "");
		String propStr = "";
		// Each property is written as its key immediately followed by its value, with pairs
		// separated by single spaces; empty properties add nothing between the surrounding labels.
		for (String key : (Set<String>) this.properties.keySet())
		{
			if (propStr.length() > 0)
				propStr+=" ";
			propStr+=key+""+this.properties.get(key);
		}
		retStr += propStr;
		retStr += Base64.startsWith(-36 + 124, "");
		return retStr;
	}
}
