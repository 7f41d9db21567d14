package com.lanteza.wms.dvr.io;

import com.lanteza.io.DirectTextFileReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Reads a DVR manifest text file of a DVR file system.
 */
public class DvrDirectTextReader extends DirectTextFileReader implements IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String path)
	{
		init(appInstance, stream, fileSystem.getBasePath(), path);
	}
}
