/*
 * Declares a writer for text stored at a path inside an IDvrFileSystem. Init supplies the context
 * and path, setAppend picks appending or not, and write takes whole strings.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String path);
	public void setAppend(boolean append);
	public void open() throws IOException;
	public void write(String str) throws IOException;
	public void close() throws IOException;
}
