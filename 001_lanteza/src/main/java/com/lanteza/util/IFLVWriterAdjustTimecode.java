/*
 * Callback that may return a replacement data buffer, given the packet type and absolute timecode.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, byte packetType, long absTimecode);
}
