package com.lanteza.wms.mediacache.impl;

/**
 * The answer to a HEAD or ranged GET request: status, content length and last modified time and, for a GET, the
 * response buffer whose content starts at headerLength; roffset/rlen hold the content range that came back.
 */
public class MediaCacheHTTPByteReaderResult
{
	public int status = 0;
	public long contentLength = 0;
	public long lastModified = 0;
	public byte[] buffer = null;
	public long headerLength = 0;
	public long roffset = 0;
	public long rlen = 0;
	public int tries = 0;
	public long elapseTime = 0;
}
