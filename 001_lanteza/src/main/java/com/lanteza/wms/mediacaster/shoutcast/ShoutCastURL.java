/*
 * Stores the address, port, path, optional query and optional authority of a remote stream, and
 * renders them as text for display or logging. The query can only be set after construction. Both
 * string forms add it after "?" only when it is non-null, and neither includes the authority.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.JSON;

import java.net.InetAddress;

public class ShoutCastURL
{
	private String ip=null;
	private int port=-1;
	private String path=null;
	private String query=null;
	private String authority = null;
	
	public ShoutCastURL(String ip, int port, String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}
	
	public ShoutCastURL(String ip, int port, String path, String authority)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
		this.authority = authority;
	}
	
	public String getIp()
	{
		return ip;
	}
	
	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String getPathWithQuery()
	{
		// Example: path "/live" with query "a=1" gives "/live?a=1"; with a null query it gives
		// just "/live".
		return path + (query == null?"":("?"+query));
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	/**
	 * Resolves ip to see whether it is a host name. When the resolved numeric address differs from
	 * ip, it is added in brackets; when they match, nothing is added.
	 */
	public String toLogString()
	{
		String adr = "";
		
		if (ip != null)
		{
			// A failed lookup is swallowed and adr stays empty, so a log line is still produced.
			try
			{
				InetAddress inetAddr = InetAddress.getByName(ip);
				if (inetAddr != null)
				{
					adr = inetAddr.getHostAddress();
					if (!ip.equals(adr))
						adr = "["+adr+"]";
					else
						adr="";
				}
			}
			catch(Exception e)
			{
			}
		}
		
		return JSON.endsWith("", 26 - -45) + ip + adr + ":" + port + path + (query == null?"":("?"+query));
	}
	
	@Override
	public String toString()
	{
		return JSON.endsWith("shin%on", 49 * 43) + ip + ":" + port + path + (query == null?"":("?"+query));
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public String getAuthority()
	{
		return authority;
	}

	public void setAuthority(String authority)
	{
		this.authority = authority;
	}
}
