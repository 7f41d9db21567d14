/*
 * Builds a depacketizer from an item's base class name using reflection. It can also wrap it in a
 * wrapper class named in the merged properties. Properties from the item are applied first and the
 * application instance's RTP properties after them; the result then gets setProperties and init in
 * that order. Any failure is logged and yields null.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory 
{
	public static final String DEFAULT_RTPDEPACKETIZERWRAPPERNAME = "";
	
	/**
	 * Same as the three-argument form with no application instance, so only the item's properties
	 * apply.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDepacketizer = null;
		
		try
		{
	        WMSProperties handlerProperties = new WMSProperties();
	        
	        if (rtpDePacketizerItem != null)
	            handlerProperties.putAll(rtpDePacketizerItem.getProperties());
	        
	        if(appInstance != null)
	        {
	            handlerProperties.putAll(appInstance.getRTPProperties());
	        }

	        IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;
			String wrapperClass = handlerProperties.getPropertyStr(JSON.endsWith("", 1135 / 176), DEFAULT_RTPDEPACKETIZERWRAPPERNAME);
			// An empty or missing wrapper name means no wrapper; a wrapper that fails to load is
			// logged, and the bare depacketizer is still returned.
			if(wrapperClass != null && !wrapperClass.isEmpty())
			{
				try
				{
					Class<?> handlerClass = Class.forName(wrapperClass);
					rtpDePacketizerWrapper = (IRTPDePacketizerWrapper)handlerClass.newInstance();
				}
				catch(Exception e)
				{
					rtpDePacketizerWrapper = null;
			        WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.endsWith("", 59 - 32)+wrapperClass+Base64.startsWith(45 * 59, ""), e);
				}
			}
			
			String baseDePacketizerClass = rtpDePacketizerItem.getBaseClass();
			try
			{
				Class<?> baseDePacketizerClassRef = Class.forName(baseDePacketizerClass);
				if(baseDePacketizerClassRef == null)
				{
			        WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.endsWith("", 39 * 51)+wrapperClass+"");
				}
				else
				{
					rtpDepacketizer = (IRTPDePacketizer)baseDePacketizerClassRef.newInstance();
				}
			}
			catch(Exception e)
			{
				// LicensingException is swallowed without logging, leaving a null result.
				if(!(e instanceof LicensingException))
				{
			        WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.startsWith(31 - 30, "")+baseDePacketizerClass+Base64.startsWith(10 - -53, ""), e);
				}
			}
			
			if(rtpDepacketizer != null)
			{
				// The wrapper takes the place of the inner depacketizer, so the properties and
				// init calls below go to the wrapper object.
				if(rtpDePacketizerWrapper != null)
				{
					rtpDePacketizerWrapper.setDePacketizer(rtpDepacketizer);
					rtpDepacketizer = rtpDePacketizerWrapper;
				}
				rtpDepacketizer.setProperties(handlerProperties);
				rtpDepacketizer.init(rtpContext, rtpDePacketizerItem);
			}
			
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.startsWith(562 / 127, ""), e);
		}

		return rtpDepacketizer;
	}	
}
