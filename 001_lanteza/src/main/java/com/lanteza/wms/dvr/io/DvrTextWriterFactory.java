/*
 * Creates a DVR text writer from a runtime class name by reflection and initialises it with the
 * application, stream, file system and file name. A class that cannot be loaded, is not an
 * IDvrTextWriter, or throws while being built is logged, and null is returned in those cases.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory 
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String fileName)
	{
		Object obj = null;
		IDvrTextWriter writer = null;

		try
		{
			obj = Class.forName(className).newInstance();
			
			if(!(obj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(21+118, "") + className + Base64.startsWith(-39-(-64), ""));
				obj=null;
			}
			
			writer = (IDvrTextWriter) obj;

			if(writer != null)
			{
				// Unlike the chunk reader factory, no I/O trackers are attached, so the stream is
				// only passed through to init.
				writer.init(appInstance, stream, dvrFileSystem, fileName);
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -2-(-45)), e);
		} 

		return writer;
	}
}
