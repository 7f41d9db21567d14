/*
 * Loads the interceptor class named by delegate, checks that it implements
 * IDvrChunkInterceptorDelegate and initializes it with the store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory responsible for instantiating the <code>IDvrChunkInterceptorDelegate</code> class that a
 * store's properties name.
 */
public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> factoryClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore streamStore, String delegate)
	{
		IDvrChunkInterceptorDelegate instance = null;
		try
		{
			// delegate must be a fully qualified class name with a public no-argument constructor.
			Object o = Class.forName(delegate).newInstance();
			if (o instanceof IDvrChunkInterceptorDelegate)
			{
				instance = (IDvrChunkInterceptorDelegate)o;
				// init runs only after the type check passes.
				instance.init(streamStore);
			}
			else
				WMSLoggerFactory.getLogger(factoryClass).error("DvrChunkInterceptorFactory.createInstance: " + delegate + " is not an IDvrChunkInterceptorDelegate");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(factoryClass).error("DvrChunkInterceptorFactory.createInstance: " + delegate, e);
		}
		// Null when the class cannot be loaded or made or has the wrong type; if init throws, the
		// error is logged and the created instance is still returned.
		return instance;
	}
}
