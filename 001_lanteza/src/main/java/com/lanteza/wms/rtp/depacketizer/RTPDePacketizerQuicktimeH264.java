/*
 * Reassembles H.264 video frames from RTP packets that carry a four-byte payload header, which may
 * be followed by a fragmented description block and a duration block. handleRTPPacket checks the
 * SSRC, strips padding and extends the sequence number and timestamp. It then either gathers
 * description fragments into codecConfigBuffer or appends media bytes to pendingPacket. A finished
 * description goes to parsePayloadDescription, which stores the codec configuration through
 * setCodecConfig. A packet with the marker bit ends and sends the frame, while sequence gaps flush
 * or drop it and may restart waiting for a marker. startup registers this object as timecode
 * provider for RTCP events, and getAdjTimecode converts the last accepted timecode once RTCP sync
 * is ready.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Source of extended sequence numbers through longValue; fed once per accepted packet before
	 * any sequence comparison.
	 */
	private RTPSequence packetSequence = new RTPSequence();
	
	/**
	 * Frame being assembled from packet payloads; null between frames and after a gap forces a
	 * flush or drop.
	 */
	private RTPPacket pendingPacket = null;
	
	/**
	 * Description bytes gathered across fragments until the end flag; null when no reassembly is
	 * in progress.
	 */
	private byte[] codecConfigBuffer = null;
	/**
	 * Extended sequence of the last fragment added to codecConfigBuffer, or -1; a continuation is
	 * appended only when it arrives exactly one after this.
	 */
	private long fragmentStartSequence = -1;
	private Object codecConfigLock = new Object();

	/**
	 * Extended timecode and sequence of the last packet accepted into a frame, -1 until then; the
	 * next packet is compared against frameStartSequence to detect gaps.
	 */
	private long frameStartTimecode = -1;
	private long frameStartSequence = -1;
	/**
	 * While true, packets are discarded until one with the marker bit arrives, so output starts on
	 * a frame boundary; startup overwrites it from the track.
	 */
	private boolean waitingForFirstEnd = true;
	/**
	 * Counts packets dropped while waiting, reset whenever waiting restarts; read only for debug
	 * output.
	 */
	private int frameCount = 0;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp so values keep increasing across wraparound.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	
	/**
	 * Latched to true once a configuration is seen, so isCodecConfig stops asking the track.
	 */
	private boolean codecConfigReceived = false;

	public RTPDePacketizerQuicktimeH264()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(875/156,""));
		}
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Only video tracks whose lower-cased sample type starts with the expected prefix are
		// accepted; a null sample type is rejected.
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
        	if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.startsWith(19+119,"")))
        		return true;
		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress srcAddress, RTPTrack rtpTrack, byte[] inputBuffer, int offset, int length)
	{
		super.handleRTCPPacket(srcAddress, rtpTrack, inputBuffer, offset, length);
		
		if (debugLog)
		{
			int debugSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",117+23) + rtpTrack.getTrackId() + "" + length + Base64.startsWith(-46-(-35), "") + DebugUtils.formatBytesShort(inputBuffer, offset, debugSize) + "");
		}
		
		// Packets from an unexpected SSRC stop here, after the base class has already seen them.
		if (!checkRTCPSSRC(srcAddress, rtpTrack, inputBuffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(srcAddress, rtpTrack, inputBuffer, offset, length);
	}

	public void setCodecConfig(RTPTrack rtpTrack, byte[] inputBuffer, int offset, int length)
	{
		synchronized(codecConfigLock)
		{
			// The bytes are copied, so the stored config does not share inputBuffer with the
			// caller.
			byte[] receivedCodecConfig = new byte[length];
			System.arraycopy(inputBuffer, offset, receivedCodecConfig, 0, receivedCodecConfig.length);
			rtpTrack.setCodecConfig(receivedCodecConfig);
			codecConfigReceived = true;
		}
	}

	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Once true it stays true; before that it reflects whether the track already holds a
		// config.
		if (!codecConfigReceived)
			codecConfigReceived = rtpTrack.isCodecConfig();
		return codecConfigReceived;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	public static String logTimeContext(RTPTrack rtpTrack)
	{
    	// Builds a debug prefix from the stream name (a fixed text when rtpTrack is null) and the
    	// current time in the system default zone and locale.
    	String context = "";
		Date sysdate = new Date();
        FastDateFormat df = FastDateFormat.getInstance(JSON.endsWith("",11-(-27)), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        String dateStr = (rtpTrack == null?JSON.endsWith("",63*9):rtpTrack.getStream().getStreamName())+JSON.endsWith("",37+63)+df.format(sysdate);
	    
        context += dateStr+Base64.startsWith(789/113,"");		
    	return context;
	}
	
	public void parsePayloadDescription(RTPTrack rtpTrack, byte[] inputBuffer)
	{
		String signature = "";
		
		if (inputBuffer.length >= 4)
		{
			signature = BufferUtils.byteArrayToString(inputBuffer, 0, 4);
		}
		
		if (!signature.equals(JSON.endsWith("",896/173)))
			return;
		
		// Entries start after an eight-byte prefix; each has a two-byte length and a two-byte type
		// and spans length+4 bytes, so an entry at 8 with length 100 puts the next at 112.
		int inputBufferOffset = 8;
		
		while(inputBufferOffset < inputBuffer.length)
		{
			int nalLength = BufferUtils.byteArrayToInt(inputBuffer, inputBufferOffset, 2);
			String atomType = BufferUtils.byteArrayToString(inputBuffer, inputBufferOffset+2, 2);
			
			try
			{
				if (atomType.equals(JSON.endsWith("",57+39)))
				{
					int ofs = inputBufferOffset+4;
					// End of the description box, from its four-byte size; child boxes are scanned
					// up to this offset.
					int codecConfigBoxMaxOffset = ofs+BufferUtils.byteArrayToInt(inputBuffer, ofs, 4);
				
					String boxName = BufferUtils.byteArrayToString(inputBuffer, ofs+4, 4);
					if (boxName.equals(Base64.startsWith(1543/240,"")))
					{
						// Moves past the box size and name just read.
						ofs += 8;
						// skip the fixed-size description fields
						ofs += 8;
						ofs += 4;
						ofs += 4;
						ofs += 4;
						ofs += 4;
						ofs += 2;
						ofs += 2;
						ofs += 4;
						ofs += 4;
						ofs += 4;
						ofs += 2;
						// After 42 bytes of fixed fields, a one-byte count gives the name length;
						// the name and 30 further bytes come before the first child box.
						int nameLength = BufferUtils.byteArrayToInt(inputBuffer, ofs+0, 1);
						ofs += 1;
						BufferUtils.byteArrayToString(inputBuffer, ofs+0, nameLength);
						ofs += nameLength;
						ofs += 30;

						do
						{
							// Each child box is a four-byte size and four-byte type; a zero size
							// ends the scan, which also keeps a zero-length step from looping
							// forever.
							int dataSize = BufferUtils.byteArrayToInt(inputBuffer, ofs, 4);
							if (dataSize == 0)
								break;
							String dataType = BufferUtils.byteArrayToString(inputBuffer, ofs+4, 4);
							
							// The matching child's content, minus its eight-byte header, becomes
							// the track's codec configuration.
							if (dataType.equals(JSON.endsWith("",67+36)))
								setCodecConfig(rtpTrack, inputBuffer, ofs+8, dataSize-8);
							
							ofs += dataSize;
						}
						while(ofs < codecConfigBoxMaxOffset);
					}
				}
				
			}
			catch(Exception e)
			{
				// A malformed entry is logged and scanning goes on with the next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.endsWith("",72-55), e);
			}
			
			inputBufferOffset += nalLength;
			inputBufferOffset += 4;
			
			// Stops once the next entry's four-byte header would reach the end of the buffer.
			if (inputBufferOffset+4 >= inputBuffer.length)
				break;
		}
	}
	
	@Override
	public void handleRTPPacket(SocketAddress srcAddress, RTPTrack rtpTrack, byte[] inputBuffer, int offset, int length)
	{
		super.handleRTPPacket(srcAddress, rtpTrack, inputBuffer, offset, length);
		
		if (debugLog)
		{
			int debugSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",769/119) + rtpTrack.getTrackId() + "" + length + Base64.startsWith(21*9, "") + DebugUtils.formatBytesShort(inputBuffer, offset, debugSize) + "");
		}

		// Receiver-report accounting sees every packet, including those the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(srcAddress, rtpTrack, inputBuffer, offset, length);
		
		if (!checkRTPSSRC(srcAddress, rtpTrack, inputBuffer, offset, length))
			return;

		// trim off any trailing padding
		int payloadLength = removeRTPPadding(inputBuffer, offset, length);
		
		// add the packet to packetSequence to track out of sequence packets
		packetSequence.handleRTPPacket(rtpTrack, inputBuffer, offset, payloadLength);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtpTimecodeLong = BufferUtils.byteArrayToLong(inputBuffer, offset+4, 4);
		
		// add the timecode to handle rollover
		timecodeRollover.set(rtpTimecodeLong);
		
		int rtpCodecId = 7;
		setVideoCodecId(rtpTrack, rtpCodecId);

		try
		{
			// The marker bit, the high bit of the second header byte, ends a frame.
			boolean frameMarker = ((inputBuffer[offset+1] >> 7) & 1) == 1;

			int ofs = offset;
			int rtpHeaderSize = 12;
			
			// The returned value is used as the distance from offset to the payload header, so it
			// covers the 12-byte fixed header plus any extension.
			int skipExtensionLength = skipRTPExtensions(inputBuffer, offset, payloadLength, rtpHeaderSize);
			ofs += skipExtensionLength;
			
			// parse payload header

			int tid = (inputBuffer[ofs+0] >> 2) & 3;
			boolean sei = ((inputBuffer[ofs+0] >> 1) & 1) == 1;
			boolean sps = ((inputBuffer[ofs+0] >> 0) & 1) == 1;
			
			int headerExtension = 4;
			boolean durationField = ((inputBuffer[ofs+1] >> 7) & 1) == 1;
			boolean procField = ((inputBuffer[ofs+2] >> 7) & 1) == 1;
			
			int payloadOffset = 0;
			
			if (sps)
			{
				boolean fragmented = ((inputBuffer[ofs+headerExtension+0] >> 7) & 1) == 1;
				boolean fragmentContinued = ((inputBuffer[ofs+headerExtension+0] >> 6) & 1) == 1;
				boolean fragmentBegin = ((inputBuffer[ofs+headerExtension+0] >> 5) & 1) == 1;
				boolean fragmentEnd = ((inputBuffer[ofs+headerExtension+0] >> 4) & 1) == 1;
				
				// Block size from bytes 2 and 3, rounded up to a multiple of four: 13 gives
				// paddingAdd 3 and size 16, while 16 gives 4, which is reset to 0.
				int fragPayloadSize = (inputBuffer[ofs+headerExtension+2] << 8) + ((int)inputBuffer[ofs+headerExtension+3] & 0xff);
				
				int paddingAdd = 4 - (fragPayloadSize % 4);
				if (paddingAdd == 4)
					paddingAdd = 0;
				
				fragPayloadSize += paddingAdd;
				
				// Reassembly runs only until a config exists; afterwards the block is just
				// skipped.
				if (!isCodecConfig(rtpTrack))
				{
					// Fragment data follows the block's own four-byte header, so its length is the
					// padded size minus four.
					int fragDataOffset = offset+skipExtensionLength+headerExtension+4;
					int fragDataLength = fragPayloadSize-4;
					
					// A fragment reaching past this packet's payload discards any partial
					// reassembly.
					if (fragDataLength < 0 || fragDataOffset+fragDataLength > offset+payloadLength)
					{
						codecConfigBuffer = null;
						fragmentStartSequence = -1;
					}
					else if (fragmentBegin)
					{
						// first add all data after fragHdr
						codecConfigBuffer = new byte[fragDataLength];
						System.arraycopy(inputBuffer, fragDataOffset, codecConfigBuffer, 0, codecConfigBuffer.length);
						fragmentStartSequence = packetSequence.longValue();
					}
					else
					{
						if (codecConfigBuffer != null && fragmentStartSequence != -1)
						{
							// With the last fragment at 10, packet 11 is appended and becomes the
							// new reference, while 12 is ignored.
							if (packetSequence.longValue() == fragmentStartSequence+1)
							{
								// append the packet
								byte[] tmp = new byte[(codecConfigBuffer.length+fragDataLength)];
								System.arraycopy(codecConfigBuffer, 0, tmp, 0, codecConfigBuffer.length);
								System.arraycopy(inputBuffer, fragDataOffset, tmp, codecConfigBuffer.length, fragDataLength);
								codecConfigBuffer = tmp;
								fragmentStartSequence = packetSequence.longValue();
							}
						}
					}

					// The end flag parses whatever was gathered and always clears the reassembly
					// state.
					if (fragmentEnd)
					{
						if (codecConfigBuffer != null)
						{
							parsePayloadDescription(rtpTrack, codecConfigBuffer);
							codecConfigBuffer = null;
						}
						fragmentStartSequence = -1;
					}
				}
	
				// payloadOffset counts bytes between the four-byte payload header and the media
				// data.
				payloadOffset += fragPayloadSize;
			}
			
			if (durationField)
			{
				// The duration block size is read the same way, positioned after any description
				// block.
				int fragPayloadSize = (inputBuffer[ofs+headerExtension+payloadOffset+2] << 8) + ((int)inputBuffer[ofs+headerExtension+payloadOffset+3] & 0xff);
				int paddingAdd = 4 - (fragPayloadSize % 4);
				if (paddingAdd == 4)
					paddingAdd = 0;
				payloadOffset += fragPayloadSize+paddingAdd;
			}
			
			// Until a marker arrives, each packet is dropped; the marker packet is dropped too but
			// records its timecode and sequence, so the next packet is checked as its successor.
			if (waitingForFirstEnd)
			{
				if (frameMarker)
				{
					frameStartTimecode = timecodeRollover.get();
					frameStartSequence = packetSequence.longValue();
					waitingForFirstEnd = false;				
				}
				frameCount++;
				pendingPacket = null;
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.startsWith(-6-25,"") + frameCount);
				}
			}
			else
			{
				long rtpSequence = packetSequence.longValue();
				
				if (frameStartSequence != -1 && frameStartSequence+1 != rtpSequence)
				{
					// Late or duplicate packets are dropped without changing any state.
					if (rtpSequence <= frameStartSequence)
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.startsWith(47*57, "")+rtpSequence+JSON.endsWith("",764/206)+frameStartSequence);
						}
						return;
					}
					else if (frameStartSequence+2 == rtpSequence)
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.startsWith(25*33,"")+rtpSequence+JSON.endsWith("",37+90)+frameStartSequence);
						}
						// Waiting restarts unless a frame start is known, a frame is pending and
						// the timecode has changed, i.e. the current packet is not from the same
						// frame as the last accepted one.
						if (frameStartTimecode == -1 || pendingPacket == null || frameStartTimecode == timecodeRollover.get())
						{
							waitingForFirstEnd = true;
							frameCount = 0;
						}
					}
					else
					{
						waitingForFirstEnd = true;
						frameCount = 0;
						
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.startsWith(852/145,"")+rtpSequence+Base64.startsWith(613/122,"")+frameStartSequence);
						}
					}

					// A partly built frame is sent with the flag true rather than discarded,
					// whether or not waiting restarts.
					if (pendingPacket != null)
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.startsWith(21-13,""));
						}
						sendPacket(rtpTrack, pendingPacket, true);
					}
					pendingPacket = null;
					if (waitingForFirstEnd)
					{
						return;
					}
				}
				
				// Every accepted packet becomes the reference for the next gap check.
				frameStartTimecode = timecodeRollover.get();
				frameStartSequence = packetSequence.longValue();
				
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",49*41)+(payloadLength-(skipExtensionLength+headerExtension+payloadOffset))+JSON.endsWith("",695/113)+ timecodeRollover+Base64.startsWith(72-39, "")+frameMarker+Base64.startsWith(45-(-33), "")+packetSequence.longValue());
				}

				// Only packets with bytes left after the RTP header, payload header and blocks add
				// data; a header-only packet can still end a frame through its marker.
				if (skipExtensionLength+headerExtension+payloadOffset < payloadLength)
				{
					if (pendingPacket == null)
					{
						// The sei flag gives frame type 1, otherwise 2; type and timecode come
						// from the frame's first media packet.
						int frameType = sei?1:2;
						
						pendingPacket = new RTPPacket();
						pendingPacket.setType(9);
						pendingPacket.setCodec(7);
						pendingPacket.setFrameType(frameType);
						pendingPacket.setTimecode(timecodeRollover.get());
						
					}

					// The fragment refers to the media bytes that follow all headers within
					// inputBuffer.
					PacketFragment fragment = new PacketFragment(inputBuffer, offset+skipExtensionLength+headerExtension+payloadOffset, payloadLength-(skipExtensionLength+headerExtension+payloadOffset));
					pendingPacket.addFragment(fragment);
				}
				
				if (frameMarker && pendingPacket != null)
				{
					sendPacket(rtpTrack, pendingPacket, false);
					pendingPacket = null;
				}
				
			}
		}
		catch(Exception e)
		{
			// Any state already changed for this packet stays changed after the error is logged.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.endsWith("",254/48), e);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Waiting for a first marker is taken from the track, replacing the field's initial true.
		waitingForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a frame timecode exists and RTCP sync covers it.
		if (frameStartTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, frameStartTimecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(frameStartTimecode, rtpTrack.getTimescale());
	}
	
}
