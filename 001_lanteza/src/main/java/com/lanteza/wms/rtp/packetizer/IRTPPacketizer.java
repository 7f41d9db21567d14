/*
 * Contract for a packetizer that writes a stream's media packets as RTP for a track of a session.
 * It is initialized per session, supplies the track's describe info from stream packets, and takes
 * each media packet with its timecode, writing to an output stream. It also flushes on request and
 * exposes the payload type, RTP wrapping, the packet, byte and RTCP octet counts, and the sequence
 * number.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfPacket, AMFPacket amfConfigPacket, int arg1, int arg2);
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket mediaPacket, AMFPacket leader);
	// returns the bytes sent
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);
	public boolean isRTPWrapped();
	public void setRTPWrapped(boolean rtpWrapped);
	public int getSDPTypeId();
	public void setSDPTypeId(int sdpTypeId);
	public long getPacketCount();
	public long getByteCount();
	public long getRTCPOctetCount();
	public void resetSequence();
	public int getNextSequence();
}
