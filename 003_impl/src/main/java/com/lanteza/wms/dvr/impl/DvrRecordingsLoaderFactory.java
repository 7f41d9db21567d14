package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

	/** 
	 * Creates an instance of the class name specified.
	 * @param manager DVR manager object
	 * @param className reference to class to return
	 * @return Instance of the className
	 */
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager manager, String className)
	{
		IDvrRecordingsLoader ret = null;
		try
		{
			Class<?> clazz = Class.forName(className);
			Object clazzCreated = clazz.newInstance();
			if (!(clazzCreated instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 35 * 45)+className+JSON.endsWith("", 17 * 51));
				clazzCreated = null;
			}

			ret = (IDvrRecordingsLoader) clazzCreated;					
			
			if (ret!=null)
				ret.init(manager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(37 * 23, ""),e);
		}

		return ret;
	}	
}
