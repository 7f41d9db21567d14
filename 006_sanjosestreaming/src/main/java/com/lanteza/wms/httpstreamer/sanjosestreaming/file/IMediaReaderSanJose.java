/*
 * Declares an HDS media reader that indexes a file into an index item, fills a packetizer chunk
 * for one entry at a given bps, and closes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);

	public void fillChunk(HTTPStreamerSanJoseIndexItem mediaIndexItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int bps);

	public void close();
}
