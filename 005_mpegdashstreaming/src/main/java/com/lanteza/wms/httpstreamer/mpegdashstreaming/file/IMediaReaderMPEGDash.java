/*
 * Declares a DASH media reader: init and open name the media by base path and name, indexFile
 * fills an index item, fillChunk fills a chunk for an item and one of its entries, and close ends
 * it.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaReaderMPEGDash
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);

	public void open(String basePath, String mediaName);

	public void close();

	public void indexFile(HTTPStreamerMPEGDashIndexItem item);

	public void fillChunk(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem iitem, MPEGDashDashChunk chunk);
}
