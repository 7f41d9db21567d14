/*
 * Callbacks for a stream recorder's listeners: one for each lifecycle call of IStreamRecorder,
 * with the new stream for a switch, and one at the start and end of each segment.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.stream.IMediaStream;

public interface IStreamRecorderActionNotify
{
	public void onCreateRecorder(IStreamRecorder recorder);
	public void onStartRecorder(IStreamRecorder recorder);
	public void onSplitRecorder(IStreamRecorder recorder);
	public void onSwitchRecorder(IStreamRecorder recorder, IMediaStream newStream);
	public void onStopRecorder(IStreamRecorder recorder);
	public void onSegmentStart(IStreamRecorder recorder);
	public void onSegmentEnd(IStreamRecorder recorder);
}
