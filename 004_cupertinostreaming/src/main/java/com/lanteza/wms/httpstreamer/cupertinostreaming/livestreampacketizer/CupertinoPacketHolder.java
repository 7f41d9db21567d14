/*
 * Holds either one AMF media packet with its type, codec, timecodes and flags, or a group of such
 * holders built through addHolder. A group takes its packet and timecodes from its first member.
 * Its duration is the distance from that first timecode to the last one added. packetCount and
 * dataLen add up only members that are not codec configuration. dataLen counts packet bytes plus
 * extra bytes for one audio codec.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;			
	/**
	 * Starts at -1 until setSample is called.
	 */
	private long sample = -1;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	
	private IMediaCodecInfo codecInfo = null;
	
	public CupertinoPacketHolder()
	{
	}

	public CupertinoPacketHolder(AMFPacket packet, long timecodeMS)
	{
		this.packet = packet;
		this.timecode90 = timecodeMS; 	
		
		if (packet != null)
		{
			// Counted here whatever the packet carries, whereas the six-argument constructor skips
			// codec-config packets.
			dataLen += getDataLength(packet);
		}
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		
		if (packet != null && !codecConfig)
		{
			dataLen += getDataLength(packet);
		}
	}
	
	// audio packets (type 8) with codec 10 take 5 extra bytes
	private final int getDataLength(AMFPacket packet)
	{
		int dataLen = packet.getSize();
		
		if (packet.getType() == 8)
		{
			if (FLVUtils.getAudioCodec(packet) == 10)
				dataLen += 5;
		}
	
		return dataLen;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}
	
	public void addHolder(CupertinoPacketHolder cupertinoHolder)
	{
		if (holders == null)
		{
			holders = new ArrayList<CupertinoPacketHolder>();
		}
				
		holders.add(cupertinoHolder);

		// Codec-config members join the list but add nothing to packetCount or dataLen.
		if (!cupertinoHolder.isCodecConfig())
		{
			packetCount++;
			dataLen += getDataLength(cupertinoHolder.getPacket());
		}
				
		// The first member sets the group's packet and timecodes, and duration stays 0.
		if (holders.size() == 1)
		{
			packet = cupertinoHolder.packet;
			timecode = cupertinoHolder.timecode;
			timecode90 = cupertinoHolder.timecode90;
		}
		else if (holders.size() > 1)
		{
			// Example: first timecode 1000, then members at 1040 and 1080 give durations 40 and
			// 80. A member earlier than the first sets duration to the previous duration plus 47,
			// and the result is capped at Integer.MAX_VALUE before the int cast.
			long d = cupertinoHolder.timecode - timecode;
			if (d < 0)
				d = duration+47;
			if (d > Integer.MAX_VALUE)
				d = Integer.MAX_VALUE;
			duration = (int)d;
		}
	}

	public boolean isGroup()
	{
		// True once any member has been added, because the list is created lazily on the first
		// addHolder.
		return holders != null;
	}

	public int getDuration()
	{
		return duration;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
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

	@Override
	public String toString()
    {
        // Formats ten fields in the order type, codec, codecConfig, key, timecode, timecode90,
        // duration, packetCount, forceFlush, dataLen.
        return String.format(Base64.startsWith(19 * 41, ""), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
    }

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
