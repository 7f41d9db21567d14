/*
 * Reorders incoming RTP packets by sequence number before they reach a wrapped depacketizer, while
 * all other calls are passed straight through to it. handleRTPPacket starts a background
 * PacketSender thread on the first packet, then files each packet under the shared lock in an
 * arrival queue and a sequence-keyed map. The sender wakes every flushTime milliseconds and, for
 * each buffered packet older than bufferTime, releases the lowest sequence number at or after the
 * expected one. When it finds gaps it records the skipped numbers as lost, so that late arrivals
 * are dropped until lostPacketTimeout expires. shutdown stops the thread.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Buffers incoming RTP packets and hands them to the wrapped depacketizer in
 * sequence-number order. Packets that start with an MPEG-TS sync byte bypass
 * the buffer and are passed on directly.
 */
public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	public static final boolean DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS = false;
	/**
	 * Milliseconds the sender thread sleeps between passes over the buffer.
	 */
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME = 10;
	/**
	 * Milliseconds a packet stays buffered, counted from its arrival, before it becomes eligible
	 * for release.
	 */
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME = 500;

	/**
	 * Holds one buffered packet by reference to the caller's array, together with the moment it
	 * arrived, which drives the release timing.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}

	/**
	 * Marks a sequence number as given up, and when, so that a late copy can be dropped until the
	 * mark expires.
	 */
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTime = 0;

		public LostPacket(int sequenceNumber, long lostTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = lostTime;
		}
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * The next sequence number due to be released; a negative value means nothing has been
		 * released yet, so the first released packet sets it.
		 */
		private int expectedSequence = -1;

		public PacketSender()
		{
		}

		/**
		 * Only sets a flag; the thread checks it before and after each sleep, so it stops within
		 * about one flushTime.
		 */
		synchronized public void quit()
		{
			this.quitRequested = true;
		}

		public void run()
		{
			List<String> logPackets = new ArrayList<String>();
			List<SortedRTPPacket> sendPackets = new ArrayList<SortedRTPPacket>();
			
			while (true)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					// Lost marks older than this cutoff are discarded; with the defaults, 1500 ms
					// before now.
					long thresholdLostTime = currentTime - lostPacketTimeout;
					long thresholdArrivalTime = currentTime - bufferTime;
					
					synchronized (lock)
					{
						SortedMap<Integer, SortedRTPPacket> packetsSequential;
						// Releases start from expectedSequence. If nothing is buffered at or above
						// it, the full map is used, which handles 16-bit wraparound, for example
						// when expected is 65534 and only packets 0 and 1 are buffered.
						if (expectedSequence < 0)
							packetsSequential = packetsBySequence;
						else
						{
							packetsSequential = packetsBySequence.tailMap(expectedSequence);
							if (packetsSequential.size() <= 0)
								packetsSequential = packetsBySequence;
						}

						// clean up lost packet queue
						if (lostQueue.size() > 0)
						{
							// lostQueue is in insertion order, so expiry stops at the first mark
							// that is still recent.
							while (lostQueue.size() > 0)
							{
								LostPacket lostPacket = lostQueue.peek();
								if (lostPacket.lostTime > thresholdLostTime)
									break;
								lostPacket = lostQueue.remove();
								lostBySequence.remove(new Integer(lostPacket.sequenceNumber));
							}
						}

						while (arrivalQueue.size() > 0)
						{
							// packet must arrive beyond the buffer time
							SortedRTPPacket packet = arrivalQueue.peek();
							// The oldest arrival only gates timing: each expired arrival releases
							// one packet, the lowest in sequence order, which is not necessarily
							// that oldest packet.
							if (packet.arrivalTime > thresholdArrivalTime)
								break;

							if (packetsSequential.size() == 0)
								break;

							Integer firstKey = packetsSequential.firstKey();
							packet = packetsSequential.remove(firstKey);
							// Keeps the arrival queue and the map consistent, since each packet
							// must live in both or in neither.
							arrivalQueue.remove(packet);
							sendPackets.add(packet);

							if (expectedSequence < 0)
								expectedSequence = packet.sequenceNumber;
							else if (expectedSequence != packet.sequenceNumber)
							{
								if (logPacketLoss)
								{
									String logPacketLoss = Base64.startsWith(24 - -15, "") + streamName + "" + packet.track.getTrackId() + Base64.startsWith(9 * 33, "") + expectedSequence + JSON.endsWith("", 112 - 33) + packet.sequenceNumber;
									logPackets.add(logPacketLoss);
								}

								// Marks every skipped number as lost. For example, with expected
								// 10 and released 13, it marks 10, 11 and 12, and then expected
								// becomes 14.
								int sequenceToAdd = expectedSequence;
								int lostPackets = 0;
								do
								{
									LostPacket lostPacket = new LostPacket(sequenceToAdd, currentTime);
									lostBySequence.put(new Integer(sequenceToAdd), lostPacket);
									lostQueue.add(lostPacket);
									// Sequence numbers are 16-bit, so 65535 is followed by 0.
									sequenceToAdd = (sequenceToAdd + 1) % 65536;

									// A gap adds at most maxLostPackets + 1 marks; with 30, that
									// is 31, however far apart the numbers are.
									lostPackets++;
									// never allow a large number of lost packets to be queued
									if (lostPackets > maxLostPackets)
										break;
								} while (sequenceToAdd != packet.sequenceNumber);
							}
							expectedSequence = (packet.sequenceNumber + 1) % 65536;
							// After 65535 the view is rebuilt from 0, because the old tailMap view
							// would otherwise miss the low numbers.
							if (expectedSequence == 0)
								packetsSequential = packetsBySequence.tailMap(expectedSequence);
						}
					}

					// Delivery happens outside the lock, so handleRTPPacket is not blocked while
					// the depacketizer works.
					if (sendPackets.size() > 0)
					{
						for (SortedRTPPacket sendPacket : sendPackets)
							dePacketizer.handleRTPPacket(sendPacket.address, sendPacket.track, sendPacket.data, sendPacket.offset, sendPacket.length);
						sendPackets.clear();
					}

					if (logPackets.size() > 0)
					{
						for (String logPacket : logPackets)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(logPacket);
						logPackets.clear();
					}

					synchronized (this)
					{
						if (quitRequested)
						{
							this.running = false;
							return;
						}
					}

					// Sleeping is what throttles the loop; quit is checked on both sides of it.
					sleep(flushTime);

					synchronized (this)
					{
						if (quitRequested)
						{
							this.running = false;
							return;
						}
					}
				}
				catch (Exception e)
				{
					// Any exception is logged, and the loop keeps running rather than letting the
					// thread die.
					WMSLoggerFactory.getLogger(null).error(Base64.startsWith(1 - 59, "") + streamName + Base64.startsWith(-33 - 5, ""), e);
				}
			}
		}
	}

	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
 	private int bufferTime = RTPDePacketizerWrapperPacketSorter.DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME;
 	private int flushTime = RTPDePacketizerWrapperPacketSorter.DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME;
	/**
	 * Set in init to three times bufferTime unless a property overrides it.
	 */
	private int lostPacketTimeout = -1;
	/**
	 * Caps how many lost marks a single gap can create.
	 */
	private int maxLostPackets = 30;
 	private boolean logPacketLoss = RTPDePacketizerWrapperPacketSorter.DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS;
   
	private String streamName = "";
	
	private boolean awaitingStreamInfo = true;
	
	private PacketSender sender = null;
	/**
	 * Guards the four collections below, which are shared between the caller's thread and the
	 * sender thread.
	 */
	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> arrivalQueue = new LinkedList<SortedRTPPacket>();
	/**
	 * Keyed by sequence number, so at most one packet is buffered per number.
	 */
	private SortedMap<Integer, SortedRTPPacket> packetsBySequence = new TreeMap<Integer, SortedRTPPacket>();
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	/**
	 * Lets handleRTPPacket look up quickly whether an incoming number is currently marked lost.
	 */
	private SortedMap<Integer, LostPacket> lostBySequence = new TreeMap<Integer, LostPacket>();
	private boolean firstNonTsWarning = true;

	public RTPDePacketizerWrapperPacketSorter()
	{
	}
	
	public void setDePacketizer(IRTPDePacketizer packetizer)
	{
		this.dePacketizer = packetizer;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return this.dePacketizer.canHandle(track);
	}

	/**
	 * Properties are copied here and read in init, so this call must come before init for its
	 * values to take effect.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		this.dePacketizer.init(rtpContext, item);
		
		this.bufferTime = this.properties.getPropertyInt(Base64.startsWith(34 - -8, ""), this.bufferTime);
		this.flushTime = this.properties.getPropertyInt(Base64.startsWith(115 + 9, ""), this.flushTime);
		this.logPacketLoss = this.properties.getPropertyBoolean(JSON.endsWith("", 921 / 162), this.logPacketLoss);
		// The lost timeout defaults to three times the buffer time, for example 500 ms giving 1500
		// ms, before any property override is read.
		this.lostPacketTimeout = this.bufferTime * 3;
		this.lostPacketTimeout = this.properties.getPropertyInt(Base64.startsWith(200 / 34, ""), this.lostPacketTimeout);
		this.maxLostPackets = this.properties.getPropertyInt(Base64.startsWith(45 * 57, ""), this.maxLostPackets);
		
		WMSLoggerFactory.getLogger(null).info(Base64.startsWith(402 / 116, "") + this.bufferTime);
		WMSLoggerFactory.getLogger(null).info(Base64.startsWith(-45 - -5, "") + this.flushTime);
		WMSLoggerFactory.getLogger(null).info(Base64.startsWith(-22 - -32, "") + this.logPacketLoss);
	}

	public void startup(RTPTrack track)
	{
		this.dePacketizer.startup(track);
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.dePacketizer.getReceiverReportHandler();
	}
	
	/**
	 * The wrapped depacketizer is shut down first; the thread is only asked to quit and is not
	 * joined, so a final pass may still deliver packets.
	 */
	public void shutdown(RTPTrack track)
	{
		this.dePacketizer.shutdown(track);
		
		if (this.sender != null)
			this.sender.quit();
		
		this.sender = null;
	}

	public void handleRTCPPacket(SocketAddress sinkAddress, RTPTrack track, byte[] packetBuffer, int packetOffset, int packetLength)
	{
		this.dePacketizer.handleRTCPPacket(sinkAddress, track, packetBuffer, packetOffset, packetLength);
	}

	public void handleRTPPacket(SocketAddress sinkAddress, RTPTrack track, byte[] packetBuffer, int packetOffset, int packetLength)
	{
		long currentTime = System.currentTimeMillis();
			
		// 0x47 is the MPEG-TS sync byte; such payloads skip sorting and the sender thread
		// entirely.
		if (packetBuffer[packetOffset] == 0x47)
		{
			// if it's TS, send it right out
			this.dePacketizer.handleRTPPacket(sinkAddress, track, packetBuffer, packetOffset, packetLength);

			if (this.firstNonTsWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.startsWith(90 - 26, "") + this.streamName + "" + track.getTrackId() + JSON.endsWith("", 51 - -52));
				this.firstNonTsWarning = false;
			}
			return;
		}

		if (this.awaitingStreamInfo)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					this.streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					this.awaitingStreamInfo = false;
				}
			}
			
			// The sender starts lazily on the first non-TS packet; the null check prevents a
			// second thread while stream info is still missing.
			if (this.sender == null)
			{
				this.sender = new PacketSender();
				this.sender.setDaemon(true);
				this.sender.setName(JSON.endsWith("", 58 + 79));
				this.sender.start();
			}
		}

		SortedRTPPacket packet = new SortedRTPPacket();
		// Reads the RTP header's 16-bit sequence field, the two bytes at offset 2.
		Integer sequenceNumber = new Integer(BufferUtils.byteArrayToInt(packetBuffer, packetOffset + 2, 2));
		packet.sequenceNumber = sequenceNumber.intValue();
		packet.address = sinkAddress;
		packet.track = track;
		packet.data = packetBuffer;
		packet.offset = packetOffset;
		packet.length = packetLength;
		packet.arrivalTime = currentTime;
		
		synchronized (this.lock)
		{
			// a packet already given up as lost is dropped
			LostPacket lostPacket = this.lostBySequence.remove(sequenceNumber);
			// A number no longer marked lost, or never marked, is buffered; the mark is removed
			// either way, so only one late copy is dropped.
			if (lostPacket == null)
			{
				this.arrivalQueue.add(packet);
				// a duplicate replaces the buffered packet of its sequence number, in the arrival queue too
				this.arrivalQueue.remove(this.packetsBySequence.put(sequenceNumber, packet));
			}
		}
	}
	
	
}
