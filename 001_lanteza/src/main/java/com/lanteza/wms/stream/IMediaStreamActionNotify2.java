/*
 * Adds callbacks for metadata packets and a raw form of pause to the base stream callbacks.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
	public void onPauseRaw(IMediaStream stream, boolean isPause, double location);
}
