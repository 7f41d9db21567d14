/*
 * The parts of a media caster id string. It inherits the name field for the stream name and adds
 * the live stream packetizer and repeater, each null when absent, as filled in by
 * MediaCasterItem.parseIdString.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterStreamId extends MediaCasterItem
{
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
}
