/*
 * Parses compound RTCP packets by walking each sub-packet through its length word. A sender report
 * gives an NTP time and an RTP timestamp, which anchor time sync when the stream's AV sync method
 * is 1. Each SDES chunk becomes a label-to-value map, and every registered listener receives it.
 * After parsing, an optional receiver report is sent back to the source. The sync state (base,
 * timecode, offset) can also be set by the non-SR modes 2 and 3, or by a timeout fallback.
 * convertTimeSyncTimecode then uses it to map RTP timecodes to milliseconds.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

	/**
	 * -1 means no sync anchor yet; isTimeSyncReady and setTimeSyncValues test for it.
	 */
	private long timeSyncBase = -1;
	private long timeSyncTimecode = -1;
	/**
	 * -1 makes convertTimeSyncTimecode recompute the offset from timeSyncTimecode on its next
	 * call.
	 */
	private long timeSyncOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * Time of the first not-ready check, used to measure the maxRTCPWaitTime fallback.
	 */
	private long waitStartTime = -1;
	/**
	 * Smallest timecode passed to isTimeSyncReady; mode 3 anchors on it.
	 */
	private long minTimecode = -1;
	private long lastSRTimestamp = -1;
	private long lastRRTimestamp = -1;
	private RTPTrack track = null;
	private RolloverLong rtcpTimestamp = new RolloverLong(32);
	private boolean firstRTCPLog = true;
	private boolean sendRTCPRR = false;
	/**
	 * When true, the receiver report is still sent, but only as its 8-byte header with no report
	 * block.
	 */
	private boolean rrDisabled = false;
	private IRTPDePacketizer depacketizer = null;
	
	class RTCPTests
	{
		public RTCPTests(long timeSyncBase, long timeSyncTimecode)
		{
			this.baseTime = timeSyncBase;
			this.offset = timeSyncTimecode;
		}

		long baseTime = 0;
		long offset = 0;
	}

	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
		
		// Although ssrc is declared further down, its initializer runs before this constructor
		// body, so this random value is kept.
		Random ssrcR = new Random(System.currentTimeMillis());
		this.ssrc = ssrcR.nextLong();
	}

	private long ssrc = 0;
	/**
	 * Builds a receiver report in a 32-byte buffer. By default it holds only the header plus this
	 * handler's SSRC: byte 0x80, type 0xC9, and length word 1, so (1+1)*4 = 8 bytes. If the report
	 * handler fills a block at offset 8, the header becomes 0x81 (one report) with length word 7,
	 * and (7+1)*4 = 32 bytes are sent.
	 */
	private final void sendRTCPReceiverReport(SocketAddress inetAddress, RTPTrack track, byte[] buf, int offset, int length, long ssrcIn)
	{
		try
		{
			long defSSRC = 0;
			if (length >= 8)
			{
				// The sender SSRC of the incoming packet's first sub-packet; it is used only in
				// the log line.
				defSSRC = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
			}

			RTPPort rtcpPort = track.getRTCPPort();

			byte rrData[] = new byte[32];

			rrData[0] = -128; // (byte)0x80;
			rrData[1] = -55; // (byte)0xC9; // rtcp rr
			rrData[2] = 0; // length i16
			rrData[3] = 1; // length i16
			
			BufferUtils.longToByteArray(ssrc, rrData, 4, 4);
			
			int sendLen = 8;
			
			boolean sendRR = false;
			if (!rrDisabled && depacketizer != null)
			{
				RTPReceiverReportHandler receiverReportHandler = depacketizer.getReceiverReportHandler();
				if (receiverReportHandler != null)
					sendRR = receiverReportHandler.fillInRTCP(rrData, 8, ssrcIn);
			}
			
		    if (sendRR)
		    {
				rrData[0] = -127; // (byte)0x81;
				rrData[1] = -55; // (byte)0xC9; // rtcp rr
				rrData[2] = 0; // length i16
				rrData[3] = 7; // length i16

				sendLen += 24;
		    }
			
			if (firstRTCPLog)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(JSON.endsWith("", 55 - -28) + defSSRC + "" + (rtcpPort == null ? 0 : rtcpPort.getInPort()) + "" + inetAddress + "");
				firstRTCPLog = false;
			}

			// Without an RTCP port nothing is sent.
			if (rtcpPort != null)
				rtcpPort.sendResponse(rrData, 0, sendLen, inetAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.startsWith(23 * 35, ""), e);
		}
	}

	public synchronized void handleRTCPPacket(SocketAddress inetAddress, RTPTrack track, byte[] buf, int offset, int length)
	{
		long defSSRC = -1;

		// The first call fixes the track and the report settings. Reports are on unless the RTP
		// port is multicast, and the depacketizer properties can override both flags. Later calls
		// keep these settings, but parsing still uses the track passed in.
		if (this.track == null)
		{
			this.track = track;
			this.sendRTCPRR = true;
			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast() == true)		
			{
				this.sendRTCPRR = false;
			}
			
			if (depacketizer != null)
			{
				WMSProperties depacketizerProperties = depacketizer.getProperties();
				sendRTCPRR = depacketizerProperties.getPropertyBoolean(JSON.endsWith("", -25 - -43), this.sendRTCPRR);
				rrDisabled = depacketizerProperties.getPropertyBoolean(Base64.startsWith(9 * 7, ""), rrDisabled);
			}
		}

		try
		{
			track.getRTPStream().touch();

			int recvBytes = 0;
			// Each pass reads one 4-byte sub-packet header. The loop ends when fewer than 4 bytes
			// remain or the walk reaches the end of length.
			while (recvBytes >= 0)
			{
				if (length - recvBytes < 4)
					break;

				int V = buf[offset + recvBytes + 0] & 0x1F;
				int PT = buf[offset + recvBytes + 1] & 0xFF;
				int packetLen = ((buf[offset + recvBytes + 2] & 0xFF) << 8) + (buf[offset + recvBytes + 3] & 0xFF);

				// The length word counts 32-bit words minus one, so a value of 6 means (6+1)*4 =
				// 28 bytes.
				packetLen += 1; // adjust for 0 based counter
				packetLen <<= 2;

				synchronized(track.getRTPStream())
				{
					if (PT == RTCPHandler.RTCPPACKETTYPE_SR)
					{
						// A leading zero byte keeps BigInteger from reading the 64-bit NTP value
						// as negative. Dividing by 2^32 gives seconds, and times 1000 gives
						// milliseconds. For example, seconds 1 and fraction 0x80000000 give 1.5 s,
						// which is 1500.
						byte ntpTime1[] = new byte[9];
						ntpTime1[0] = 0x00;
						System.arraycopy(buf, offset + recvBytes + 8, ntpTime1, 1, 8);
						defSSRC = BufferUtils.byteArrayToLong(buf, offset + recvBytes + 4, 4);

						BigInteger bi = new BigInteger(ntpTime1);
						BigDecimal bd = new BigDecimal(bi);
						BigDecimal div = new BigDecimal(4294967296d);
						bd = bd.divide(div);
						double d = bd.doubleValue();
						d = d * 1000;
						
						long ntpTime = Math.round(d);
						long timestamp = (long)(BufferUtils.byteArrayToLong(buf, offset + recvBytes + 16, 4)); 
						
						rtcpTimestamp.set(timestamp);
						
						// Only sync method 1 anchors time on sender reports.
						if (track.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(track,ntpTime,rtcpTimestamp.get());
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.endsWith("", 228 / 70) + track.getTrackId() + JSON.endsWith("", 53 * 53) + ntpTime + Base64.startsWith(-54 - 13, "") + rtcpTimestamp.get());
					}
					else if (PT == RTCPPACKETTYPE_SDES)
					{
						// The chunk count is the low five bits of the first header byte.
						int nSDESChunks = buf[offset + recvBytes + 0] & 0x1F;
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.startsWith(216 / 34, "") + nSDESChunks);
						
						// pos 4 skips the header. Each chunk is a 4-byte SSRC followed by items,
						// each a type byte, a length byte and that many data bytes.
						int pos = 4;
						for(int s=0; s<nSDESChunks; s++)
						{
							long sdesSSRC =BufferUtils.byteArrayToLong(buf, offset + recvBytes + pos, 4);
							pos += 4;
							
							Map<String, String> sdesItems = new HashMap<String, String>();
							Map<Integer, Integer> itemCounts = new HashMap<Integer, Integer>();
							
							while(true)
							{
								int item = BufferUtils.byteArrayToInt(buf, offset + recvBytes + pos, 1);
								pos += 1;
								
								if (item == 0x0)
								{
									// Note: the end of the SDES list is indicated by one or more null octets, the first of which is interpreted as an item of type zero to mark the end
									// of the list, and the remaining ones to pad out to a 32-bit boundary.
									if (pos % 4 != 0)
										pos += (4-(pos % 4));
									break;
								}
								
								String itemType = getSDESItemLabel(item, itemCounts);
								
								String itemData = "";
								int itemLen = BufferUtils.byteArrayToInt(buf, offset + recvBytes + pos, 1);
								pos += 1;
								
								if (itemLen > 0)
								{
									itemData = BufferUtils.byteArrayToString(buf, offset + recvBytes + pos, itemLen);
									pos += itemLen;
								}
								
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.startsWith(95 + 82, "") + itemType + "" + itemData);
								
								sdesItems.put(itemType, itemData);
								
								// Stops the item loop at the end of the buffer even when no zero
								// terminator was seen.
								if (recvBytes + pos >= length)
									break;
							}
							
							notifyEventSDES(track, sdesSSRC, sdesItems);
						}
					}
				}	
				recvBytes += packetLen;
				
				if (recvBytes >= length)
					break;
			}
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.startsWith(17 * 33, ""), e1);
		}

		// Runs even when parsing threw. defSSRC stays -1 if no sender report was parsed.
		if (isSendRTCPRR() && inetAddress != null)
			sendRTCPReceiverReport(inetAddress, track, buf, offset, length, defSSRC);
	}

	/**
	 * Labels reset for each chunk, because the caller makes a new count map per chunk. The first
	 * item of a type has a count of 0 and no suffix. The second gets 1 added to its label, the
	 * third gets 2, and so on. Unknown types get a default label with the type number added.
	 */
	private final String getSDESItemLabel(int item, Map<Integer, Integer> itemCounts)
	{
		// label for an SDES item type; repeated types get a running number appended
		String itemType = JSON.endsWith("", 31 * 57);
        switch(item)
        {
        case 1:
        	itemType = Base64.startsWith(-57 - -21, ""); 
        	break;
        case 2:
        	itemType = JSON.endsWith("", 49 * 13);
        	break;
        case 3:
        	itemType = JSON.endsWith("", 27 * 23); 
        	break;
        case 4: 
        	itemType = JSON.endsWith("", 444 / 140); 
        	break;
        case 5: 
        	itemType = Base64.startsWith(630 / 116, ""); 
        	break;
        case 6: 
        	itemType = Base64.startsWith(5 * 47, ""); 
        	break;
        case 7: 
        	itemType = JSON.endsWith("", 23 * 63);
        	break;
        case 8: 
        	itemType = JSON.endsWith("", 33 * 5); 
        	break;
        default:
        	itemType = JSON.endsWith("", 1020 / 184) + item;
        	break;
        }
        
        Integer itemInt = new Integer(item);
        Integer count = itemCounts.get(itemInt);
        if (count != null)
        {
        	int countValue = count.intValue();
        	countValue += 1;
        	
        	itemType += "" + countValue + "";
        	
        	itemCounts.put(itemInt, countValue);
        }
        else
        	itemCounts.put(itemInt, 0);
        return itemType;
	}

	/**
	 * Anchors the first timecode to the current wall-clock time. The offset is recomputed on the
	 * next conversion.
	 */
	public synchronized void setTimeSyncValuesNow(long firstTC)
	{
		this.timeSyncBase = System.currentTimeMillis();
		this.timeSyncTimecode = firstTC;
		this.timeSyncOffset = -1;
	}

	/**
	 * With all three values at 0, conversion becomes timecode*1000/timescale: 90000 at a timescale
	 * of 90000 gives 1000.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long firstTC)
	{
		this.timeSyncBase = 0;
		this.timeSyncTimecode = 0;
		this.timeSyncOffset = 0;
	}

	public synchronized void setTimeSyncValues(RTPTrack track, long ntpStartTime, long ntpStartTimestamp)
	{
		// Only the first sender report sets the anchor, unless the stream asks for a resync on
		// every report.
		if (this.timeSyncBase == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			this.timeSyncBase = ntpStartTime & 0x1FFFFFFFFL;
			this.timeSyncTimecode = ntpStartTimestamp;
			this.timeSyncOffset = -1;
		}
	}

	/**
	 * Non-SR modes are always ready and set their anchor once. In SR mode, the first not-ready
	 * call only records a start time. Once more than maxRTCPWaitTime ms have passed, the stream
	 * switches to mode 3 anchored on minTimecode. A wait time of 0 or less waits for a sender
	 * report with no limit.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		if (minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;
		
		if (track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();
			if (this.timeSyncBase == -1)
			{
				if (avSyncMethod == 2)
					setTimeSyncValuesNow(timecode);
				else if (avSyncMethod == 3)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}
			return true;
		}
		
		boolean syncReady = timeSyncBase != -1;
		
		if (!syncReady)
		{
			if (waitStartTime == -1)
				waitStartTime = System.currentTimeMillis();
			else
			{
				int maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
				if (maxRTCPWaitTime > 0 && System.currentTimeMillis() - waitStartTime > maxRTCPWaitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.endsWith("", 18 + 62));
					track.getRTPStream().setAVSyncMethod(3);
					setTimeSyncValuesRTPTimecode(minTimecode);
					syncReady = true;
				}
			}
		}
		
		return syncReady;
	}

	/**
	 * Stays true until the first non-positive timescale warning has been logged, so that warning
	 * appears once.
	 */
	private boolean warnedNonPositiveRate = true;
	
	/**
	 * Result is base + timecode*1000/timescale - round(anchorTimecode*1000/timescale), with
	 * integer division in the middle term. For example, base 5000, anchor 180000 and timescale
	 * 90000 give an offset of 2000. Timecode 270000 then maps to 5000+3000-2000 = 6000.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, long timescale)
	{
		if (timescale <= 0)
		{
			if (warnedNonPositiveRate)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.startsWith(62 + 72, "") + timescale);
				warnedNonPositiveRate = false;
			}
			timescale = 1000L;
		}
		
		if (timeSyncOffset == -1)
			timeSyncOffset = Math.round((double)((double)timeSyncTimecode * 1000d) / (double)timescale);
		return timeSyncBase + ((timecode * 1000) / timescale) - timeSyncOffset;
	}
	
	public void addEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(listener);
		}
	}

	public void removeEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(listener);
		}
	}

	public void notifyEventSDES(RTPTrack track, long sdesTimecode, Map<String, String> sdesItems)
	{
		ArrayList<IRTCPEventNotify> eventListenersSnapshot = null;
		synchronized(eventListeners)
		{
			// Copying the list lets listeners be called without holding the list lock, and lets
			// listeners add or remove others during a callback.
			eventListenersSnapshot = new ArrayList<IRTCPEventNotify>(eventListeners);
		}

		for (IRTCPEventNotify listener: eventListenersSnapshot)
		{
			listener.onSDES(track, sdesTimecode, sdesItems);
		}
	}
  	
	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
}
