/*
 * Builds a ready-to-use timed text reader for a caption source. The short getInstance looks up the
 * reader definition registered for mediaReadType on the application's virtual host and passes it
 * to the long form. The long form has createReader load the definition's base class by name,
 * instantiate it, and hand it the definition and merged properties. It then attaches a fresh
 * disconnected media stream named after the media and calls init on the reader. Missing inputs and
 * class-loading failures yield null.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

/*
 * Factory for creating and initializing ITimedTextReader instances
 */

public class TimedTextReaderFactory
{
    private static final Class<TimedTextReaderFactory> loggerClass = TimedTextReaderFactory.class;

    /**
     * Returns null when apiInstance or mediaReaderItem is null, or when createReader returns null.
     * Otherwise the reader comes back with setMediaReaderItem, setProperties and init already
     * called on it.
     */
    public static ITimedTextReader getInstance(
            IApplicationInstance apiInstance,
            MediaReaderItem mediaReaderItem,
            String filePath,
            String mediaName,
            String mediaReadType)
    {
    	ITimedTextReader timedTextReader = null;

        if ((apiInstance != null) && (mediaReaderItem != null)) {
                
        	// createReader must run before init because it sets the MediaReaderItem.
        	// TimedTextReaderBase.init reads that item's file extension, so calling init first
        	// would dereference a null item.
        	timedTextReader = createReader(apiInstance, mediaReaderItem);
            if (timedTextReader != null) 
            {
                MediaStreamMap mediaStreamMap = apiInstance.getStreams();
                // The reader gets its own MediaStreamDisconnected, set up with the application's
                // stream map and an empty WMSProperties. TimedTextReaderBase.init then uses this
                // non-null stream as its lock object.
                IMediaStream mediaStream = new MediaStreamDisconnected();
                WMSProperties props = new WMSProperties();
                
                mediaStream.init(mediaStreamMap, 0, props);
                mediaStream.setName(mediaName, null, mediaReadType, null, 0.0, -1.0, 1);
                
                // Initialize the appropriate TimedTextReader instance
                timedTextReader.init(apiInstance, mediaStream, mediaReadType, filePath, mediaName);                
            }
        }
        return timedTextReader;
    }
    
    public static ITimedTextReader getInstance(IApplicationInstance apiInstance, String filePath, String mediaName, String mediaReadType)
    {
    	// A null application or virtual host returns null before any lookup is tried.
    	if (apiInstance == null) {
    		return null;
    	}
    	
    	IVHost vhostInstance = apiInstance.getVHost();
    	if (vhostInstance == null) {
    		return null;
    	}

    	// The reader definition is chosen by mediaReadType. If the lookup yields null, the long
    	// form returns null.
    	MediaReaderItem mediaReaderItem = vhostInstance.getMediaReaders().getMediaReaderDef(mediaReadType);
    	return getInstance(apiInstance, mediaReaderItem, filePath, mediaName, mediaReadType);
    }
    
    /*
     * Helper Methods
     */
    
    @SuppressWarnings("unchecked")
	private static ITimedTextReader createReader(IApplicationInstance apiInstance, MediaReaderItem mediaReaderItem)
    {
        Class<ITimedTextReader> cls;

        ITimedTextReader timedTextReader = null;
        try
        {    
        	if(mediaReaderItem == null) {
                WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 9 * 15)+mediaReaderItem);
                return timedTextReader;
            }            	

            // The definition's base class names the concrete reader. It is loaded with
            // Class.forName and built through its no-argument constructor; a missing class or a
            // failing constructor lands in the catch below with the reader still null.
            String timedTextClassName = mediaReaderItem.getBaseClass();
            
            // Get Class
            cls = (Class<ITimedTextReader>)Class.forName(timedTextClassName);
            
            //  Create new instance
            timedTextReader = cls.newInstance();
            if (timedTextReader != null)
            {
            	// Verify ITimedTextReader interface implementation
                if(!(timedTextReader instanceof ITimedTextReader)) 
                {
                    WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(43 * 13, "")+cls+Base64.startsWith(797/127, ""));
                    return null;
                }
                
                // Prepare properties
                WMSProperties props = new WMSProperties();
                // Both property sets go through cloneProperties into one new object: the reader
                // definition's properties first, then the application's media reader properties.
                WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
                WMSProperties.cloneProperties(apiInstance.getMediaReaderProperties(), props);
                
                timedTextReader.setMediaReaderItem(mediaReaderItem);
                timedTextReader.setProperties(props);
            }
            else {
                
                WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 37 * 43) + cls + JSON.endsWith("", 59 * 21));
                return null;
            }
        }
        catch (Exception ex)
        {
            // After logging, the reader's current value is returned. It is null when the class
            // could not be loaded or instantiated.
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 112 + 13), ex);
        }

        return timedTextReader;
    }
}
