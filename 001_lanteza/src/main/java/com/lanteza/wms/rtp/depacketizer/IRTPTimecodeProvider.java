/*
 * Supplies an adjusted timecode for a given RTP track.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPTimecodeProvider
{
	public long getAdjTimecode(RTPTrack rtpTrack);
}
