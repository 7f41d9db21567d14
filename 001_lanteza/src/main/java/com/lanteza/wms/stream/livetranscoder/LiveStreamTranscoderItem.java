/*
 * Value object for one transcoder definition. Name and template are fixed at construction, and the
 * description is read only by toString. The properties object is created here and handed out by
 * reference, so callers fill it in place.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

// one live stream transcoder of a virtual host: name, template and its properties
public class LiveStreamTranscoderItem
{
	private String name = null;
	private String template = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String template)
	{
		this.name = name;
		this.template = template;
	}

	public String getName()
	{
		return name;
	}

	public String getTemplate()
	{
		return template;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "{LiveStreamTranscoderItem: name:" + name + " template:" + template + " description:" + description + "}";
	}
}
