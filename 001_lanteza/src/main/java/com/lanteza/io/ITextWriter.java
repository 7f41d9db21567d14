/*
 * Declares a text file writer with the same init and file queries as ITextReader, writing both raw
 * bytes and characters, with an append flag read and set through isAppend and setAppend. The char
 * and String writes may throw IOException, while the byte write declares none.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Character writing of a text file.
 */
public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public String getBasePath();
	public String getMediaName();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
	public void write(byte[] buffer, int offset, int length);
	public boolean isAppend();
	public void setAppend(boolean append);
	public void write(char[] cbuf) throws IOException;
	public void write(char[] cbuf, int off, int len) throws IOException;
	public void write(String str) throws IOException;
	public void write(String str, int off, int len) throws IOException;
}
