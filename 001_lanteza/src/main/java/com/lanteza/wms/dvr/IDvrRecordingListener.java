/*
 * Gets notified of each recording state change of a store, and of time resets with the timecode,
 * wall clock and time map record.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);
	public void recordingPaused(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingStopped(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	public void timeReset(IDvrStreamStore store, long timecode, long wallclock, TimeMapRecord timeMapEntry);
}
