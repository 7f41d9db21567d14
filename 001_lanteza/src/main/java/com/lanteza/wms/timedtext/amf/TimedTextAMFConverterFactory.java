/*
 * Does the same reflective creation as the live factory, but initialises with a media reader
 * context. Errors are logged. The result is null if creation or the cast fails, and the
 * uninitialised instance if init throws.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextAMFConverterFactory
{
	private final static Class<TimedTextAMFConverterFactory> logClass = TimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(TimedTextMediaReaderContext ctx, String converterClass)
	{
		ITimedTextAMFConverter converter = null;
		try
		{
			converter = (ITimedTextAMFConverter)Class.forName(converterClass).newInstance();
			converter.init(ctx);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error("TimedTextAMFConverterFactory.createInstance: " + converterClass, ex);
		}
		return converter;
	}
}
