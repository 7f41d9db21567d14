/*
 * Receives RTCP events of an RTP track, such as SDES items with their timecode, and is given a
 * timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider);
	public void onSDES(RTPTrack rtpTrack, long timecode, Map<String, String> items);
}
