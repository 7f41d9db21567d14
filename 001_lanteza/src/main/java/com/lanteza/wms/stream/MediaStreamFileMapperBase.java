/*
 * The read and write paths both end in toFile. They differ only in whether the reader list or the
 * writer list supplies the file extension. The one-argument forms take the name, extension and
 * query from the stream itself.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

// maps a stream to its file in the application instance's storage folder: its name, with the file
// extension of the reader (or writer) of its type added where the name lacks it
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		// The stream's extension, lower-cased, picks the reader definition. With no match, the raw
		// extension is used as the file extension instead.
		MediaReaderItem item = appInstance.getVHost().getMediaReaders().getMediaReaderDef(ext == null ? null : ext.toLowerCase());
		// A matching definition with a null file extension leads to no extension being added.
		return toFile(appInstance, name, item == null ? ext : item.getFileExtension());
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		MediaWriterItem item = appInstance.getVHost().getMediaWriters().getMediaWriterDef(ext == null ? null : ext.toLowerCase());
		return toFile(appInstance, name, item == null ? ext : item.getFileExtension());
	}

	private File toFile(IApplicationInstance appInstance, String name, String fileExt)
	{
		// A null name gives a null file rather than a path.
		if (name == null)
			return null;
		String fileName = name;
		// Example: name "clip" with extension "mp4" gives "clip.mp4". "Clip.MP4" stays as it is,
		// since the check ignores case. A null or empty extension adds nothing.
		if (fileExt != null && fileExt.length() > 0 && !fileName.toLowerCase().endsWith("." + fileExt.toLowerCase()))
			fileName += "." + fileExt;
		return new File(appInstance.getStreamStoragePath(), fileName);
	}
}
