/*
 * Creates a CEA-608 converter by class name through reflection, which needs a public no-argument
 * constructor, and then calls init with the media reader context.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextCEA608ConverterFactory
{
	private final static Class<TimedTextCEA608ConverterFactory> logClass = TimedTextCEA608ConverterFactory.class;

	public static ITimedTextCEA608Converter createInstance(TimedTextMediaReaderContext ctx, String converterClass)
	{
		ITimedTextCEA608Converter converter = null;
		try
		{
			converter = (ITimedTextCEA608Converter)Class.forName(converterClass).newInstance();
			converter.init(ctx);
		}
		catch (Exception ex)
		{
			// A failed load, instantiation or cast is logged, not thrown, and leaves the result
			// null.
			WMSLoggerFactory.getLogger(logClass).error("TimedTextCEA608ConverterFactory.createInstance: " + converterClass, ex);
		}
		return converter;
	}
}
