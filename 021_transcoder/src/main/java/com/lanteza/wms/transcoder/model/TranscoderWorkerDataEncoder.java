/*
 * Forwards data packets and metadata for one named destination without transcoding them. Producers
 * append holders to frameQueue under the session data's lock, which init installs as this worker's
 * lock, and then call runIfNeeded. run takes holders one at a time and sends each outside the
 * lock, either through the session's packet sorter or directly to the destination's publisher, and
 * follows each with a metadata update. A run ends when the worker is inactive, the queue is empty
 * or the cycle limit is passed, and it schedules itself again if work remains.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	private long lastTimecode = -1;
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	
	private ITranscoderWorkerSorterSender sorterSender = null;
	
	/**
	 * The session data lock is swapped in after super.init, so this worker shares one monitor with
	 * the session data; the add methods then queue frames under that shared lock.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);

		this.name = destinationData.getDestination().getName();

		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(name);
		sorterSender = transcodingSession.getSortAdderWorker(name);
		
		lock = sessionData.getLock();
		
		passThrough = destinationData.isPassThrough();
		
		this.destinationData = destinationData;
	}

	/**
	 * Queues a metadata packet with its timecode; run hands it to the destination's
	 * updateOnMetadata.
	 */
	public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isSetDataFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet, timecode, isSetDataFrame));
			runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Metadata packets are dropped here; they reach the destination only through the two metadata
	 * methods above.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		if (!FLVUtils.isOnMetadataPacket(packet))
		{
			synchronized(lock)
			{
				frameQueue.add(new TranscoderEncodeFrameHolder(packet));
				runIfNeeded();
			}
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;

			if (frameQueue.size() > 0)
				return true;
			
			return false;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Returns false and logs when the destination throws, so one bad packet does not stop the run
	 * loop.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isSetDataFrame)
	{
		boolean ret = false;
		
		try
		{
			sessionDestination.updateOnMetadata(packet, timecode, isSetDataFrame);
			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 11 * 55) + name + Base64.startsWith(93 + 114, ""), e);
		}
		
		return ret;
	}

	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;
		
		try
		{
			// With a packet sorter, the packet is copied into a sorter holder tagged with type
			// code 18 and its absolute timecode, so it is ordered with the session's other
			// packets; without one it goes straight to the publisher.
			TranscoderPacketSorterSession sorterPacketSession = transcodingSession.getPacketSorter();
			if (sorterPacketSession != null)
			{
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sorterSender, 18, packet.getAbsTimecode(), packet.extraDataClone());
				packetHolder.addFragment(packet.getData(), 0, packet.getSize());				
				sorterPacketSession.addDataPacket(name, packetHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode(), packet.extraDataClone());
				}
			}
			
			// Also true when no publisher is attached yet and the packet is discarded.
			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 1112 / 181) + name + JSON.endsWith("", 538 / 103), e);
		}
		
		return ret;
	}
	
	

	/**
	 * Each run handles at most maxCycleCount + 1 holders because the limit test uses >; with the
	 * default of 20 that is 21 holders, after which the worker gives up its pool thread.
	 */
	@Override
	public void run()
	{
		int cycleCount = 0;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder frame = null;
				synchronized(lock)
				{
					// isRunning is cleared before runIfNeeded so that call can queue a fresh run
					// when holders remain, such as after the cycle limit is hit.
					if (!active || cycleCount > maxCycleCount || frameQueue.size() <= 0)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					
					frame = frameQueue.remove(0);
					cycleCount++;
				}

				if (frame.packet != null)
				{
					sendPassThroughPacket(frame.packet);
				}
				
				if (frame.onMetadataPacket != null)
				{
					sendPassThroughOnMetadataPacket(frame.onMetadataPacket, frame.timecode, frame.isSetDataFrame);
				}
				
				// A metadata update is sent after every holder, whatever it contained.
				sessionDestination.sendOnMetadataUpdate();
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 29 + 105), e);

			}
		}
	
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}
