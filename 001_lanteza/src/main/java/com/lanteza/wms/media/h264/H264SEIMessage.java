package com.lanteza.wms.media.h264;

// one SEI message (payload type and unescaped payload) of an H.264 SEI NAL unit
public class H264SEIMessage
{
	private int payloadType = 0;
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;
	// the index of the SEI NAL unit it came from, -1 for a message made here
	private int seiUnitID = -1;

	public H264SEIMessage(int payloadType, byte[] buffer, int offset, int len)
	{
		this.payloadType = payloadType;
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}

	public int getSEIUnitID()
	{
		return seiUnitID;
	}

	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}
}
