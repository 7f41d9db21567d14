package com.lanteza.wms.standalone.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

// The REST information of the license update server, which runs to take a new license key: it reports the
// license as not valid.
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("RESTInfo")
@WMSConfig(xmlFilename = "Server.xml", restLocation = "/restinfo", restVerbs = "GET")
public class LicenseUpdateRESTInfoConfig extends RESTInfoConfig
{
	@Override
	public boolean loadObject()
	{
		boolean loaded = super.loadObject();
		setLicenseValid(false);
		return loaded;
	}
}
