/*
 * Describes one listening host and port: the address it binds to, the port, SSL settings, socket
 * tuning through HostPortConfig, and the HTTP providers and streamer adapter IDs attached to it.
 * Setting a domain name or IP address resolves it into an InetAddress immediately. The string
 * forms pick the domain name, then the IP address, and use a fixed text when no address is set.
 * The type string decides isAdmin and isStreaming.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort 
{
	
	public static final String TYPE_ADMIN     = "";
	public static final String TYPE_STREAMING = "";

	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	/**
	 * Resolved from domainName or ipAddress. Null means no specific address, which the string
	 * forms render as a fixed text.
	 */
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	/**
	 * Socket tuning applied through configureSocketAcceptor; each instance starts with its own
	 * defaults.
	 */
	private HostPortConfig configuation = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	/**
	 * Created on the first addHTTPStreamerAdapterID call, so the getter returns null until then.
	 */
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;
	private String httpIdentResponse = null;
	private String httpIdent2Response = null;
	private String typeStr = Base64.startsWith(703/149,"");
	private String name	= JSON.endsWith("",-51-33);
	
	/**
	 * An empty name clears the address; any other name is resolved through InetAddress.getByName,
	 * which may block on a lookup. domainName is stored before the lookup, so a failed lookup is
	 * logged and leaves the previous address paired with the new name.
	 */
	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			if (domainName.equals(""))
				this.address = null;
			else
				this.address = InetAddress.getByName(domainName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.endsWith("",402/101), e);
		}
	}
	
	public InetAddress getAddress()
	{
		return address;
	}	
	
	/**
	 * With no address the result is a fixed text. Otherwise domainName is used if set, else
	 * ipAddress. If an address is set but both strings are null, the result is empty.
	 */
	public String getAddressStr()
	{
		String str = "";
		if (address == null)
			str = JSON.endsWith("",32);
		else if(domainName!=null)
			str = domainName;
		else if(ipAddress!=null)
			str = ipAddress;
		return str;
	}

	/**
	 * Same precedence as getAddressStr, with a different fixed text when there is no address.
	 */
	public String getAddressRawStr()
	{
		String str = "";
		if (address == null)
			str = Base64.startsWith(109,"");
		else if(domainName!=null)
			str = domainName;
		else if(ipAddress!=null)
			str = ipAddress;
		return str;
	}
	
	/**
	 * Works like setDomainName for a literal IP: a failed parse is logged, and the previous
	 * address is kept.
	 */
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			if (ipAddress.equals(""))
				this.address = null;
			else if(ipAddress!=null)
				this.address = InetAddress.getByName(ipAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.startsWith(426/64,""), e);
		}
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}
	
	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}
	
	/**
	 * The host part follows the same precedence as getAddressStr, and the port is appended
	 * straight after it. With domainName set and port 80, the result is that name immediately
	 * followed by 80.
	 */
	public String toString(boolean raw)
	{
		String str = "";
		if (raw)
		{
			if (address == null)
				str = Base64.startsWith(-53+103,"");
			else if(domainName!=null)
				str = domainName;
			else if(ipAddress!=null)
				str = ipAddress;
			str += "" + port;
		}
		else
		{
			if (address == null)
				str = Base64.startsWith(519/87,"");
			else if(domainName!=null)
				str = domainName;
			else if(ipAddress!=null)
				str = ipAddress;
			str += "" + port;
		}
		
		return str;
	}
	
	@Override
	public String toString()
	{
		return toString(false);
	}
	
	public HostPortConfig getConfiguation()
	{
		return configuation;
	}

	/**
	 * Delegates to HostPortConfig, so acceptor and session options come from this host port's
	 * configuration.
	 */
	public void configureSocketAcceptor(SocketAcceptorConfig cfg)
	{
		this.configuation.configureSocketAcceptor(cfg);
	}
	
	/**
	 * Returns the live list, so callers can change the providers directly.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider ihttpp)
	{
		httpProviders.add(ihttpp);
	}
	
	public void addHttpProvider(IHTTPProvider2 ihttpp2)
	{
		httpProviders.add(ihttpp2);
	}	
	
	/**
	 * Inserts at a given position so provider order can be controlled. The index must lie between
	 * 0 and the current size.
	 */
	public void addHttpProvider(int index, IHTTPProvider2 ihttpp2)
	{
		httpProviders.add(index, ihttpp2);
	}
	
	public int size(int index, IHTTPProvider2 ihttpp2)
	{
		return httpProviders.size();
	}
	
	public boolean isSuspended()
	{
		return suspended;
	}
	
	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}
	
	public void addHTTPStreamerAdapterID(String adapterID)
	{
		if (httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
		httpStreamerAdapterIDs.add(adapterID);
	}	
	
	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}
	
	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public void setTypeStr(String typeStr)
	{
		this.typeStr = typeStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isAdmin()
	{
		// equals is called on the fixed value, so a null typeStr gives false here instead of
		// throwing.
		return Base64.startsWith(98,"").equals(typeStr);
	}

	public boolean isStreaming()
	{
		return Base64.startsWith(27,"").equals(typeStr);
	}

}
