/*
 * Holds one packetizer definition. Name and class are fixed by the constructor. The repeater flag
 * and the repeater player and receiver class names are set afterwards and stay false or null until
 * then.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

// one live stream packetizer of a virtual host: name, class, whether it repeats another server's
// stream, the classes of the repeater's player and receiver, and its properties
public class LiveStreamPacketizerItem
{
	private String name = null;
	private String baseClass = null;
	private String description = null;
	/**
	 * LiveStreamPacketizerBase.init copies this flag into the packetizer when a definition is
	 * given.
	 */
	private boolean isRepeater = false;
	/**
	 * Holds class names only; nothing in this class loads them.
	 */
	private String liveRepeaterPlayerClass = null;
	private String liveRepeaterReceiverClass = null;
	/**
	 * Each item owns its own property set, returned as the field itself.
	 * LiveStreamPacketizerBase.init adds these properties to the packetizer's set before the
	 * application instance's packetizer properties.
	 */
	private WMSProperties properties = new WMSProperties();

	public LiveStreamPacketizerItem(String name, String baseClass)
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

	public boolean isRepeater()
	{
		return isRepeater;
	}

	public void setRepeater(boolean isRepeater)
	{
		this.isRepeater = isRepeater;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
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
		return "{LiveStreamPacketizerItem: name:" + name + " baseClass:" + baseClass + " description:" + description + " isRepeater:" + isRepeater
				+ " liveRepeaterPlayerClass:" + liveRepeaterPlayerClass + " liveRepeaterReceiverClass:" + liveRepeaterReceiverClass + "}";
	}
}
