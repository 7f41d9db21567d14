/*
 * Reads timed text for a media item: after init and open it reports its path, extension and
 * whether the contents are valid, and returns the parsed representation.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public boolean exists();
	public void open();
	public void close();
	public boolean isOpen();
	public String getPath();
	public String getMediaExtension();
	public boolean hasValidContents();
	public TimedTextRepresentation getTimedText();
}
