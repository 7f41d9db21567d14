package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * The extended (rolled over) sequence number of the last RTP packet handed in.
 */
public class RTPSequence
{
	private RolloverLong sequence = new RolloverLong(16);

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (length >= 4)
			sequence.set(((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff));
	}

	public long longValue()
	{
		return sequence.get();
	}
}
