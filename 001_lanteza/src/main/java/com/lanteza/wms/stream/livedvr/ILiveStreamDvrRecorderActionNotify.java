/*
 * Callbacks for a DVR recorder's creation and initialisation, both with the stream name, and for
 * its destruction.
 */
package com.lanteza.wms.stream.livedvr;

public interface ILiveStreamDvrRecorderActionNotify
{
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName);
	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName);
	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder);
}
