/*
 * Looks up a reader definition by lower-cased type and creates its class by reflection. It then
 * gives the new reader the definition and a property set merged from the definition and the
 * application instance.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

// makes the media reader of a file type (the stream's extension) from the virtual host's media reader list
public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String mediaReaderType)
	{
		// The type is lower-cased before the lookup, so only definitions keyed in lower case can
		// match. A null type finds nothing, is logged and returns null.
		MediaReaderItem item = mediaReaders.getMediaReaderDef(mediaReaderType == null ? null : mediaReaderType.toLowerCase());
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: media reader not found: " + mediaReaderType);
			return null;
		}

		IMediaReader reader = null;
		try
		{
			// Needs a public no-argument constructor. Any exception here, including a class that
			// is not an IMediaReader, is logged and yields null.
			reader = (IMediaReader) Class.forName(item.getBaseClass()).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance[" + item.getBaseClass() + "]: " + e.toString());
			return null;
		}

		// The definition's properties are cloned into a new set first, then the instance's reader
		// properties. With no instance, only the definition's apply.
		WMSProperties props = new WMSProperties();
		WMSProperties.cloneProperties(item.getProperties(), props);
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
		reader.setMediaReaderItem(item);
		reader.setProperties(props);
		// Listeners hear of the reader only after the item and the properties are set, and only
		// when an instance is given.
		if (appInstance != null)
			appInstance.notifyMediaReaderCreate(reader);
		return reader;
	}
}
