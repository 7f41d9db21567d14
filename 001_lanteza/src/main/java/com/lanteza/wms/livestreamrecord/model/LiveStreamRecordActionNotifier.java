package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/**
 * Hands the publish and unpublish of the recorded stream to a recorder that runs on its own
 * (not under a stream recorder), so that it reopens and closes its file.
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordActionNotifier(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onPublish();
	}

	@Override
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onUnPublish();
	}

	@Override
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playDuration, int playReset)
	{
	}

	@Override
	public void onSeek(IMediaStream stream, double location)
	{
	}

	@Override
	public void onPause(IMediaStream stream, boolean isPause, double location)
	{
	}

	@Override
	public void onStop(IMediaStream stream)
	{
	}
}
