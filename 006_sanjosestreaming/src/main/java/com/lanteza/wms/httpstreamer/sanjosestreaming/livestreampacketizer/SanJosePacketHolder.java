/*
 * Holds one AMF packet queued for packetizing, with its type, codec, timecode, key and
 * codec-config flags, its counted data length, and optional codec info and metadata packet. Most
 * fields are set with plain setters after construction. toString prints type, codec, a label for
 * the config flag, timecode and dataLen.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder
{
	/**
	 * The media packet itself; metaDataPacket below is a separate optional packet that travels
	 * with it.
	 */
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	/**
	 * Leaves every field at its default, including a dataLen of 0.
	 */
	public SanJosePacketHolder()
	{
	}

	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		// Only media payload counts toward dataLen: a 500-byte media packet gives 500, while a
		// codec-config packet or a null packet gives 0.
		if(packet != null && !codecConfig)
			dataLen += packet.getSize();
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDuration()
	{
		return duration;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	public int getType()
	{
		return type;
	}
	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	@Override
	public String toString()
	{	
		
		// The format string has five slots, and the config flag chooses one of two labels.
		return String.format(JSON.endsWith("", 211 / 39), type, codec, codecConfig?Base64.startsWith(10 + 21, ""):Base64.startsWith(108 + 72, ""), timecode, dataLen);
	}
	
}
