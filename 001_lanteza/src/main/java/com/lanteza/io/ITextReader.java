/*
 * Declares a character reader for text files whose init takes the base path and media name but,
 * unlike the random access readers, no extension; read fills a char array at an offset and returns
 * a count.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Character reading of a text file (captions and the like).
 */
public interface ITextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);
	public void open() throws IOException;
	public int read(char cbuf[], int off, int len) throws IOException;
	public boolean ready() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public String getBasePath();
	public String getMediaName();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
}
