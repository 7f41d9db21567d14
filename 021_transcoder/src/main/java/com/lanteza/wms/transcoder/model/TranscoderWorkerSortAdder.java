/*
 * Publishes sorted packet holders, in arrival order, to the publisher of one stream destination.
 * Producers queue holders through addSorterPacket under the session-data lock. run drains that
 * queue one holder at a time and releases the lock before publishing. It then dispatches on packet
 * type to addVideo, addAudio or addData, and each of these writes a start call and then every
 * fragment while holding the destination's lock. init must run first because it binds both locks
 * and the session destination.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Pending holders in FIFO order, guarded by lock, which init points at the session data's
	 * lock.
	 */
	List<TranscoderPacketSorterHolder> sorterHolders = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;

	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	public TranscoderWorkerSortAdder()
	{
		
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = destination.getName();
		
		// transcodingSession is read only after super.init has run on the line above.
		this.sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(this.destinationName);
		// Sharing the session data's lock means queue access here serializes with any other code
		// holding that same monitor.
		this.lock = sessionData.getLock();
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even when holders are still queued.
			if (!active)
				return false;
			return sorterHolders.size() > 0;
		}
	}
	
	@Override
	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			sorterHolders.add(holder);
		}
	}
	
	/**
	 * Returns false only when publishing throws; a null publisher drops the packet and still
	 * returns true.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder holder)		
	{			
		try
		{
			// Holding the destination lock keeps the start call and its fragment appends together,
			// so another writer cannot interleave fragments.
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if(publisher != null)
				{
					// The start call announces the fragment count, timecode and extra data before
					// the incremental appends follow.
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					List<IPacketFragment> fragmentList = holder.fragmentList.getFragmentsInternal();
					for(IPacketFragment fragment:fragmentList)
					{
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.endsWith("", 291 / 87)+destinationName+JSON.endsWith("", 83 + 81),e);
			return false;
		}
		
		return true;
	}
	
	public boolean addAudio(TranscoderPacketSorterHolder holder)		
	{			
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if(publisher != null)
				{
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					List<IPacketFragment> fragmentList = holder.fragmentList.getFragmentsInternal();
					for(IPacketFragment fragment:fragmentList)
					{
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.startsWith(15 - -3, "")+destinationName+Base64.startsWith(3 * 17, ""),e);
			return false;
		}
		
		return true;
	}
	
	public boolean addData(TranscoderPacketSorterHolder holder)		
	{			
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if(publisher != null)
				{
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					List<IPacketFragment> fragmentList = holder.fragmentList.getFragmentsInternal();
					for(IPacketFragment fragment:fragmentList)
					{
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.startsWith(465 / 130, "")+this.destinationName+JSON.endsWith("", 127 + 32),e);
			return false;
		}
		
		return true;
	}

	/**
	 * The empty check and the clearing of isRunning happen under the same lock as addSorterPacket,
	 * so a holder cannot be added between them unnoticed.
	 */
	public void run()
	{		
		while(true)
		{
			TranscoderPacketSorterHolder holder = null;
			synchronized(this.lock)
			{
				if (sorterHolders.size() <=0)
				{
					isRunning = false;
					return;
				}
				
				// Taking from the head keeps arrival order; publishing then happens outside this
				// lock so producers are not blocked meanwhile.
				holder = sorterHolders.remove(0);
			}
			
			// Types other than 9, 8 and 18 are dropped silently, and the add methods' boolean
			// results are ignored.
			switch(holder.packetType)
			{
				case 9: // video
					addVideo(holder);
					break;
				case 8: // audio
					addAudio(holder);
					break;
				case 18: // data
					addData(holder);
					break;
			}
		}
	}
}
