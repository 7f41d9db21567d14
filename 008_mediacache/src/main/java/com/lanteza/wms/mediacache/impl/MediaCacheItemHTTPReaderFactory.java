/*
 * Holds the connection settings for one source host and copies them onto each new
 * MediaCacheHTTPByteReader it builds. Setters only change the stored values, so a change reaches
 * readers made by later get() calls, not readers already handed out.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

public class MediaCacheItemHTTPReaderFactory implements IMediaCacheItemHTTPReaderFactory
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected String host = null;
	/**
	 * Destination and proxy ports are 80 until setDestinationAddress or setProxyAddress is called.
	 */
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected boolean requestFullURL = false;
	protected int readTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	protected int connectionTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	/**
	 * Handed to each reader as its max retries; 3 unless setReadRetries changes it.
	 */
	protected int readRetries = 3;
	protected int sendBufferSize = MediaCacheHTTPByteReader.SENDBUFFERSIZE;
	protected int receiveBufferSize = MediaCacheHTTPByteReader.RECEIVEBUFFERSIZE;
	/**
	 * Extra settings gathered by addProperties and passed to every reader that get() builds.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Does nothing, so get() works without calling it first.
	 */
	public void init()
	{
	}

	/**
	 * Builds a fresh reader on every call, never a shared one; init() runs after all setters and
	 * addProperties so the reader starts with the full configuration.
	 */
	public IMediaCacheHTTPByteReader get()
	{
		MediaCacheHTTPByteReader reader = new MediaCacheHTTPByteReader();
		reader.setDestinationAddress(host, port);
		reader.setProxyAddress(proxyHost, proxyPort);
		reader.setRequestFullURL(requestFullURL);
		reader.setReadTimeout(readTimeout);
		reader.setConnectionTimeout(connectionTimeout);
		reader.setMaxRetries(readRetries);
		reader.setSendBufferSize(sendBufferSize);
		reader.setReceiveBufferSize(receiveBufferSize);
		reader.addProperties(properties);
		reader.init();
		return reader;
	}

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadRetries(int readRetries)
	{
		this.readRetries = readRetries;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	/**
	 * putAll merges: a key that is already present takes the newer value and other keys stay, so
	 * repeated calls accumulate.
	 */
	public void addProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
}
