/*
 * Plain holder: the owning live index is fixed by the constructor, while the stream name and
 * bitrate start as null and 0 and are set afterwards by whoever builds the index.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One live rendition of an HDS live index: its stream name and bitrate.
 */
public class HTTPStreamerSanJoseLiveIndexItem
{
	private HTTPStreamerSanJoseLiveIndex index = null;
	private String streamName = null;
	private long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseLiveIndex getIndex()
	{
		return index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
