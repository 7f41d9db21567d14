package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting for a decoder, with the time it was queued (read by the behind filter).
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = System.currentTimeMillis();

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
	}
}
