/*
 * A depacketizer that wraps another one, which is set through setDePacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
