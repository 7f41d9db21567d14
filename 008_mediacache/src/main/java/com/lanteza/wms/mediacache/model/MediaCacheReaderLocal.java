/*
 * Reads a media item straight from the file at the item's local path, with no blocks and no source
 * fallback. open replaces any current handle and opens the file only if it exists; otherwise reads
 * return 0, and length and lastModified report 0. Each read seeks to pos and advances it by the
 * bytes read.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderLocal extends MediaCacheReaderBase implements IMediaCacheReader
{
	protected RandomAccessFile filePtr = null;
	protected File file = null;
	
	public MediaCacheReaderLocal()
	{
		super();
	}
	
	public void open()
	{
		try
		{
			if (filePtr != null)
				this.close();
			String path = getMediaCacheItem().getLocalPath();
			file = new File(path);
			if (file.exists())
			{
				filePtr = new LantezaRandomAccessFile(file, "");
				MediaCache.openFileCount.incrementAndGet();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(57-5, ""), e);
			file = null;
			filePtr = null;
		}
	}
	
	public void close()
	{
		try
		{
			if (filePtr != null)
			{
				filePtr.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			filePtr = null;
			file = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 748/229), e);
		}
	}

	public long length()
	{
		return file == null ? 0 : file.length();
	}
	
	public long lastModified()
	{
		return file == null ? 0 : file.lastModified();
	}

	public int read(byte[] buffer, int offset, int length)
	{
		int readLen=0;
		if (filePtr != null)
		{
			MediaCachePerformanceCounter pcPassThru = mediaCacheItem.getMediaCacheSource().getMediaCache().getPerformanceCount();
			MediaCachePerformanceCounter pc = mediaCacheItem.getMediaCacheSource().getPerformanceCount();
			
			int nRead=0;
			int len = length;
			int offSet = 0;
			
			try
			{
				filePtr.seek(pos);
				// Repeats until length bytes are in or read returns -1 at end of file. An
				// exception ends the loop silently, and bytes read before it still count toward
				// pos and the result.
				do
				{
					nRead = filePtr.read(buffer, offset+offSet, len);
					if (nRead >= 0)
					{
						offSet += nRead;
						len -= nRead;
					}
				} while (nRead >= 0 && len > 0);
			}
			catch (Exception e)
			{ 
			}
			pos += offSet;
			readLen = offSet;
			pcPassThru.incReadCache(readLen);	// MediaCachePassThru
			pc.incReadCache(readLen);			// MediaCacheSource
		}
		return readLen;
	}
}
