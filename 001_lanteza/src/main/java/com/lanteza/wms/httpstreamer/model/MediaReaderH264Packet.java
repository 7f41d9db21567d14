package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A packet read from a file for an HTTP streaming chunk: the packet (absolute timecode in milliseconds), its
 * timecode in the timescale of the chunk's format, the file sample and sample description it came from (-1 when
 * none) and the offset of the media data behind the packet's header bytes.
 */
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	private long sample = -1;
	private long sampleDesc = -1;
	private int dataOffset = 0;
	private boolean keyFrame = false;

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, long sample, int dataOffset, boolean keyFrame)
	{
		this(packet, timecodeAlt, sample, -1, dataOffset, keyFrame);
	}

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, long sample, long sampleDesc, int dataOffset, boolean keyFrame)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.sample = sample;
		this.sampleDesc = sampleDesc;
		this.dataOffset = dataOffset;
		this.keyFrame = keyFrame;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		return packet.getType();
	}

	public long getTimecode()
	{
		return packet.getAbsTimecode();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public long getSample()
	{
		return sample;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}
}
