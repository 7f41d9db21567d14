/*
 * Maps a timecode to a chunk group time and identifier, with a settable group duration.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timecode);
	public long calculateChunkGroupTime(long timecode);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int duration);
}
