/*
 * Binds a direct random access reader to one chunk file. init asks the DVR file system for the
 * chunk's absolute path, wraps it in a File, and stores that path, the base path and the chunk
 * name in inherited fields.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

/**
 * Reads a DVR chunk file of a DVR file system.
 */
public class DvrDirectChunkReader extends DirectRandomAccessReader implements IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName)
	{
		this.file = new File(fileSystem.getAbsolutePath(chunkName));
		this.fullPath = file.getAbsolutePath();
		this.basePath = fileSystem.getBasePath();
		this.mediaName = chunkName;
	}
}
