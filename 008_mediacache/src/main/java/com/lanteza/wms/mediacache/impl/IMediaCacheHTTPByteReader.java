/*
 * Contract of a byte reader that fetches ranges of a remote file over HTTP; the reader factory's
 * get() calls every setter and then init() last, before any head or read.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheHTTPByteReader
{
	public void init();
	public void setDestinationAddress(String host, int port);
	public void setProxyAddress(String proxyHost, int proxyPort);
	public void setRequestFullURL(boolean requestFullURL);
	public void setReadTimeout(int readTimeout);
	public void setConnectionTimeout(int connectionTimeout);
	public void setMaxRetries(int maxRetries);
	public void setSendBufferSize(int sendBufferSize);
	public void setReceiveBufferSize(int receiveBufferSize);
	/**
	 * Asks for reqPath's headers only; the result carries status, content length and last modified
	 * time.
	 */
	public MediaCacheHTTPByteReaderResult head(String reqPath);
	/**
	 * Asks for len bytes of reqPath starting at offset.
	 */
	public MediaCacheHTTPByteReaderResult read(String reqPath, long offset, int len);
	public void close();
}
