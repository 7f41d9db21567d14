/*
 * Turns the packets gathered in a DvrPacketHolder into one DvrChunk per track, with start time,
 * sequence number and duration; onMetaData chunks take a single packet instead.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long outgoingStartTime, int sequenceNumber, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrVideoChunk(long outgoingStartTime, int sequenceNumber, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrDataChunk(long outgoingStartTime, int sequenceNumber, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrOnMetadataChunk(long outgoingStartTime, long packetTimestamp, AMFPacket packet);
}
