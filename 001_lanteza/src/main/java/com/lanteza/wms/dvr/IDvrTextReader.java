/*
 * Declares a reader for text stored at a path inside an IDvrFileSystem. Init supplies the
 * application, stream, file system and path, and read fills a range of a char buffer and returns
 * an int count.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String path);
	public boolean exists();
	public long length();
	public void open() throws IOException;
	public int read(char[] cbuf, int off, int len) throws IOException;
	public void close() throws IOException;
}
