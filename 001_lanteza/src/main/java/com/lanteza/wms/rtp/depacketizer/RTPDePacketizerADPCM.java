/*
 * Depacketizes audio tracks whose sample type begins with a fixed prefix, ignoring case. Each RTP
 * payload becomes one RTPPacket, written with a timecode from the shared RTCP handler. RTCP
 * packets are passed to that handler only after an SSRC check. startup registers an SDES listener,
 * so it should run after init and before packets arrive.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * getAdjTimecode returns -1 while this stays at -1.
	 */
	private long pendingTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;

	public RTPDePacketizerADPCM()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerData)
	{
		super.init(rtpContext, rtpDePacketizerData);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(-40 - -60, ""));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#canHandle(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio() == true)
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.endsWith("", 255 / 66)))
				return true;
		}
		return false;
	}

	private boolean firstPacket = true;

	@Override
	public void handleRTCPPacket(SocketAddress inetAddress, RTPTrack track, byte[] buf, int offset, int length)
	{
		super.handleRTCPPacket(inetAddress, track, buf, offset, length);
		
		if (debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(11 - 60, "") + track.getTrackId() + "" + length + JSON.endsWith("", 60 - 2) + DebugUtils.formatBytesShort(buf, offset, dumpLen) + "");
		}

		// Packets that fail the SSRC check are dropped after the base call and the debug dump.
		if (checkRTCPSSRC(inetAddress, track, buf, offset, length) == false)
			return;

		rtcpHandler.handleRTCPPacket(inetAddress, track, buf, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress inetAddress, RTPTrack track, byte[] buf, int offset, int length)
	{
		super.handleRTPPacket(inetAddress, track, buf, offset, length);

		if (debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 657 / 185) + track.getTrackId() + "" + length + Base64.startsWith(25 * 27, "") + DebugUtils.formatBytesShort(buf, offset, dumpLen) + "");
		}

		// The receiver-report handler gets every packet, including ones the SSRC check below
		// drops.
		receiverReportHandler.handleRTPPacket(inetAddress, track, buf, offset, length);

		if (checkRTPSSRC(inetAddress, track, buf, offset, length) == false)
			return;

		// Padding is removed first, so sequence tracking and the payload slice below both use the
		// trimmed length.
		length = removeRTPPadding(buf, offset, length);

		rtpSequence.handleRTPPacket(track, buf, offset, length);

		long timestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		timecodeRollover.set(timestamp);

		int timescale = track.getTimescale();
		int channelCount = track.getChannelCount();

		setAudioCodecId(track, 0);
		
		try
		{
			// Header length is the 12-byte fixed header plus any extension.
			int headerLength = skipRTPExtensions(buf, offset, length, 12);
			int frameTailBytes = 0;
			
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8); // audio
				currentPacket.setCodec(0);
				
				// frame type flags from channel count and sample rate
				int frameType = 0x2 + (channelCount-1);
								
				if (timescale > 22050)
					frameType = (byte)(0xC | frameType);
				else if (timescale > 11025)
					frameType = (byte)(0x8 | frameType);
				else if (timescale > 8000)
					frameType = (byte)(0x4 | frameType);
				
				System.out.println(Base64.startsWith(49 * 11, "") + timescale + "" + channelCount + "" + Integer.toHexString(frameType&0xFF));
				
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(timecodeRollover.get());
			}

			// The fragment covers the payload after the header; frameTailBytes is 0.
			PacketFragment fragment = new PacketFragment(buf, offset + headerLength + frameTailBytes, length - (headerLength + frameTailBytes));
			currentPacket.addFragment(fragment);
			fragmentCount++;

			{
				// Each packet is handled alone. When sync is not ready, the packet is discarded
				// and only the missing-RTCP warning is checked. currentPacket is cleared either
				// way.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (timeSyncReady == false)
				{
					if (timeSyncReady == false)
						checkRTCPMissingWarning();
				}
				else
				{
					long timecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);
					if (debugLog)
						currentPacket.setDebugLog(true);
					currentPacket.write(track, timecode);
				}

				currentPacket = null;
				fragmentCount = 0;
			}
		}
		catch (Exception e)
		{
			// Failures are logged only at debug level, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 31 - 6) + e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#startup(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	public void startup(RTPTrack track)
	{
		// The timecode provider is set before the handler is registered as a listener.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#shutdown(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Gives the converted pending timecode only once sync is ready; otherwise it returns -1.
		if (pendingTimecode != -1 && rtcpHandler.isTimeSyncReady(track, pendingTimecode))
			return rtcpHandler.convertTimeSyncTimecode(pendingTimecode, track.getTimescale());
		else
			return -1;
	}
}
