/*
 * Runs a daemon thread for one HTTP push publisher that polls every 250 ms. Each pass looks up the
 * source stream's packetizer and asks the builder for an output item of the chunks after the last
 * one sent. The builder then sends that item over an HTTP reader that is kept across passes. A
 * change of packetizer resets the builder and the sent position. disconnect clears the running
 * flag and interrupts the thread, which closes the reader as it exits; the thread starts in the
 * constructor.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * The thread of an HTTP push publisher: it watches the packetizer of the source stream and, each time new
 * chunks are there, has the builder make an output item of them and send it to the ingest server.
 */
public class PushPublishHTTPPusher implements Runnable
{
	public static final Class<PushPublishHTTPPusher> CLASS = PushPublishHTTPPusher.class;
	public static final int DEFAULT_RETRYCOUNT = 3;
	public static final int SLEEPMILLIS = 250;

	private IPushPublishHTTPOutputBuilder builder = null;
	private Thread thread = null;
	private boolean running = true;
	private int retryCount = DEFAULT_RETRYCOUNT;
	private Object lock = new Object();
	private ILiveStreamPacketizer lastPacketizer = null;
	/**
	 * -1 means nothing has been sent, so any last chunk id of 0 or more counts as new. Only the
	 * pusher thread touches it.
	 */
	private int lastSentChunkId = -1;
	private HTTPByteReader httpByteReader = null;

	public PushPublishHTTPPusher(IPushPublishHTTPOutputBuilder builder, String name)
	{
		this.builder = builder;
		// Marked daemon so it does not keep the JVM alive; run may start before the constructor
		// returns.
		thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	public int getRetryCount()
	{
		return retryCount;
	}

	public ILiveStreamPacketizer getLastPacketizer()
	{
		synchronized (lock)
		{
			return lastPacketizer;
		}
	}

	public void disconnect()
	{
		synchronized (lock)
		{
			running = false;
		}
		// Interrupting cuts the sleep short; an interrupt during a pass makes the next sleep
		// throw, which ends the loop.
		thread.interrupt();
	}

	private boolean isRunning()
	{
		synchronized (lock)
		{
			return running;
		}
	}

	public void run()
	{
		while (isRunning())
		{
			try
			{
				pushNewChunks();
			}
			catch (Exception e)
			{
				// After a failed pass lastSentChunkId is unchanged, so the same chunks are offered
				// again on the next pass.
				WMSLoggerFactory.getLogger(CLASS).error("PushPublishHTTPPusher.run[" + builder.getContextStr() + "]: ", e);
			}

			try
			{
				Thread.sleep(SLEEPMILLIS);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}

		if (httpByteReader != null)
			httpByteReader.close();
	}

	/** sends the chunks that the packetizer of the source stream made since the last pass */
	private void pushNewChunks()
	{
		ILiveStreamPacketizer packetizer = builder.getAppInstance().getStreams().getLiveStreamPacketizer(builder.getSrcStreamName(), builder.getLiveStreamPacketizerName(), false);
		if (packetizer == null)
			return;

		// A different packetizer instance restarts numbering: the builder is reset and
		// lastSentChunkId returns to -1.
		if (packetizer != getLastPacketizer())
		{
			builder.resetNewPacketizer(packetizer);
			synchronized (lock)
			{
				lastPacketizer = packetizer;
			}
			lastSentChunkId = -1;
		}

		PushPublishHTTPOutputItem outputItem = null;
		int lastChunkId = -1;
		// The last id and the item come from one snapshot taken under the builder's playlist lock;
		// the send happens outside that lock.
		synchronized (builder.getPlaylistLock(packetizer))
		{
			lastChunkId = builder.getLastChunkId(packetizer);
			// Example: with last sent 7 and the packetizer at 7, nothing happens. At 9, the item
			// holds the chunks after 7, and 9 is recorded once the send returns.
			if (lastChunkId <= lastSentChunkId)
				return;
			outputItem = builder.createOutputItem(packetizer, lastSentChunkId);
		}
		if (outputItem == null)
			return;

		if (httpByteReader == null)
		{
			httpByteReader = new HTTPByteReader(builder.getIngressDomain(), builder.getIngressPort());
			httpByteReader.setMaxRetries(retryCount);
		}
		builder.sendOutput(outputItem, httpByteReader, builder.getChunkDurationTarget(packetizer));
		lastSentChunkId = lastChunkId;
	}
}
