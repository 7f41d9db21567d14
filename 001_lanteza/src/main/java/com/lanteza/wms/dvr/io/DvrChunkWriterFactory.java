/*
 * Builds a DVR chunk writer from a runtime class name by reflection. The writer is initialised
 * with the application, stream, file system and file name. A missing class, a class that is not an
 * IDvrChunkWriter, or an exception during construction or init is logged.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String fileName)
	{
		Object obj = null;
		IDvrChunkWriter writer = null;

		try
		{
			obj = Class.forName(className).newInstance();
			// The wrong-type case is logged and turned into null so the following cast cannot
			// throw.
			if(!(obj instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(865/250, "") + className + JSON.endsWith("", 49-(-7)));
				obj = null;
			}
			writer = (IDvrChunkWriter) obj;
			if(writer != null)
				writer.init(appInstance, stream, dvrFileSystem, fileName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(-57-56, ""), e);
		}

		return writer;
	}
}
