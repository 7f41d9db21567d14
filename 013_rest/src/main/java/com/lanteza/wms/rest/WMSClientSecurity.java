/*
 * Plain bean holding a server URL, username, password and two flags that choose HTTP Digest or
 * Basic. Both flags start false, so no scheme is chosen until one is set; if both are set,
 * WMSClientResource uses Digest.
 */
package com.lanteza.wms.rest;

// Where a REST client calls and the credentials it uses (HTTP Digest or Basic).
public class WMSClientSecurity
{
	private String serverURL;
	private String username;
	private String password;
	private boolean digest = false;
	private boolean basicAuth = false;

	public String getServerURL()
	{
		return serverURL;
	}

	public void setServerURL(String serverURL)
	{
		this.serverURL = serverURL;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public boolean isDigest()
	{
		return digest;
	}

	public void setDigest(boolean digest)
	{
		this.digest = digest;
	}

	public boolean isBasicAuth()
	{
		return basicAuth;
	}

	public void setBasicAuth(boolean basicAuth)
	{
		this.basicAuth = basicAuth;
	}
}
