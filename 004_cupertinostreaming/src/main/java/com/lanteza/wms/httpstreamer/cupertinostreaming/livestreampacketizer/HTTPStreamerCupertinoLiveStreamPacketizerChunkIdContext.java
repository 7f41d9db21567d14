/*
 * Mutable pair of a chunk index and a timecode. Both start at -1 so a caller can tell that nothing
 * has been set yet.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext
{
	private long chunkIndex = -1;
	private long timecode = -1;

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(long chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
