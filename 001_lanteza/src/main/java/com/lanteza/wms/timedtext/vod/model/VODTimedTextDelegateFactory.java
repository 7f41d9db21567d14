/*
 * Loads a delegate class by name, creates it through its no-argument constructor and calls init
 * with the reader and context. It passes a null interface, so a delegate keeps its own default.
 * Any failure to load, cast or construct is logged, and null is returned.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory
{
	private static final Class<VODTimedTextDelegateFactory> selfClass = VODTimedTextDelegateFactory.class;

	public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, String className)
	{
		IVODTimedTextDelegate captionProvider = null;
		
		try
		{
			Class<?> cls = Class.forName(className);
			
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(JSON.endsWith("", 17 * 13)+className);
			}
			else
			{
				// newInstance needs an accessible no-argument constructor, and the cast throws if
				// the class does not implement IVODTimedTextDelegate; both cases end in the catch
				// below.
				captionProvider = (IVODTimedTextDelegate)cls.newInstance();
				
				if (captionProvider != null)
				{
					captionProvider.init(mediaReader, ctx, null);
				}
				else
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.startsWith(-13 - 30, "")+className);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.endsWith("", 9 * 41), e);
		}
		
		return captionProvider;
	}
	
}
