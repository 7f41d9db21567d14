/*
 * Reassembles RTP audio packets into whole frames. Each payload, after the RTP header, any
 * extensions and one leading byte, is appended as a fragment to the current frame, and the frame
 * is sent when a packet arrives with the top bit of the second header byte set. handleRTPPacket
 * drives the process: it tracks sequence numbers and a rollover-extended 32-bit timestamp, and
 * after startup or a sequence gap it drops packets until one carrying that bit arrives, so
 * assembly restarts on a frame boundary. startup registers this object as the timecode provider
 * for RTCP, so getAdjTimecode can map the last timecode through RTCP time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	
	/**
	 * Tracks the RTP sequence number of each packet; its longValue is compared with lastSequence
	 * to detect gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled from fragments. It is null between frames and after any resync, and
	 * beginPacket creates it when the next fragment arrives.
	 */
	private RTPPacket currentPacket = null;
	private byte[] pendingBytes = null;
	private byte[] lastBytes = null;
	private Object lock = new Object();
	/**
	 * Rollover-extended timestamp of the last accepted packet, or -1 until one is accepted;
	 * getAdjTimecode returns -1 while it is -1.
	 */
	private long timecode = -1L;
	/**
	 * Sequence of the last accepted packet, or -1 before the first, so the first comparison never
	 * counts as a gap.
	 */
	private long lastSequence = -1L;
	/**
	 * While true, every RTP packet is dropped. The first packet carrying the end bit clears it;
	 * startup sets it from the track and a resync sets it again.
	 */
	private boolean waitForFirstEnd = false;
	private int packetCount = 0;
	private boolean synced = false;
	private int pendingCount = 0;
	private byte[] buffer = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp so that wraparound does not make timecodes jump backwards.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean discarding = false;
	private long lastTimestamp = -1;
	private long firstTimestamp = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts consecutive sequence mismatches; any in-order packet resets it to zero.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVorbis()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 23 - -45));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				if (sampleType.startsWith(Base64.startsWith(62 + 26, "")))
					return true;
			}
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int dataOffset, int dataLength)
	{
		super.handleRTCPPacket(socketAddress, rtpTrack, data, dataOffset, dataLength);
		
		if (debugLog)
		{
			int logLen = Math.min(dataLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(33 * 35, "") + rtpTrack.getTrackId() + "" + dataLength + Base64.startsWith(6 - -17, "") + DebugUtils.formatBytesShort(data, dataOffset, logLen));
		}
		
		if (!checkRTCPSSRC(socketAddress, rtpTrack, data, dataOffset, dataLength))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, data, dataOffset, dataLength);

	}
	
	/**
	 * Only the first fragment's timecode is used; later fragments of the same frame do not change
	 * it.
	 */
	private final void beginPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(timecode);
		}		
	}
	
	/**
	 * Builds a log prefix from the stream name, or fixed text when the track is null, followed by
	 * the current time formatted in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String streamName = "";
		Date d = new Date();
    	FastDateFormat fd = FastDateFormat.getInstance(JSON.endsWith("", 93 + 95), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    	
    	return (rtpTrack == null ? Base64.startsWith(158 / 31, "") : rtpTrack.getStream().getStreamName()) + JSON.endsWith("", 25 * 25) + fd.format(d) + JSON.endsWith("", 35 * 37);
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int dataOffset, int dataLength)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, data, dataOffset, dataLength);
		
		if (debugLog)
		{
			int logLen = Math.min(dataLength, 16);
			
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(59 + 70, "") + rtpTrack.getTrackId() + "" + dataLength + JSON.endsWith("", 4 - 8) + DebugUtils.formatBytesShort(data, dataOffset, logLen));
		}
		
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, data, dataOffset, dataLength);
     	
		// Packets from an unexpected SSRC stop here, after the receiver report handler has already
		// seen them.
		if (!checkRTPSSRC(socketAddress, rtpTrack, data, dataOffset, dataLength))
			return;

		// Padding is removed before the length is used below; otherwise it would become part of
		// the payload fragment.
		dataLength = removeRTPPadding(data, dataOffset, dataLength);
		
		sequence.handleRTPPacket(rtpTrack, data, dataOffset, dataLength);
        // Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
        long ts = BufferUtils.byteArrayToLong(data, dataOffset + 4, 4);
        rolloverTimestamp.set(ts);
		setVideoCodecId(rtpTrack, 8);
		
		try
		{
			// 12 is the fixed RTP header length; any extensions are skipped from there.
			int payloadOffset = 12;
			payloadOffset = skipRTPExtensions(data, dataOffset, dataLength, payloadOffset);
			int vorbisFlags = data[dataOffset + 1];
			
			// Bit 7 of the second header byte is the RTP marker bit, which is used here as the
			// end-of-frame flag.
			boolean last = (vorbisFlags >> 7 & 0x01) == 1;
			
			if (waitForFirstEnd)
			{
				// The end packet is dropped as well; only its timestamp and sequence are kept, so
				// assembly starts with the next packet and no gap is seen.
				if (last)
				{
					timecode = rolloverTimestamp.get();
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}
				
				packetCount++;
				
				// by-pass normal processing for first set of packets from publisher
				currentPacket = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.startsWith(711 / 135, "") + packetCount);
				
				// to give some packets needed to find first end
				return;
			}
			else
			{
				boolean resync = false;
				long currentSequence = sequence.longValue();
				
				// Example: with lastSequence 100, a current sequence of 103 is a forward gap and
				// forces a resync, while 98 is dropped and counted. Once more than 30 mismatches
				// arrive with no in-order packet between them, a resync happens in either
				// direction.
				if (lastSequence != -1 && (lastSequence + 1) != currentSequence)
				{
					outOfOrderCount++;
					if ((outOfOrderCount > 30))
					{
						resync = true;
						waitForFirstEnd = true;
						packetCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.endsWith("", 17 - 25) + currentSequence + JSON.endsWith("", -57 - 36) + lastSequence + Base64.startsWith(47 + 18, "") + outOfOrderCount);
					}
					else if (currentSequence > lastSequence)
					{
						resync = true;
						waitForFirstEnd = true;
						packetCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.endsWith("", 6 - -25) + currentSequence + JSON.endsWith("", 336 / 83) + lastSequence + JSON.endsWith("", 43 - 42) + outOfOrderCount);
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.endsWith("", 9 * 11) + currentSequence + Base64.startsWith(87 - 21, "") + lastSequence + Base64.startsWith(963 / 194, "") + outOfOrderCount);
						// when out of order after just ignore the data
						return;
					}
				}

				if (resync)
				{
					// The partial frame is discarded because it is missing fragments, and
					// lastSequence moves to this packet so the wait for the end bit starts from
					// here.
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
				
				// since we skip none sequence packets we know if 
				// we end up here we are still in sync
				timecode = rolloverTimestamp.get();
				lastSequence = sequence.longValue();
				outOfOrderCount = 0;
			}

			// if nothing to process exit
			if (payloadOffset >= dataLength)
				return;
			
			// leading payload byte, read but not used
			byte subLength = data[dataOffset + payloadOffset];
			payloadOffset++;
			
			// if nothing to process exit
			if (payloadOffset >= dataLength)
				return;
			
			// A frame is created only if none is open, so consecutive packets without the end bit
			// append to the same frame.
			beginPacket(rolloverTimestamp.get());
			
			PacketFragment pFragment = new PacketFragment(data, dataOffset + payloadOffset, dataLength - payloadOffset);
			currentPacket.addFragment(pFragment);
			
			// The frame is sent only on the end bit; a frame that never ends stays open until a
			// resync clears it.
			if (last)
			{
				if (currentPacket != null)
					sendPacket(rtpTrack, currentPacket, false);
				currentPacket = null;
			}
		
		}
		catch (Exception e)
		{
			// Any parsing failure is logged and the packet is dropped; state changed before the
			// failure stays changed.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.startsWith(17 * 25, ""), e);
		}
		
		
	}

	/**
	 * Takes the initial wait-for-end setting from the track, then registers this object as the
	 * timecode source of the event listener added to rtcpHandler.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		this.waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		super.setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	/**
	 * Returns -1 until a timecode exists and the RTCP handler reports time sync ready for it;
	 * after that, converts it using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
		return -1;
	}
}
