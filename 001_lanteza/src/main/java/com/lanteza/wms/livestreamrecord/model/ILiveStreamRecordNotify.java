/*
 * Receives the recording each time one of its segments starts or ends.
 */
package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordNotify
{
	public void onSegmentStart(ILiveStreamRecord liveStreamRecord);
	public void onSegmentEnd(ILiveStreamRecord liveStreamRecord);
}
