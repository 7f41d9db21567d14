/*
 * Receives the byte buffers that MediaCasterSessionHandler passes on from a session.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	public void onData(ByteBuffer buffer);
}
