package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ShortObject;

// A virtual host in the listing of the virtual hosts.
@XStreamAlias("VHost")
public class VHostShortObject extends ShortObject
{
	public VHostShortObject()
	{
	}

	public VHostShortObject(String id, String href)
	{
		super(id, href);
	}
}
