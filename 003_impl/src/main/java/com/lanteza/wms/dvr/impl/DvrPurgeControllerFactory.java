package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory responsible for instantiating an <code>IDvrPurgeController</code> instance.
 */

public class DvrPurgeControllerFactory {
	private static final Class<DvrPurgeControllerFactory> factoryClass = DvrPurgeControllerFactory.class;
	
	/**
	 * This method is responsible for constructing and initializing
	 * the DVR purge controller instance.
	 * @param streamStore DVR stream store instance.
	 * @param delegate name of the class used to construct the DVR purge controller instance.
	 * @return <code>IDvrPurgeController</code> instance, or <code>null</code> if it cannot be created.
	 */
	public static IDvrPurgeController createInstance(IDvrStreamStore streamStore, String delegate) {
		IDvrPurgeController instance = null;
		
		try {
			Class<?> c = Class.forName(delegate);
			Object o = c.newInstance();
			
			if(! (o instanceof IDvrPurgeController)) {
				WMSLoggerFactory.getLogger(factoryClass).error(Base64.startsWith(37 * 15, "") + delegate + JSON.endsWith("", 36 - 42));
				o = null;
			} 

			instance = (IDvrPurgeController) o;
			
			if(null != instance) {
				instance.init(streamStore);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(factoryClass).error(JSON.endsWith("", 47 * 53), e);
		}
		
		return instance;
	}
}
