/*
 * Keeps, under a lock on the recorders map, each application instance's recorders by stream name
 * together with one StreamListener per instance. The first startRecording for an instance creates
 * that listener and adds it to the instance; from then on it attaches itself to each stream the
 * instance creates and turns publish and unpublish events into calls on the recorder found by
 * stream name. startRecording and stopRecording change the maps; the listener and the getters only
 * read them.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

/**
 * The stream recorders of a virtual host, by application instance and stream name. A recorder
 * records while its stream is published: it starts at once if the stream is published already,
 * else when the stream is published, stops when it is unpublished and starts again when it is
 * published again, until it is stopped.
 */
public class LiveStreamRecordManager implements ILiveStreamRecordManager
{
	/**
	 * Set by init and read in this class only by toString.
	 */
	private IVHost vhost = null;
	/**
	 * Guarded by synchronizing on this map, and that lock covers streamListeners as well.
	 */
	private Map<IApplicationInstance, Map<String, IStreamRecorder>> recorders = new HashMap<IApplicationInstance, Map<String, IStreamRecorder>>();
	private Map<IApplicationInstance, StreamListener> streamListeners = new HashMap<IApplicationInstance, StreamListener>();

	class StreamListener implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		private IApplicationInstance appInstance = null;

		StreamListener(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		@Override
		public void onMediaStreamCreate(IMediaStream stream)
		{
			stream.addClientListener(this);
		}

		@Override
		public void onMediaStreamDestroy(IMediaStream stream)
		{
			stream.removeClientListener(this);
		}

		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			// A publish of a name with no registered recorder is ignored.
			IStreamRecorder recorder = getRecorder(appInstance, streamName);
			if (recorder == null)
				return;
			// A recorder still holding a different stream switches to the new one; with no stream
			// (never started, or cleared by unpublish) or the same stream, it takes the stream and
			// starts.
			if (recorder.getStream() != null && recorder.getStream() != stream)
				recorder.switchRecorder(stream);
			else
			{
				recorder.setStream(stream);
				recorder.startRecorder();
			}
		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			IStreamRecorder recorder = getRecorder(appInstance, streamName);
			// Only the unpublish of the recorder's own stream stops it, so after a switch the old
			// stream's unpublish is ignored; clearing the stream sends the next publish down the
			// start path.
			if (recorder == null || recorder.getStream() != stream)
				return;
			recorder.stopRecorder();
			recorder.setStream(null);
		}

		/**
		 * Play, seek, pause and stop do not affect recording.
		 */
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

	@Override
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	@Override
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params)
	{
		// Removes and stops any recorder already under this name, so each name has at most one.
		stopRecording(appInstance, streamName);

		IStreamRecorder recorder = new StreamRecorder(appInstance, streamName, params);
		StreamListener streamListener = null;
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders == null)
			{
				appRecorders = new HashMap<String, IStreamRecorder>();
				recorders.put(appInstance, appRecorders);
				// Only the instance's first recorder creates and adds a listener; later ones reuse
				// the stored one.
				streamListener = new StreamListener(appInstance);
				streamListeners.put(appInstance, streamListener);
				appInstance.addMediaStreamListener(streamListener);
			}
			else
				streamListener = streamListeners.get(appInstance);
			appRecorders.put(streamName, recorder);
		}

		// Runs outside the lock, before any startRecorder call this method makes.
		recorder.createRecorder();
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
		{
			// A stream that already exists was created before the listener could hear it, so
			// onMediaStreamCreate never attached it; attaching here lets its later unpublish and
			// publish reach the recorder.
			stream.addClientListener(streamListener);
			recorder.setStream(stream);
			recorder.startRecorder();
		}
	}

	@Override
	public void stopRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = null;
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders != null)
				recorder = appRecorders.remove(streamName);
		}
		// A recorder waiting for a publish holds no stream, so it is only removed, not stopped.
		if (recorder != null && recorder.getStream() != null)
			recorder.stopRecorder();
	}

	@Override
	public void splitRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = getRecorder(appInstance, streamName);
		if (recorder != null)
			recorder.splitRecorder();
	}

	@Override
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName)
	{
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			return appRecorders == null ? null : appRecorders.get(streamName);
		}
	}

	/** @return a copy of the recorders of the application instance, by stream name */
	@Override
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance)
	{
		// Callers get a snapshot they can read without the lock; changing it does not change the
		// manager.
		Map<String, IStreamRecorder> recordersMap = new HashMap<String, IStreamRecorder>();
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders != null)
				recordersMap.putAll(appRecorders);
		}
		return recordersMap;
	}

	@Override
	public String toString()
	{
		return "{LiveStreamRecordManager: vhost:" + (vhost == null ? null : vhost.getName()) + "}";
	}
}
