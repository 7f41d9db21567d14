/*
 * Binds the REST interface settings of Server.xml to fields by XPath, then derives the
 * authentication switches after each load. Call loadObject before isDigestEnabled or
 * isBasicAuthEnabled, since until then these hold their start values (digest on, basic off)
 * whatever the file says. The address, cipher and protocol lists are kept as raw comma-separated
 * text and split afresh on each getter call.
 */
package com.lanteza.wms.rest.restserver;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

// The REST interface settings of Server.xml (Root/Server/RESTInterface); lists are comma separated and the
// authentication method is none, basic or digest.
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("RESTInterface")
@WMSConfig(xmlFilename = "Server.xml")
public class RESTConfig extends ConfigBase
{
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable = false;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress;

	/**
	 * Start values such as port 8087, key store type JKS and protocol TLS are what a fresh object
	 * holds before it is loaded.
	 */
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Port/text()")
	protected int port = 8087;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod = "digest";

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable = false;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile = false;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPWhiteList/text()")
	protected String ipWhiteList;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPBlackList/text()")
	protected String ipBlackList;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable = false;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType = "JKS";

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol = "TLS";

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm = "SunX509";

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected String sslCipherSuites;

	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected String sslProtocols;

	/**
	 * Kept as the property debugRestlet in the property list under the RESTInterface element, not
	 * as an element of its own.
	 */
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRestlet")
	protected boolean debugRestlet = false;

	/**
	 * These two derived fields have no XPath; loadObject recomputes them from
	 * authenticationMethod.
	 */
	protected boolean digestEnabled = true;
	protected boolean basicAuthEnabled = false;

	@Override
	public boolean loadObject()
	{
		boolean loaded = super.loadObject();
		// Matching ignores case, so Digest or BASIC also count; none, an empty value or any other
		// text turns both switches off. Both are set even when the load reports failure.
		digestEnabled = "digest".equalsIgnoreCase(authenticationMethod);
		basicAuthEnabled = "basic".equalsIgnoreCase(authenticationMethod);
		return loaded;
	}

	private static List<String> split(String list)
	{
		List<String> items = new ArrayList<String>();
		if (list != null)
		{
			for (String item : list.split(","))
			{
				if (!item.trim().isEmpty())
					items.add(item.trim());
			}
		}
		return items;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public int getPort()
	{
		return port;
	}

	public boolean isDigestEnabled()
	{
		return digestEnabled;
	}

	public boolean isBasicAuthEnabled()
	{
		return basicAuthEnabled;
	}

	public boolean isDiagnosticURLEnable()
	{
		return diagnosticURLEnable;
	}

	public boolean isEnableXMLFile()
	{
		return enableXMLFile;
	}

	public boolean isDebugRestlet()
	{
		return debugRestlet;
	}

	public boolean isCentralConfig()
	{
		return usesCentralConfig();
	}

	/**
	 * Each call returns a new list, so changing it leaves the stored text unchanged.
	 */
	public List<String> getIpWhiteList()
	{
		return split(ipWhiteList);
	}

	public List<String> getIpBlackList()
	{
		return split(ipBlackList);
	}

	public boolean isSslEnable()
	{
		return sslEnable;
	}

	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}

	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}

	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}

	public String getSslProtocol()
	{
		return sslProtocol;
	}

	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}

	public List<String> getSslCipherSuites()
	{
		return split(sslCipherSuites);
	}

	public List<String> getSslprotocols()
	{
		return split(sslProtocols);
	}
}
