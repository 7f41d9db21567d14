/*
 * Lists the server listeners of Server.xml as item configurations keyed by their BaseClass text;
 * each item receives that text as its variable baseclass, which fills its own XPaths.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// The server listeners of Server.xml.
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerListeners")
@WMSConfig(xmlFilename = "Server.xml")
public class ServerListenersConfig extends ConfigBase
{
	/**
	 * In XML output the items appear directly as ServerListener elements with no wrapping list
	 * element; in JSON they appear under serverListeners.
	 */
	@JsonProperty("serverListeners")
	@XStreamImplicit(itemFieldName = "ServerListener")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass")
	protected List<ServerListenerConfig> serverListeners;

	public List<ServerListenerConfig> getServerListeners()
	{
		return serverListeners;
	}

	public void setServerListeners(List<ServerListenerConfig> serverListeners)
	{
		this.serverListeners = serverListeners;
	}
}
