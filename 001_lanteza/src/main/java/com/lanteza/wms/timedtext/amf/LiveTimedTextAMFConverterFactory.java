/*
 * Reflectively creates the named converter class and calls init with the context. Failures are
 * logged, not thrown. An unknown class or a wrong type yields null, while an exception from init
 * returns the created but uninitialised converter.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextAMFConverterFactory
{
	private static final Class<LiveTimedTextAMFConverterFactory> logClass = LiveTimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(ITimedTextContext context, String converterClassStr)
	{
		ITimedTextAMFConverter converter = null;
		try
		{
			converter = (ITimedTextAMFConverter)Class.forName(converterClassStr).newInstance();
			converter.init(context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("LiveTimedTextAMFConverterFactory.createInstance: " + converterClassStr, e);
		}
		return converter;
	}
}
