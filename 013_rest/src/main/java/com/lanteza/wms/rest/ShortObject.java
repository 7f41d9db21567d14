/*
 * A listing item with an id and a link, written as attributes in XML by XStream and as "id" and
 * "href" in JSON. Equality needs both id and href to match, with null matching null; the hash uses
 * the id alone.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.codehaus.jackson.annotate.JsonProperty;

// An item of a listing: its id and the REST URI of its full configuration.
public class ShortObject
{
	@JsonProperty("id")
	@XStreamAsAttribute
	protected String id;

	@JsonProperty("href")
	@XStreamAsAttribute
	protected String href;

	/**
	 * No-argument constructor for Jackson, which fills the fields after creating the object.
	 */
	public ShortObject()
	{
	}

	public ShortObject(String id, String href)
	{
		this.id = id;
		this.href = href;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getHref()
	{
		return href;
	}

	public void setHref(String href)
	{
		this.href = href;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ShortObject))
			return false;
		ShortObject other = (ShortObject)o;
		return (id == null ? other.id == null : id.equals(other.id)) && (href == null ? other.href == null : href.equals(other.href));
	}

	@Override
	public int hashCode()
	{
		return id == null ? 0 : id.hashCode();
	}
}
