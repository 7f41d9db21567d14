/*
 * Turns incoming RTP packets for an audio track into timed audio packets written to that track.
 * canHandle picks codec id 7 or 8 from the track's sample type. startup registers an RTCP timecode
 * listener and reads the chunk size and timing-log settings. handleRTPPacket then filters by SSRC,
 * strips padding and header extensions, splits the payload into chunks and writes each chunk with
 * an RTCP-synchronized timecode. The last extended RTP timestamp is kept so getAdjTimecode can
 * report the synchronized time to other callers.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Registered with rtcpHandler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpTimecodeHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 means no RTP packet has been seen yet, so getAdjTimecode returns -1.
	 */
	private long lastTimecode = -1;
	private RolloverLong timestampRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean active = true;

	/**
	 * 0 means no codec has been chosen yet; canHandle sets it, and handleRTPPacket falls back to
	 * the sample type while it is still 0 or less.
	 */
	private int codecId = 0;
	
	/**
	 * Chunk size in bytes per channel; startup may override it, and a value of 0 or less sends
	 * each whole payload as one packet.
	 */
	private int samplesPerPacket = 160;
	private long samplesSent = 0;
	/**
	 * These baselines are used only when the timing log is enabled; -1 means the first chunk has
	 * not been logged yet.
	 */
	private long baseTimecode = -1;
	private long baseTimeMillis = -1;
	private boolean timingLogEnabled = false;

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 33 * 53));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				// Only two sample-type prefixes are accepted, matched case-insensitively; each
				// sets a different codec id, and any other type is rejected.
				if (sampleType.toLowerCase().startsWith(JSON.endsWith("", 24 + 32)))
				{
					codecId = 7;
					return true;
				}
				else if (sampleType.toLowerCase().startsWith(Base64.startsWith(1411 / 242, "")))
				{
					codecId = 8;
					return true;
				}
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(addr, track, data, offset, length);

		if (debugLog)
		{
			int debugLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(107 / 32, "") + track.getTrackId() + "" + length + JSON.endsWith("", 24 + 39) + DebugUtils.formatBytesShort(data, offset, debugLength) + "");
		}

		// RTCP packets from an unexpected SSRC are ignored before they reach the time-sync
		// handler.
		if (!checkRTCPSSRC(addr, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, data, offset, length);
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(addr, track, data, offset, length);

		if (debugLog)
		{
			int debugLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(660 / 98, "") + track.getTrackId() + "" + length + Base64.startsWith(13 * 15, "") + DebugUtils.formatBytesShort(data, offset, debugLength) + "");
		}

		// The receiver-report handler sees every packet, including ones the SSRC check below
		// drops.
		receiverReportHandler.handleRTPPacket(addr, track, data, offset, length);

		if (!checkRTPSSRC(addr, track, data, offset, length))
			return;
		
		// Padding is trimmed first, so the sequence tracker and the payload size both use the
		// shortened length.
		length = removeRTPPadding(data, offset, length);
		
		rtpSequence.handleRTPPacket(track, data, offset, length);

		// Header bytes 4 to 7 hold the 32-bit RTP timestamp; its rolled-over value becomes both
		// lastTimecode and the first chunk's timecode.
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestampRollover.set(rtpTimecode);
		lastTimecode = timestampRollover.get();

		int sampleRate = (int) track.getTimescale();

		int numChannels = track.getChannelCount();
		if (numChannels <= 0)
			numChannels = 1;

		// FLV audio flags: 2 = 16-bit samples, 1 = stereo, 0xc/8/4 = 44/22/11 kHz
		int frameType = 2;
		// Example: a 16000 Hz stereo track gives 2 | 1 | 8 = 11, while 8000 Hz mono stays 2.
		if (numChannels >= 2)
			frameType |= 1;
	
		if (sampleRate > 22050)
			frameType |= 0xc;
		else if (sampleRate > 11025)
			frameType |= 8;
		else if (sampleRate > 8000)
			frameType |= 4;
	
		setAudioCodecId(track, codecId);
		
		try
		{
			int rtpHeaderSize = 12;

			int rtpHeaderIncrSize = 0;

			// The payload starts after the fixed 12-byte RTP header plus any header extensions.
			int rtpOffset = skipRTPExtensions(data, offset, length, rtpHeaderSize);

			if (codecId <= 0)
			{
				String sampleType = track.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(Base64.startsWith(561 / 136, "")))
						codecId = 7;
					else if (sampleType.toLowerCase().startsWith(Base64.startsWith(23 + 29, "")))
						codecId = 8;
				}
			}
			
			long timecode = timestampRollover.get();

			// Nothing is written until RTCP time sync is ready for this timecode; until then only
			// the missing-RTCP warning check runs.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, timecode);
			if (timeSyncReady)
			{
				int copyLength = 0;

				int processedBytes = 0;
				
				int payloadSize = length - (rtpOffset + rtpHeaderIncrSize);
				int payloadOffset = offset + rtpOffset + rtpHeaderIncrSize;
				
				do
				{
					copyLength = payloadSize;
					// Example: with 160 samples per packet, mono and a 400-byte payload, the
					// chunks are 160, 160 and 80 bytes. An empty payload still runs the loop once
					// and writes a zero-length chunk.
					if (samplesPerPacket > 0)
						copyLength = (int)samplesPerPacket * numChannels;
					
					if (copyLength > payloadSize - processedBytes)
						copyLength = payloadSize - processedBytes;
					
					currentPacket = new RTPPacket();

					currentPacket.setType(8);
					currentPacket.setCodec(codecId);
					currentPacket.setFrameType(frameType);

					currentPacket.setTimecode(timecode);
					long timecodeWithOffset = rtcpHandler.convertTimeSyncTimecode(timecode, sampleRate);

					if (timingLogEnabled)
					{
						long currTimeMS = System.currentTimeMillis();
						// The first logged chunk sets the baseline, and later chunks add their
						// size to samplesSent.
						if (baseTimecode < 0)
						{
							baseTimecode = timecode;
							baseTimeMillis = currTimeMS;
						}
						else
						{
							samplesSent += copyLength;
						}
						// Expected wall-clock time for the samples sent so far; for example, 8000
						// samples at 8000 Hz gives baseTimeMillis + 1000.
						long endTimeMS = baseTimeMillis + ((samplesSent * 1000) / sampleRate);
						WMSLoggerFactory.getLogger(null).info(Base64.startsWith(28 + 74, "") + track.getStream().getStreamName() + JSON.endsWith("", 44 - -43) + timecode + "" + (baseTimecode + samplesSent) + JSON.endsWith("", 155 / 43) + (timecode - (baseTimecode + samplesSent)) + "" + JSON.endsWith("", -13 - -28) + currTimeMS + ""
								+ endTimeMS + Base64.startsWith(19 * 25, "") + (currTimeMS - endTimeMS) + "");
					}
					
					PacketFragment fragment = new PacketFragment(data, payloadOffset + processedBytes, copyLength);
					currentPacket.addFragment(fragment);
					fragmentCount++;
					
					processedBytes += copyLength;
	
					if (debugLog)
						currentPacket.setDebugLog(debugLog);

					currentPacket.write(track, timecodeWithOffset);
					
					// The next chunk's timecode moves forward by the samples per channel in this
					// chunk, for example 160 for a 160-byte mono chunk.
					timecode += (copyLength / numChannels);
					
				} while(processedBytes < payloadSize);
			}
			else if (!timeSyncReady)
				checkRTCPMissingWarning();

			// The packet is written inside the loop, so per-packet state is cleared once the
			// payload has been handled.
			currentPacket = null;
			fragmentCount = 0;

		}
		catch (Exception e)
		{
			// Any failure while building or writing the packets is only logged at debug level, and
			// the packet is skipped.
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 5 * 41) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		rtcpTimecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpTimecodeHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		
		// The current values act as the defaults when the properties do not set these keys.
		samplesPerPacket = (int)properties.getPropertyInt(JSON.endsWith("", 1 - 52), samplesPerPacket);
		timingLogEnabled = properties.getPropertyBoolean(JSON.endsWith("", -53 - 8), timingLogEnabled);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 when no RTP packet has arrived or time sync is not ready; otherwise it returns
	 * the last timestamp converted with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
			{
				long timecodeWithOffset = rtcpHandler.convertTimeSyncTimecode(lastTimecode, (int) track.getTimescale());
				return timecodeWithOffset;
			}
		}
		return -1;
	}

}
