/*
 * Holds one module entry: its name, base class name, component, description, the object made for
 * it and a set of string properties. The accessors are plain get/set pairs with no checks, and
 * toString renders all of them on one line.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String name = null;
	/**
	 * Starts as an empty string rather than null, so getDescription returns "" until a description
	 * is set.
	 */
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	/**
	 * Each item gets its own property set, and getProperties hands out this same object, so
	 * changes made through it show up in getProperty and toString.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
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
	
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public Object getInstance()
	{
		return instance;
	}
	
	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String getComponent()
	{
		return component;
	}
		
	public void setComponent(String component)
	{
		this.component = component;
	}

	@Override
	public String toString()
	{
		String v = "{"+JSON.endsWith("\u00130$4.&\r1#*u", -39 - -5)+this.name;
		v+=JSON.endsWith("#``udz`z\u007feb`2",   526 / 169)+this.description;
		v+=JSON.endsWith("i(*?(\r#1\"!n",  -5 + 110)+this.baseClass;
		v+=Base64.startsWith(-14 - 63,  "3}{ecywy~!")+this.instance;
		v+=Base64.startsWith(176 / 54,  "#gjkwggoex0")+this.component;
		v+=JSON.endsWith(")zyc}k}dxw`)n",  -7 - -48);
		String p = "";
		// Entries are joined as key=value with a space only between them: a=1 and b=2 give "a=1
		// b=2", and no properties give an empty string. The order follows the key set's iteration.
		for(String k : (Set<String>)properties.keySet())
		{
			if(p.length()>0)
				p+=" ";
			p+=k+"="+properties.get(k);
		}
		v+=p;
		v+=JSON.endsWith("vq",  45*23);
		return v;
	}
}
