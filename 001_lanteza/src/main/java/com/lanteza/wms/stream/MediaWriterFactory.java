package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;

// makes the media writer of a file type from the virtual host's media writer list, writing the given stream
public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriters, String mediaWriterType, IMediaStream stream)
	{
		MediaWriterItem item = mediaWriters.getMediaWriterDef(mediaWriterType == null ? null : mediaWriterType.toLowerCase());
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error("MediaWriterFactory.getInstance: media writer not found: " + mediaWriterType);
			return null;
		}

		IMediaWriter writer = null;
		try
		{
			writer = (IMediaWriter) Class.forName(item.getBaseClass()).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error("MediaWriterFactory.getInstance[" + item.getBaseClass() + "]: " + e.toString());
			return null;
		}
		writer.setMediaWriterItem(item);
		writer.setParent(stream);
		return writer;
	}
}
