package com.lanteza.wms.dvr.io;

import com.lanteza.io.DirectTextFileWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Writes a DVR manifest text file of a DVR file system.
 */
public class DvrDirectTextWriter extends DirectTextFileWriter implements IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String path)
	{
		init(appInstance, stream, fileSystem.getBasePath(), path);
	}
}
