/*
 * Maps a stream to the file it reads from or writes to, either from the stream alone or from an
 * explicit name, extension and query.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query);
}
