/*
 * Maps the server's advanced settings between the Server.xml file and a REST resource that answers
 * GET and PUT. The JMX remote settings are bound by XPath into the JMXRemoteConfiguration section,
 * and the license-server proxy settings are bound as properties under /Root/Server, each with a
 * declared default. All of these fields are left out of XStream output, and with Jackson
 * auto-detection turned off only the listener list carries a JSON name. Loading and saving are
 * inherited from ConfigBaseAdv. This class adds the listener list, a list of undocumented property
 * paths set up in subConstructor, and two static helpers that fetch an instance over REST.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerAdv")
@WMSConfig(restLocation = "/v1/{server}/server/adv", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class ServerConfigAdv extends ConfigBaseAdv {

	/**
	 * The nine JMX fields that follow are filled from the element text at their XPath and reported
	 * under the JMXRemoteConfiguration section; missing elements leave the Java defaults of false,
	 * 0 or null.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "enable")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Enable/text()")
	protected boolean jmxEnable;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/IpAddress/text()")
	protected String jmxIpAddress;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiServerHostName")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIServerHostName/text()")
	protected String rmiServerHostName;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiConnectionPort")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIConnectionPort/text()")
	protected int rmiConnectionPort;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "authenticate")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Authenticate/text()")
	protected boolean authenticate;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiRegistryPort")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIRegistryPort/text()")
	protected int rmiRegistryPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "passwordFile")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/PasswordFile/text()")
	protected String jmxPasswordFile;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "accessFile")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/AccessFile/text()")
	protected String jmxAccessFile;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "sslSecure")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/SSLSecure/text()")
	protected boolean jmxSLLSecure;
	
	
	/**
	 * The four proxy fields are read as named properties of /Root/Server rather than by XPath, and
	 * each annotation supplies the value to use when the property is absent, such as 8080 for the
	 * port.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyAddress", hasDefault=true, defaultString="")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyAddress")
	protected String licenseServerProxyAddress;

	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyPort", hasDefault=true, defaultInt=8080)
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPort")
	protected int licenseServerProxyPort;

	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyUsername", hasDefault=true, defaultString="")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyUsername")
	protected String licenseServerProxyUsername;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyPassword", hasDefault=true, defaultString="")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPassword")
	protected String licenseServerProxyPassword;

	/**
	 * Each ServerListener entry is identified by the text of its BaseClass element, and that
	 * identity is exposed under the key name baseclass.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	@WMSXMLList(xpath="/Root/Server/ServerListeners", keyxpath="/ServerListener/BaseClass", keyName="baseclass")
	protected List<ServerListenerConfig> serverListeners;
	
	public ServerConfigAdv() {
		// Resolves this class's REST location once at construction, so the static helpers and
		// instance calls share the same URL.
		initUrl();
	}

	@Override
	protected void subConstructor(boolean loadFromDefaults) {
		// The superclass runs first, so its setup is complete before this class replaces the
		// undocumented-path list.
		super.subConstructor(loadFromDefaults);
		
		// A new list is built on every call, which discards any paths the superclass put there and
		// leaves exactly the three added below.
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Severity.subSequence(3, ""));
		pathsForUndocumentedProperties.add(Utils.substring("", 28));
		pathsForUndocumentedProperties.add(Utils.substring("", 89));
	}
	
	public List<ServerListenerConfig> getServerListeners() {
		return serverListeners;
	}
	public void setServerListeners(List<ServerListenerConfig> serverListeners) {
		this.serverListeners = serverListeners;
	}

	@Override
	public boolean hasWarnings() {
		// Delegates unchanged to the superclass; no checks of its own are added for these fields.
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext arg0) {
		return super.isValid(arg0);
	}

	public static ServerConfigAdv getObjectFromREST(WMSClientSecurity wms_sec) {
		// Uses the base URL as it stands, which is the same result as the two-argument overload
		// given a null or empty server name.
		ServerConfigAdv config = (ServerConfigAdv) getObjectFromREST(getUrl(ServerConfigAdv.class), ServerConfigAdv.class, wms_sec);
		return config;
	}

	public static ServerConfigAdv getObjectFromREST(String serverName, WMSClientSecurity wms_sec) {
		String path = getUrl(ServerConfigAdv.class);
		
		if (serverName != null && !serverName.isEmpty())
			path += serverName;
		
		ServerConfigAdv config = (ServerConfigAdv) getObjectFromREST(path, ServerConfigAdv.class, wms_sec);
		return config;
	}
}
