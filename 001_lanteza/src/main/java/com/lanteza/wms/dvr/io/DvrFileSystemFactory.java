/*
 * Creates the file system used for DVR storage from a class name by reflection and initialises it
 * with the application, stream name and root path. A class that cannot be loaded, is not an
 * IDvrFileSystem, or throws while being built is logged, and null is returned in those cases.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory 
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String streamName, String fileSystemRoot)
	{
		Object obj = null;
		IDvrFileSystem fileSystem = null;

		try
		{
			obj = Class.forName(className).newInstance();
			if(!(obj instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(-22-8, "") + className + Base64.startsWith(635/109, ""));
				obj = null;
			}
			fileSystem = (IDvrFileSystem) obj;
			// init runs only on a valid instance, because the wrong-type case set the object to
			// null above.
			if (fileSystem !=null)
			{
				fileSystem.init(appInstance, streamName, fileSystemRoot);
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 54-(-7)), e);
		}
		
		return fileSystem;
	}
}
