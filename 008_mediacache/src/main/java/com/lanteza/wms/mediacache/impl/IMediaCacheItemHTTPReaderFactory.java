package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

import java.util.function.Supplier;

/**
 * Makes the HTTP byte readers of one source host for its reader pool; get() returns a new reader set up from the
 * factory's settings.
 */
public interface IMediaCacheItemHTTPReaderFactory extends Supplier<IMediaCacheHTTPByteReader>
{
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);
	public void setDestinationAddress(String host, int port);
	public void setProxyAddress(String proxyHost, int proxyPort);
	public void setRequestFullURL(boolean requestFullURL);
	public void setReadTimeout(int readTimeout);
	public void setConnectionTimeout(int connectionTimeout);
	public void setReadRetries(int readRetries);
	public void setSendBufferSize(int sendBufferSize);
	public void setReceiveBufferSize(int receiveBufferSize);
	public void addProperties(WMSProperties properties);
	public void init();
}
