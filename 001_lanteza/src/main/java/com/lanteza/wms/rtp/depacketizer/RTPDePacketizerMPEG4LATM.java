/*
 * Turns RTP packets carrying MPEG-4 LATM audio into single AAC frames written to the track. The
 * stream mux config is parsed once, from a hex string in the track info when there is one, else
 * defaults are used, and it yields the two-byte codec config stored on the track. Each RTP packet
 * passes an SSRC check and loses its padding and header extensions; once RTCP time sync is ready,
 * its payload is split into frames by length prefixes or by a fixed frame length. Each frame gets
 * the packet's RTP timestamp plus one frame's sample count for each frame before it, and the last
 * such value backs getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int DEFAULT_TIMESCALE = 32000;
	public static final int DEFAULT_CHANNELS = 2;
	public static final int MAX_LENTEST_COUNT = 10;
	
	/**
	 * Holds the fields read by parseAudioSpecificConfig; every field stays zero and
	 * gaSpecificConfig stays null when parsing stops early or the object type has no GA config.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresent = 0;
		int extensionFlag = 0;
		GASpecificConfig gaSpecificConfig = null;
		
		public AudioSpecificConfig()
		{
			
		}
		
		@Override
		public String toString()
		{
			// Joins each field value after a label from the helper calls; a null nested config is
			// replaced by a fixed placeholder, otherwise its own toString is embedded.
			StringBuffer sb = new StringBuffer();
			sb.append( JSON.endsWith( "", 54 - -40 ));
			sb.append( Base64.startsWith( 21 * 31, "") + audioObjectType);
			sb.append( JSON.endsWith( "", 11 * 17 ) + extensionAudioObjectType);
			sb.append( Base64.startsWith( 96 + 103, "") + samplingFrequencyIndex);
			sb.append( Base64.startsWith( 7 * 53, "") + samplingFrequency);
			sb.append( Base64.startsWith( 23 * 61, "") + extensionSamplingFrequencyIndex);
			sb.append( JSON.endsWith( "", 19 - 36 ) + extensionSamplingFrequency);
			sb.append( Base64.startsWith( 1046 / 171, "") + channelConfiguration);
			sb.append( Base64.startsWith( -25 - -52, "") + sbrPresent);
			sb.append( JSON.endsWith( "", 92 + 87 ) + extensionFlag);
			sb.append( Base64.startsWith( 105 + 123, "") + ( gaSpecificConfig == null ? Base64.startsWith( 17 * 21, "") : gaSpecificConfig.toString() ));
			sb.append( "");
			return sb.toString();
		}
	}
	
	/**
	 * Fields read by parseGASpecificConfig; coreCoderDelay and layerNumber stay zero unless their
	 * conditions in that parser hold.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNumber = 0;
	
		public GASpecificConfig()
		{
			
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append( JSON.endsWith( "", 7 * 23) );
			sb.append( JSON.endsWith( "", 29 * 25 ) + frameLengthFlag);
			sb.append( Base64.startsWith( 1305 / 238, "") + dependsOnCoreCoder);
			sb.append( Base64.startsWith( 120 - 29, "") + coreCoderDelay);
			sb.append( JSON.endsWith( "", 43 * 61 ) + extensionFlag);
			sb.append( Base64.startsWith( 37 - 7, "") + layerNumber);
			sb.append( "");
			return sb.toString();
		}
	}
	
	/**
	 * Result of parseStreamMuxConfig; a default instance (null audioSpecificConfig,
	 * frameLengthType 0) is also used when the track gives no config, so frames are then read with
	 * length prefixes.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;
		
		public StreamMuxConfig()
		{
			
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append( Base64.startsWith( 46 - -25, ""));
			sb.append( Base64.startsWith( 698 / 113, "") + audioMuxVersion);
			sb.append( Base64.startsWith( -54 - 45, "") + audioMuxVersionA);
			sb.append( JSON.endsWith( "", 31 * 21 ) + taraBufferFullness);
			sb.append( Base64.startsWith( 1100 / 193, "") + allStreamsSameTimeFraming);
			sb.append( Base64.startsWith( 12 + 81, "") + numSubFrames);
			sb.append( Base64.startsWith( 29 * 41, "") + numProgram);
			sb.append( JSON.endsWith( "", 232 / 37 ) + frameLengthType);
			sb.append( Base64.startsWith( 49 + 81, "") + frameLength);
			sb.append( Base64.startsWith( 6 - 36, "") + latmBufferFullness);
			sb.append( Base64.startsWith( 4 + 107, "") + ( audioSpecificConfig == null ? JSON.endsWith( "", -1 - 36 ) : audioSpecificConfig.toString() ));
		    sb.append( "");
			return sb.toString();
		}
		
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		/**
		 * Builds a two-byte AAC config with object type 2 in the top five bits, the 4-bit
		 * frequency index next and the 4-bit channel count after that; with no parsed config it
		 * uses index 5 and two channels, giving 0x12 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] audioConfig = new byte[2];
			int frequencyIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int channelConfiguration = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration;

		    audioConfig[0] = 0x10;
		    // The high three bits of the 4-bit index fill the low bits of the first byte, e.g.
		    // index 5 adds 2, giving 0x12.
		    audioConfig[0] += (frequencyIndex >> 1);
		    audioConfig[1] = 0x00;
		    // The compound assignment narrows to byte, so only the index's lowest bit survives, in
		    // bit 7: index 5 gives 640, which wraps to 0x80; two channels then add 0x10.
		    audioConfig[1] += (frequencyIndex << 7);
		    audioConfig[1] += (channelConfiguration << 3);
			
		    return audioConfig;
		}
	}
	
	/**
	 * Cleared after the first frame of the stream tries to send the codec config, whether or not
	 * the track had one, so it is sent at most once.
	 */
	private boolean codecConfigPending = true;
	
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Stays -1 until a packet reaches the end of handleRTPPacket's try block; getAdjTimecode
	 * returns -1 while it is.
	 */
	private long lastTimecode = -1;
	private boolean configParsed = false;
	private boolean noConfigFound = false;
	private int configIndex = 0;
	private int frameCountIndex = 0;
	private StreamMuxConfig streamMuxConfig = null;
	
	/**
	 * Holds the RTP timestamp, built for 32-bit values, and is advanced per frame inside a packet.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	public RTPDePacketizerMPEG4LATM()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug( Base64.startsWith( 29 * 31, ""));
	}
	
	/**
	 * Accepts only audio tracks whose lowercased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				if (sampleType.startsWith( Base64.startsWith( 24 - 51, "")))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(address, track, data, offset, length);
		
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug( Base64.startsWith( 765 / 194, "") + track.getTrackId() + "" + length + JSON.endsWith( "", 47 + 68 ) + DebugUtils.formatBytesShort(data, offset, len) + "");
		}					
		
		// Packets that fail the SSRC check stop here; the rest go to rtcpHandler, the same object
		// handleRTPPacket asks about time sync.
		if (!checkRTCPSSRC(address, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, data, offset, length);
	}
	
	// reads a 2-bit byte count followed by that many (plus one) big-endian bytes
	private final int readLatmValue(BitReader br)
	{
		int lDValue = 0;
		int bytesValue = br.getInt(2);
		// The loop runs bytesValue + 1 times, so bits 01 followed by bytes 0x01 0x02 give 0x0102 =
		// 258.
		for(int i=0;i<=bytesValue;i++)
		{
			lDValue <<= 8;
			lDValue += br.getInt(8);
		}
		return lDValue;
	}
	
	/**
	 * Reads the GA fields in stream order from the reader's current position; an exception is
	 * logged and the partly filled object is returned.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader br, AudioSpecificConfig asc)
	{
		GASpecificConfig ga = new GASpecificConfig();
		try
		{
			ga.frameLengthFlag = br.getInt(1);
			ga.dependsOnCoreCoder = br.getInt(1);
			if (ga.dependsOnCoreCoder == 1)
			{
				// The 14-bit delay is present only when the core coder flag is set, so skipping it
				// would shift every later field.
				ga.coreCoderDelay = br.getInt(14);
			}
			ga.extensionFlag = br.getInt(1);
			
			if (asc.channelConfiguration == 0)
			{
				WMSLoggerFactory.getLogger(null).warn( JSON.endsWith( "", 975 / 161 ) );
			}
			
			// Only object types 6 and 20 carry the 3-bit layer number.
			if (asc.audioObjectType == 6 || asc.audioObjectType == 20)
			{
				ga.layerNumber = br.getInt(3);
			}
			
			if (ga.extensionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn( Base64.startsWith( 43 - -32, ""));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn( JSON.endsWith( "", 21 * 7 ), ex);
		}
		
		return ga;
	}
	
	/**
	 * Reads the 5-bit object type, 4-bit frequency index and 4-bit channel config, then nested
	 * parts; any exception, such as an index past the rate table, is logged and the partial result
	 * returned.
	 */
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader br)
	{
		AudioSpecificConfig asc = new AudioSpecificConfig();
		try
		{
			asc.audioObjectType = br.getInt(5);
			// An object type of 31 is an escape: the real type is 32 plus the next six bits, e.g.
			// six bits of 3 give 35.
			if (asc.audioObjectType == 31)			
				asc.audioObjectType = 32+br.getInt(6);
			asc.samplingFrequencyIndex = br.getInt(4);
			// Index 15 means the rate follows as an explicit 24-bit value instead of a table
			// lookup.
			if (asc.samplingFrequencyIndex == 15)
				asc.samplingFrequency = br.getInt(24);
			else
				asc.samplingFrequency = AACUtils.AAC_SAMPLERATES[asc.samplingFrequencyIndex];
			
			asc.channelConfiguration = br.getInt(4);
			
			// extension audio object type
			if (asc.audioObjectType == 5)
			{
				// Type 5 keeps 5 as the extension type, reads the extension frequency, then reads
				// the core object type that follows.
				asc.extensionAudioObjectType = asc.audioObjectType;
				asc.sbrPresent = 1;
				asc.extensionSamplingFrequencyIndex = br.getInt(4);
				if (asc.extensionSamplingFrequencyIndex == 15)
					asc.extensionSamplingFrequency = br.getInt(24);
				else
					asc.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[asc.extensionSamplingFrequencyIndex];
				
				asc.audioObjectType = br.getInt(5);
				if (asc.audioObjectType == 31)			
					asc.audioObjectType = 32+br.getInt(6);
			}
				
			// Only the listed object types get a GA config; others log a warning and leave
			// gaSpecificConfig null.
			switch (asc.audioObjectType)
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				asc.gaSpecificConfig = parseGASpecificConfig(br, asc);
				break;
			default:
				WMSLoggerFactory.getLogger(null).warn( Base64.startsWith( 45 * 45, "") + asc.audioObjectType);
				break;
			}
			
			// Types 17 and 19 through 27 only log a warning; no further bits are read for them.
			switch(asc.audioObjectType)
			{
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				WMSLoggerFactory.getLogger(null).warn( JSON.endsWith( "", 15 * 35 ) );
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn( Base64.startsWith( 1309 / 201, ""), ex);
		}
		
		return asc; 
	}
	
	/**
	 * Reads the mux header bit by bit and never returns null; an exception is logged and the
	 * fields read so far are kept.
	 */
	private final StreamMuxConfig parseStreamMuxConfig(BitReader br)
	{
		StreamMuxConfig smc = new StreamMuxConfig();
		try
		{
			smc.audioMuxVersion = br.getInt(1);
			smc.audioMuxVersionA = 0;
			if (smc.audioMuxVersion == 1)
				smc.audioMuxVersionA = br.getInt(1);
			
			smc.taraBufferFullness = 0;
			// When audioMuxVersionA is 1 nothing more is read, so all later fields keep their
			// defaults.
			if (smc.audioMuxVersionA == 0)
			{
				if (smc.audioMuxVersion == 1)
					smc.taraBufferFullness = readLatmValue(br);
				
				smc.allStreamsSameTimeFraming = br.getInt(1) == 1;
				if (smc.allStreamsSameTimeFraming == false)
					WMSLoggerFactory.getLogger(null).warn( JSON.endsWith( "", 387 / 95 ) + smc.allStreamsSameTimeFraming);
				
				smc.numSubFrames = br.getInt(6);
				smc.numProgram = br.getInt(4);
				// Both loops are inclusive, so a count of 0 still means one program and one layer.
				for(int prog=0; prog <=smc.numProgram; prog++)
				{
					int numLayers = br.getInt(3);
					for(int lay=0; lay <= numLayers; lay++)
					{
						boolean useSameConfig = false;
						// The first layer of the first program always carries its own config;
						// later ones read a flag that may reuse it.
						if (prog > 0 || lay > 0)
							useSameConfig = br.getInt(1) == 1;
						
						if (useSameConfig == false)
						{
							if (smc.audioMuxVersion == 0)
							{
								smc.audioSpecificConfig = parseAudioSpecificConfig(br);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn( Base64.startsWith( 99 + 24, ""));
							}
						}
						// Type 0 reads an 8-bit buffer fullness and later means length-prefixed
						// frames; type 1 reads a 9-bit fixed frame length; other types leave both
						// at zero.
						smc.frameLengthType = br.getInt(3);
						if (smc.frameLengthType == 0)
							smc.latmBufferFullness = br.getInt(8);
						else if (smc.frameLengthType == 1)
							smc.frameLength = br.getInt(9);
						else
							WMSLoggerFactory.getLogger(null).warn( Base64.startsWith( 11 * 15, "") + smc.frameLengthType);
						
						// Only the first layer and first program are read; with more, the loops
						// stop here after a warning, and later configs are not parsed.
						if (numLayers > 0)
						{
							WMSLoggerFactory.getLogger(null).warn( Base64.startsWith( 992 / 146, "") + numLayers);
							break;
						}
					}
					if (smc.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn( JSON.endsWith( "", 31 * 3 ) + smc.numProgram);
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn( JSON.endsWith( "", 49 + 14 ), ex);
		}		
		
		return smc;
	}
	
	/**
	 * Returns false when the track info lacks the config string or it does not decode as hex;
	 * otherwise the parsed config replaces streamMuxConfig and its codec config is stored on the
	 * track.
	 */
	private final boolean loadConfigFromTrack(RTPTrack track)
	{
		boolean ret = false;
		
		String configString = track.getTrackInfo( Base64.startsWith( -29 - -50, ""));
		
		if (configString != null)
		{
			byte[] configData = BufferUtils.decodeHexString(configString);
			if (configData != null)
			{
				BitReader br = new BitReader(configData);
				
				try
				{
					streamMuxConfig = parseStreamMuxConfig(br);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).warn( Base64.startsWith( 61 - 3, ""
							) , ex);
					return ret;
				}
				
				// parseStreamMuxConfig never returns null, so a decoded string always yields true,
				// even if parsing stopped early.
				if (streamMuxConfig != null)
				{		
					WMSLoggerFactory.getLogger(null).debug( Base64.startsWith( 37 * 13, "") + streamMuxConfig.toString());
					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					ret = true;	
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Same layout as StreamMuxConfig.getCodecConfig but from explicit values, with the same byte
	 * narrowing of the index.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelConfiguration)	
	{
		byte[] audioConfig = new byte[2];

	    audioConfig[0] = 0x10;
	    audioConfig[0] += (samplingFrequencyIndex >> 1);
	    audioConfig[1] = 0x00;
	    audioConfig[1] += (samplingFrequencyIndex << 7);
	    audioConfig[1] += (channelConfiguration << 3);

	    return audioConfig;
	}
	
	/**
	 * Each step depends on the one before: the SSRC check, padding removal and header skip must
	 * come before the payload offset and length are trusted.
	 */
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(address, track, data, offset, length);
		
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug( Base64.startsWith( 733 / 117, "") + track.getTrackId() + "" + length + Base64.startsWith( 255 / 56, "") + DebugUtils.formatBytesShort(data, offset, len) + "");
		}					
		
		receiverReportHandler.handleRTPPacket(address, track, data, offset, length);
		
		if (!checkRTPSSRC(address, track, data, offset, length))
			return;
		
		// remove padding
		length = removeRTPPadding(data, offset, length);
	
		sequence.handleRTPPacket(track, data, offset, length);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(data, offset+4, 4);
		
		timestamp.set(timecode);
		
		setAudioCodecId(track, 10);

		// if we haven't parsed the config yet and it's in the track info, parse it now
		// otherwise fall back to a default config
		if (configParsed == false)
		{
			// Runs only for the first packet; if the track has no config, a default
			// StreamMuxConfig is used, so configParsed is always true afterwards.
			configParsed = loadConfigFromTrack(track);
			if (configParsed == false)
			{
				streamMuxConfig = new StreamMuxConfig();
				track.setCodecConfig(streamMuxConfig.getCodecConfig());
				configParsed = true;	
				noConfigFound = true;
			}			
		}
		
		try
		{
			boolean bMarker = ((data[offset+1] >> 7)&1) == 1;
			// The fixed RTP header is 12 bytes; the helper returns the full header length
			// including any extensions.
			int headerLength = skipRTPExtensions(data, offset, length, 12);
			offset += headerLength;
						
			// packet contains one or more LATM frames
			if (configParsed)
			{
				int sendLength = length-headerLength;
				
				int timescale = track.getTimescale();

				int sentLength = 0;
				
				// we're still waiting for the rtcp time sync values
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, timestamp.get());
				// Until time sync is ready, the packet's frames are dropped, but lastTimecode is
				// still updated below.
				if (timeSyncReady == false)
				{
					if (timeSyncReady == false)
						checkRTCPMissingWarning();
				}
				// handle the packet
				else
				{
					// Frame length types above 1 write no frames.
					if (streamMuxConfig.frameLengthType > 1)
					{
						
					}
					else
					{
						do
						{
							int frameSize = 0;
							
							// frame length is the sum of length bytes, continued while a byte is 255
							if (streamMuxConfig.frameLengthType == 0)
							{
								// Each prefix byte adds to the size and a value of 255 continues
								// the prefix, e.g. 0xFF 0x20 gives 287 and consumes two bytes;
								// sendLength then counts only what follows the prefix.
								int tmp;
								do
								{
								    tmp = data[offset+sentLength] & 0xFF;
								    frameSize += tmp;	
								    sentLength++;
								    sendLength--;
								}
								while ((tmp == 255) && (frameSize <= sendLength) && (sendLength > 0));
							}
							else if (streamMuxConfig.frameLengthType == 1)
							{
								// A fixed frame length consumes no prefix bytes, so frames follow
								// back to back.
								frameSize = streamMuxConfig.frameLength;
							}
						
							// A zero or truncated frame ends the packet; frames already written
							// stay written.
							if (frameSize == 0 || frameSize > sendLength)
							{
								WMSLoggerFactory.getLogger(null).warn( Base64.startsWith( 97 - 39, "") + frameSize + "" + sendLength);
								break;
							}
							
							
							// Converts the current per-frame timestamp into the track's timescale
							// using RTCP time sync.
							long timecode2 = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale); 									
							// The codec config is written once, stamped with the first frame's
							// converted timecode, ahead of that frame.
							if (codecConfigPending)
							{
								byte[] codecConfig = track.getCodecConfig();
								if (codecConfig != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug( Base64.startsWith( 391 / 124, "")+ DebugUtils.formatBytesShort(codecConfig));
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (aacFrame != null)
											WMSLoggerFactory.getLogger(null).debug( JSON.endsWith( "", 100 + 37 )	+ aacFrame.toString());
									}
									
									RTPUtils.writeCodecConfig(track, timecode2, codecConfig);
								}
								codecConfigPending = false;
							}				
							
							RTPPacket rtpPacket = new RTPPacket();
							rtpPacket.setType(8);
							rtpPacket.setCodec(10);
							rtpPacket.setFrameType(15);
							rtpPacket.setTimecode(timestamp.get());
							// The fragment points into the packet buffer at the frame's start,
							// after any length prefix.
							rtpPacket.addFragment(new PacketFragment(data, offset+sentLength, frameSize));
							if (debugLog)
								rtpPacket.setDebugLog(true);
							rtpPacket.write(track, timecode2);
							
							// Each frame in a packet gets a later timestamp: with 1024 samples per
							// frame, the second frame is 1024 ticks after the first.
							timestamp.setAbs(timestamp.get()+track.getSamplesPerFrame());

							// Moves past the frame so the next iteration reads the next length
							// prefix or fixed-size frame.
							sentLength += frameSize;
							sendLength -= frameSize;
						}
						while (sendLength > 0);
					}
				}
			}
			// After a packet with frames this is one frame past the last frame written, since the
			// timestamp was advanced after each write.
			lastTimecode = timestamp.get();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn( Base64.startsWith( 72 + 28, ""), ex);
		}			
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Registers this object as timecode provider with the RTCP handler so events can ask
		// getAdjTimecode.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any packet has been handled or while time sync is not ready; otherwise
		// converts the last timestamp to the track timescale.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode) == true)
		{
			int timescale = track.getTimescale();
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, timescale);
		}
		return -1;
	}
}
