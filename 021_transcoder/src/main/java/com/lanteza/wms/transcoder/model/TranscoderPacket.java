package com.lanteza.wms.transcoder.model;

/**
 * An encoded frame that the native codec library hands out (or takes in): its bytes, their
 * length, its timecode (milliseconds for video, samples for audio), the composition offset and
 * the FLV frame type (1 key frame, 2 inter frame).
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public long frameType = 0;

	public TranscoderPacket()
	{
	}

	public TranscoderPacket(byte[] buffer, long timecode, long frameType)
	{
		this.buffer = buffer;
		this.len = buffer.length;
		this.timecode = timecode;
		this.frameType = frameType;
	}
}
