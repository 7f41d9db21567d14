/*
 * Binds one server listener entry of Server.xml, chosen by its key: the XPath selects the
 * ServerListener whose BaseClass equals the key variable baseclass, which ServerListenersConfig
 * supplies.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// A server listener of Server.xml: the class that the server creates at its start.
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerListener")
@WMSConfig(xmlFilename = "Server.xml")
public class ServerListenerConfig extends ConfigBase
{
	/**
	 * The placeholder {baseclass} stands for the entry's key, and the field reads back that same
	 * BaseClass text.
	 */
	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/Server/ServerListeners/ServerListener[BaseClass='{baseclass}']/BaseClass/text()")
	protected String baseClass;

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
}
