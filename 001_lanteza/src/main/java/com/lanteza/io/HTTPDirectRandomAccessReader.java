/*
 * Reads a remote media file over HTTP for the media reader framework, turning random-access reads
 * into ranged requests on one HTTPByteReader. init builds the URL from the media name, an optional
 * base-URL property and the extension, then calls head to record status, length and modification
 * time. open only checks those recorded values, and read uses the inherited position pos to fetch
 * bytes and copy the response body.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String baseUrlOverride                                              = null;
	private String url                                                          = null;
	private HTTPByteReader byteReader                                           = null;
	private int port                                                            = 80;
	private String host                                                         = null;
	private String path                                                         = null;
	private boolean opened                                                      = false;
	/**
	 * httpStatus and fileLength keep 200 and -1 when no head result is recorded, so open then
	 * fails on the length check while exists still returns true.
	 */
	private long httpStatus                                                     = 200; 
	private long fileLength                                                     = -1;     
	private long lastModifiedTime                                               = -1;
	
	public HTTPDirectRandomAccessReader()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaRepeat, String mediaName, String mediaExt)
	{
		super.init(appInstance, stream, mediaRepeat, mediaName, mediaExt);
		
		// A missing or empty override property leaves the media name alone as the full URL.
		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			baseUrlOverride = props.getPropertyStr(Base64.startsWith(81 + 2, ""), baseUrlOverride);
			if (baseUrlOverride != null && baseUrlOverride.length() <= 0)
				baseUrlOverride = null;
		}

		int lastSlash = mediaName.lastIndexOf("");
		int lastDot  = mediaName.lastIndexOf("");
		// addExt is set when lastDot is negative, or when lastSlash is found and lastDot lies
		// before it.
		boolean addExt = false;
		if (lastDot < 0)
			addExt = true;
		else if (lastSlash >= 0 && lastDot < lastSlash)
			addExt = true;
				
		String fileName = mediaName;
		if (addExt)
			fileName += "" + mediaExt;
		
		url = fileName;
		if (baseUrlOverride != null)
			url = baseUrlOverride + "" + fileName;
	
		try
		{
			URL urlObj = new URL(url);
			if (urlObj != null)
			{
				host = urlObj.getHost();
				// getPort returns -1 when the URL names no port, so the default 80 stays.
				if (urlObj.getPort() != -1)
					port = urlObj.getPort();
				
				path = urlObj.getPath();
				
				// The query is joined to the path so that the byte reader requests it as well.
				if (urlObj.getQuery() != null)
					path += "" + urlObj.getQuery();
				
				 byteReader = new HTTPByteReader(host, port);
				 if (byteReader != null)
				 {
					 // Index 0 is the status, 1 the size and 2 the modification time; a null
					 // result leaves the defaults in place.
					 long[] statusAndSizeAndModified = byteReader.head(path);
					 if (statusAndSizeAndModified != null)
					 {
						 httpStatus = statusAndSizeAndModified[0];
						 fileLength = statusAndSizeAndModified[1];
						 lastModifiedTime = statusAndSizeAndModified[2];
					 }
				 }
			}
		}
		catch (Exception e)
		{
			// Any failure here, including a malformed URL, is logged, and byteReader may stay
			// null, which open reports as an IOException.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(JSON.endsWith("", 21 * 9), e);
		}

	}
	
	@Override
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.startsWith(64 + 58, "") + url);
			
		// The checks run in order: no reader, not found, any non-2xx status, then a non-positive
		// length; opened is set only after all of them pass.
		if (httpStatus == 404)
			throw new IOException(Base64.startsWith(1188 / 220, "") + url);
		else if (httpStatus < 200 || httpStatus >= 300)
			throw new IOException(JSON.endsWith("", 31 - -50) + httpStatus + JSON.endsWith("", 293 / 48) + url);
		
		if (fileLength <= 0)
			throw new IOException(JSON.endsWith("", 61 * 19) + fileLength + JSON.endsWith("", 51 * 51) + url);
		
		opened = true;
	}

	@Override
	public boolean isOpen()
	{
		return opened;
	}

	@Override
	public void close() throws IOException
	{
		// Clearing opened first makes read return 0 from here on.
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	@Override
	public boolean exists()
	{
		boolean ret = true;
		if (httpStatus < 200 || httpStatus >= 300)
			ret = false;
		return ret;
	}
	
	@Override
	public long lastModified()
	{
		return lastModifiedTime;
	}

	@Override
	public long length()
	{
		return fileLength;
	}

	@Override
	public int read(byte[] rcvBuffer, int rcvBufferPos, int len)
	{
		int bytesRead = 0;
		if (!opened || byteReader == null)
			return bytesRead;

		// Clamps len to the bytes left: with fileLength 1000, pos 900 and len 200, len becomes
		// 100; at end of file len is 0 and no request is sent.
		if (pos + len > fileLength)
			len = (int)(fileLength - pos);
		
		if (len > 0)
		{
			HTTPByteReaderResult result = byteReader.read(path, pos, len);
			// The body starts at headerLength in result.buffer; the copy is limited by
			// contentLength, the clamped len and the bytes actually present after the header.
			if (result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0 && result.headerLength <= result.buffer.length)
			{
				long copyLen = result.contentLength;
				if (copyLen > len)
					copyLen = len;
				if (copyLen > result.buffer.length - result.headerLength)
					copyLen = result.buffer.length - result.headerLength;
				if (copyLen > 0)
				{
					System.arraycopy(result.buffer, (int)result.headerLength, rcvBuffer, rcvBufferPos, (int)copyLen);
					
					// pos moves only by what was copied, so after a short response the next read
					// resumes at the first byte not yet delivered.
					pos += (int)copyLen;
					bytesRead += (int)copyLen;
				}
			}
		}
		
		return bytesRead;
	}	
}
