/*
 * Decides, per recorder name and stream, whether that stream is DVR recorded.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorderControl
{
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream);
}
