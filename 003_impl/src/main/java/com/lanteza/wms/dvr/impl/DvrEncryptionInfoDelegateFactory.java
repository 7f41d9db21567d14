/*
 * Loads an encryption info delegate by class name and falls back to the base delegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> factoryClass = DvrEncryptionInfoDelegateFactory.class;

	/**
	 * @return the delegate of the given class, or the base delegate when that class cannot be made
	 */
	public static DvrBaseEncryptionInfoDelegate createInstance(String delegateClass)
	{
		try
		{
			Object o = Class.forName(delegateClass).newInstance();
			if (o instanceof DvrBaseEncryptionInfoDelegate)
				return (DvrBaseEncryptionInfoDelegate) o;
			// A class of the wrong type is logged and falls through to the fallback below.
			WMSLoggerFactory.getLogger(factoryClass).error("createInstance: class does not extend DvrBaseEncryptionInfoDelegate: " + delegateClass);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(factoryClass).error("createInstance: " + delegateClass, e);
		}
		// This method never returns null.
		return new DvrBaseEncryptionInfoDelegate();
	}
}
