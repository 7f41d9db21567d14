/*
 * Creates a chunk memory cache by reflection from a class name, initialises it with the given
 * store and returns it, or returns null when anything goes wrong.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> loggerClass = DvrMemoryCacheFactory.class;
	
	public DvrMemoryCacheFactory()
	{
		
	}

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String objectName)
	{
		IDvrChunkMemoryCache memoryCache = null;
		try
		{
			Object cacheClass = null;
			// The named class needs an accessible no-argument constructor; failures in lookup or
			// construction jump to the catch.
			cacheClass = Class.forName(objectName).newInstance();
			// An object of the wrong type is logged with its class name and discarded, which
			// yields null rather than a cast failure.
			if (!(cacheClass instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 39 * 5) + objectName + Base64.startsWith(31 * 27, ""));
				cacheClass = null;
			}
			
			memoryCache = (IDvrChunkMemoryCache) cacheClass;
			if (memoryCache != null)
				memoryCache.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(887 / 193, ""), e);
		}
	
		// Callers must handle null, which comes back for a bad class name, a wrong type, or any
		// exception, including one thrown by init.
		return memoryCache;
	}

}
