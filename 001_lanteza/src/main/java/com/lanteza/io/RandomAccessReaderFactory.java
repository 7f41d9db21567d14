package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Creates and initializes the random access reader class that the application names; null when it can't be made.
 */
public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String randomAccessReaderClass, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			reader = (IRandomAccessReader)Class.forName(randomAccessReaderClass).newInstance();
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance: " + randomAccessReaderClass + ": " + e.toString());
			reader = null;
		}
		return reader;
	}
}
