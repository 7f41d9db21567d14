/*
 * Builds a live WebVTT converter from a class name given at run time. The class is loaded by name,
 * instantiated through its no-argument constructor, cast to the converter interface and
 * initialized with the timed-text context. Failures are logged, and the method then returns null
 * or whatever was created, so callers must check the result.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextWebVTTConverterFactory
{
    private static final Class<LiveTimedTextWebVTTConverterFactory> logClass = LiveTimedTextWebVTTConverterFactory.class;
    
    public static ITimedTextWebVTTConverter createInstance(ITimedTextContext context, String converterClassStr)
    {
        ITimedTextWebVTTConverter liveWebVTTConverter = null;
        
        try
        {
            // Class.forName throws instead of returning null for an unknown name, so a missing
            // class reaches the catch block.
            Class<?> embeddedPluginClass = Class.forName(converterClassStr);
            if (embeddedPluginClass == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(Base64.startsWith(19*37, "")+converterClassStr);             
            }
            else
            {
                // Needs an accessible no-argument constructor; a class that does not implement the
                // converter interface raises ClassCastException, which is also caught below.
                liveWebVTTConverter = (ITimedTextWebVTTConverter)embeddedPluginClass.newInstance();
                if (liveWebVTTConverter == null)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(Base64.startsWith(-49-15, "")+converterClassStr);
                }
                else
                {
                	liveWebVTTConverter.init(context);                	
                }
            }
            
        }
        catch (Exception e)
        {
            // Loading, instantiation and cast failures all end here and are logged with the
            // exception.
            WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 41*13), e);
        }
        
        return liveWebVTTConverter;
    }
}
