package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * A data track fragment that is waiting for its header: start time and duration (100ns units) and its text payload.
 */
public class SmoothStreamingPendingDataFragment
{
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
