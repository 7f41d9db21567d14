package com.lanteza.wms.livestreamrecord.model;

/**
 * Runs on the virtual host's thread pool when the segment schedule of a recorder fires and
 * starts its next segment.
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordCronEventWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public void run()
	{
		recorder.splitRecordingNow();
	}
}
