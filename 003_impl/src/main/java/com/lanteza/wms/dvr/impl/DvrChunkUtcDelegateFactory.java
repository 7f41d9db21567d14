/*
 * Builds a chunk UTC delegate from its class name and initializes it with the DVR stream store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> factoryClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(DvrStreamStoreBase streamStore, String delegateClass)
	{
		IDvrChunkUtcDelegate instance = null;
		try
		{
			Object o = Class.forName(delegateClass).newInstance();
			if (!(o instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(factoryClass).error("createInstance: class does not implement IDvrChunkUtcDelegate: " + delegateClass);
				// A class of the wrong type is logged and gives null before init.
				return null;
			}
			instance = (IDvrChunkUtcDelegate) o;
			// The instance is assigned before init, so an exception from init is logged but the
			// instance is still returned.
			instance.init(streamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(factoryClass).error("createInstance: " + delegateClass, e);
		}
		return instance;
	}
}
