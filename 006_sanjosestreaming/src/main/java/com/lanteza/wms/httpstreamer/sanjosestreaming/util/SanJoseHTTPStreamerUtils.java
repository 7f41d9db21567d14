/*
 * Returns the first metadata buffer of a media reader, either Base64-encoded or as raw bytes. Both
 * methods give null when there is no metadata or when reading it throws.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String meta = null;
		List<ByteBuffer> boxList = mediaReader.getMetadata();
		try
		{
			if (boxList.size() > 0)
			{
				// array() returns the whole backing array and throws for buffers without an
				// accessible array. That exception is caught below, and null is returned.
				meta = Base64.encodeBytes(boxList.get(0).array(),8);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.startsWith(-11-(-52),""), e);
		}
		return meta;
	}
	
	public static byte[] extractMetaDataBytes(IMediaReader mediaReader)
	{
		byte[] meta = null;
		List<ByteBuffer> boxList = mediaReader.getMetadata();
		try
		{
			if (boxList.size() > 0)
			{
				// This is the buffer's backing array itself, so any change to it also changes the
				// reader's metadata.
				meta = boxList.get(0).array();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(JSON.endsWith("",-50-(-16)), e);
		}
		return meta;
	}
}
