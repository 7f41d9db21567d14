/*
 * Declares byte-level output to one named chunk of a DVR file system: init with a chunk name, then
 * open, write byte ranges, close.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName);
	public void open() throws IOException;
	public void write(byte[] buffer, int offset, int length);
	public void close() throws IOException;
}
