/*
 * Creates a DVR text reader from a runtime class name by reflection and initialises it with the
 * application, stream, file system and base file path. A class that cannot be loaded, is not an
 * IDvrTextReader, or throws while being built is logged, and null is returned in those cases.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory 
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem dvrFileSystem, String baseFilePath, IMediaStream stream)
	{
		Object obj = null;
		IDvrTextReader reader = null;

		try
		{
			obj = Class.forName(className).newInstance();
			if(!(obj instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(7*53, "") + className + JSON.endsWith("", 1053/237));
				obj = null;
			}
			reader = (IDvrTextReader) obj;

			if (reader != null)
			{
				// The stream comes last in this factory's parameters but second in init, so the
				// arguments are reordered here.
				reader.init(appInstance, stream, dvrFileSystem, baseFilePath);
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 11-(-59)), e);
		}

		return reader;
	}
}
