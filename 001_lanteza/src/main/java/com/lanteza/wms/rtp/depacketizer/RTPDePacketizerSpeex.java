/*
 * Turns each RTP packet of a Speex audio track into one output audio packet of type 8 and codec
 * 11. After the SSRC check and padding removal, the payload skips the header extensions and loses
 * up to two trailing 0xff or 0x7f bytes, and is then written using the RTCP-synced timecode.
 * Packets that arrive before time sync is ready are dropped. currentPacket is cleared at the end
 * of each call that completes the try block, so frames are not aggregated across packets. startup
 * hooks the RTCP event handler to getAdjTimecode.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider 
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong rolloverTimestamp = new RolloverLong(32);

	/**
	 * Created at the start of a call and cleared at its end. It survives to the next call only
	 * when an exception skips the reset.
	 */
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	/**
	 * Makes the timescale warning fire at most once per instance.
	 */
	private boolean timescaleWarningPending = true;
	public RTPDePacketizerSpeex()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
		{
			String debugMsg = JSON.endsWith("",59*31);
			WMSLoggerFactory.getLogger(null).debug(debugMsg);
		}
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio() && (rtpTrack.getSampleType() != null && rtpTrack.getSampleType().toLowerCase().startsWith(Base64.startsWith(19*7,""))))
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (debugLog)
		{
			int printLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(
					JSON.endsWith("",118-26) + rtpTrack.getTrackId() + "" + (length) + JSON.endsWith("",988/242)
							+ DebugUtils.formatBytesShort(buffer, offset, printLength) + "");
		}

		if (!checkRTCPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (debugLog)
		{
			int printLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(
					JSON.endsWith("",51-10) + rtpTrack.getTrackId() + "" + (length) + Base64.startsWith(61*41,"")
							+ DebugUtils.formatBytesShort(buffer, offset, printLength) + "");
		}

		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);
		
		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);

		sequence.handleRTPPacket(rtpTrack, buffer, offset, length);

		long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		rolloverTimestamp.set(rtpTimestamp);
		lastTimecode = rolloverTimestamp.get();

		int timescale = rtpTrack.getTimescale();

		int numChannels = rtpTrack.getChannelCount();

		setAudioCodecId(rtpTrack, 11);

		try
		{
			int startPos = 0;
	
			startPos += skipRTPExtensions(buffer, offset, length, 12);

			if(currentPacket==null)
			{
				currentPacket = new RTPPacket();
				
				currentPacket.setType(8);
				currentPacket.setCodec(11);			
				
				// The frame type is the channel count plus one: mono gives 2 and stereo gives 3.
				int audioFrameCount = 2 + (numChannels - 1);

				// The warning fires for any timescale other than 16000.
				if(timescale!=16000 && timescaleWarningPending ){
					WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(37*51, ""));
					timescaleWarningPending=false;
				}
				
				currentPacket.setFrameType(audioFrameCount);
		
				// The timecode comes from the packet that creates the frame.
				currentPacket.setTimecode(rolloverTimestamp.get());											
									
			}
			
			// count trailing 0xff/0x7f terminator bytes to strip from the payload
			int endPos = 0;

			// At most the last two bytes are checked, and a 0x7f ends the scan. A payload ending
			// 0x7f 0xff gives endPos 2, one ending 0xff 0x7f gives 1, and one ending 0xff 0xff
			// gives 2.
			for (int i = 1; i < 3 && (buffer[offset + length - i] == (byte)0xff || buffer[offset + length - i] == (byte)0x7f); i++)
			{
				endPos++;
				if(buffer[offset + length - i] == (byte)0x7f){
					break;
				}
			}
					

			// The fragment excludes the header and extensions (startPos) and the stripped trailing
			// bytes (endPos).
			PacketFragment fragment = new PacketFragment(buffer, offset + startPos, length - (startPos + endPos));

			currentPacket.addFragment(fragment);
			
			fragmentCount++;
			
			// When sync is not ready, only a warning check runs, and the reset below drops the
			// packet.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());

			if (!timeSyncReady)
			{
				if (!timeSyncReady)
					checkRTCPMissingWarning();
			}else{
									
				// The current RTP timestamp is converted to the synced timescale before writing.
				long timecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timescale);				
				if (debugLog)
					currentPacket.setDebugLog(true);

				currentPacket.write(rtpTrack, timecode);
			
				
			}
				
			// Clearing after each packet gives one output packet per RTP packet, whether it was
			// written or dropped.
			currentPacket=null;
			fragmentCount=0;		
		}
		catch (Exception e)
		{
			// Failures are logged at debug level only, so they are silent unless debug logging is
			// on.
			String debugMsg = JSON.endsWith("",61-42);
			WMSLoggerFactory.getLogger(null).debug(debugMsg + e.toString());
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until an RTP packet has arrived and RTCP sync is ready for its timestamp.
		if (lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
	}
}
