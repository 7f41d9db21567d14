/*
 * Creates a WebVTT converter from a class name: the class is loaded, instantiated through its
 * no-argument constructor, cast to the converter interface and initialised with the given context.
 * Any failure is logged and the result may be null.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory
{
	private final static Class<TimedTextWebVTTConverterFactory> logClass = TimedTextWebVTTConverterFactory.class;
	
	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext ctx, String converterClass)
	{
		ITimedTextWebVTTConverter converter = null;
		
		try
		{
			Class c = Class.forName(converterClass);
			
			if(c == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", -9 + 72) + converterClass);
				return converter;
			}
			
			// A class that does not implement the interface fails the cast here and is caught
			// below, returning null.
			converter = (ITimedTextWebVTTConverter) c.newInstance();
			if(converter == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.startsWith(43 - 46, "") + converterClass);
				return converter;
			}
			// If init throws, the already-built instance is still returned after the error is
			// logged.
			converter.init(ctx);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 53 - 11), ex );
		}
		return converter;
	}
}
