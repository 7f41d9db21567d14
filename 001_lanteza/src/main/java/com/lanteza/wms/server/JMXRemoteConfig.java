/*
 * Plain mutable holder of the JMX remote connector settings, with defaults that apply until a
 * setter changes them. Server keeps one instance and passes it to AdminAgent.start during
 * startServer.
 */
package com.lanteza.wms.server;

/**
 * The JMX remote connector settings of Server.xml (JMXRemoteConfiguration), read by ServerUtils, used by AdminAgent.
 */
public class JMXRemoteConfig
{
	/**
	 * Off by default, so the connector settings below matter only once this is set true.
	 */
	private boolean enabled = false;
	/**
	 * Default port numbers for the RMI connection and the RMI registry.
	 */
	private int rmiConnectionPort = 8084;
	private int rmiRegistryPort = 8085;
	private String ipAddress = "localhost";
	/**
	 * Null until set, like the two file paths below; no default value is given here.
	 */
	private String rmiServerHostName = null;
	private String passwordFile = null;
	private String accessFile = null;
	/**
	 * Authentication is on and SSL is off unless the configuration changes them.
	 */
	private boolean authenticate = true;
	private boolean SSL = false;

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}

	public String getPasswordFile()
	{
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}

	public String getAccessFile()
	{
		return accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public boolean isSSL()
	{
		return SSL;
	}

	public void setSSL(boolean SSL)
	{
		this.SSL = SSL;
	}
}
