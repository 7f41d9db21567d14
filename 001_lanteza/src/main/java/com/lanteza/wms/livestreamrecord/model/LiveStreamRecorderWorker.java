package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The thread of a recorder: it writes the stream's new packets until it is asked to quit, then
 * closes the recording.
 */
public class LiveStreamRecorderWorker extends Thread
{
	public static final int WORK_INTERVAL = 50;

	private LiveStreamRecorderBase recorder = null;
	private boolean quit = false;
	private boolean running = true;

	public LiveStreamRecorderWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	public synchronized void quit()
	{
		quit = true;
	}

	public synchronized boolean running()
	{
		return running;
	}

	private synchronized boolean isQuit()
	{
		return quit;
	}

	@Override
	public void run()
	{
		try
		{
			while (!isQuit())
			{
				recorder.work();
				if (isQuit())
					break;
				Thread.sleep(WORK_INTERVAL);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run", e);
		}
		finally
		{
			try
			{
				recorder.workStop();
			}
			finally
			{
				synchronized (this)
				{
					running = false;
				}
			}
		}
	}
}
