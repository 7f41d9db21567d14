/*
 * Turns a live stream's FLV-style packets (type 8 audio, 9 video, 18 data) into recording chunks
 * handed to an IDvrPacketWriter. handlePacket can first reorder packets through a time-windowed
 * sorter. handlePacketSorted then filters them, extracts codec configuration, drops out-of-order
 * or oversized packets, smooths MP3 and AAC timestamps, groups audio, and wraps what remains in
 * DvrPacketHolder objects. handleHolder queues or replays those holders through
 * handleHolderInternal, which waits for codec information before recording starts and then places
 * chunk boundaries through startChunk, addToChunk and endChunk on the writer. All of this shares
 * mutable instance fields with no synchronization, and setChunkWriter and initCapabilities have to
 * be called before the first packet.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	/**
	 * Logger category for every log call except the tossed-holder state dump, which logs under
	 * LiveStreamPacketizerCupertino.
	 */
	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;

	/**
	 * Nothing in this class changes it, so the info logs it guards stay off.
	 */
	private static boolean debugEnabled = false;

	/**
	 * Receives chunks and metadata and is used without a null check, so setChunkWriter must come
	 * before packets arrive; otherwise the calls throw and the surrounding catch blocks only log
	 * the error.
	 */
	private IDvrPacketWriter		chunkWriter = null;
	/**
	 * Set by resetStream and consumed by the next video key frame, or by the next holder when no
	 * valid video codec is published, forcing that holder to open a new chunk.
	 */
	private boolean 				resetPending = false;
	/**
	 * While true, video packets before the first key frame are dropped, so recorded video begins
	 * at a key frame.
	 */
	private boolean 				awaitingVideoKey = true;
    /**
     * Latest accepted absolute timecode per packet type, -1 until the first one; a later packet
     * with a smaller value is dropped as out of order.
     */
    private long 					lastAudioTimecode = -1;
    private long 					lastVideoTimecode = -1;
    private long 					lastDataTimecode = -1;
    private long 					audioStartTimecode = -1;
    private long 					videoStartTimecode = -1;
    /**
     * Last decoded AAC configuration; AAC timestamp smoothing runs only while it is set, and a
     * config packet that fails to decode clears it.
     */
    private AACFrame 				aacConfigFrame = null; 
    /**
     * AAC sample clock: the rate it was started at and the running sample position, from which
     * expected timecodes and 90 kHz PTS values are computed.
     */
    private int						aacSampleRate = -1;
    private long					audioSampleTime = -1;
    /**
     * MP3 sample clock, kept the same way as the AAC one but from each frame's own header.
     */
    private int						mp3SampleRate = -1;
    private long					mp3SampleCount = -1;
    /**
     * Group of consecutive audio holders under construction; it goes to handleHolder once it holds
     * audioGroupCount packets, and a new group opens on the next audio packet.
     */
    private DvrPacketHolder			pendingAudioHolder = null;
    /**
     * Codec ids reported by the publishing stream, -1 until known; they are looked up only before
     * recording starts and decide both when it starts and which chunk-break rules
     * handleHolderInternal applies.
     */
    private int						publishVideoCodec = -1;
    private int						publishAudioCodec = -1;
    /**
     * Codec ids from the first packets that carry one, used by startChunk when the published ids
     * are still unknown.
     */
    private int						videoCodecSeen = -1;
    private int						audioCodecSeen = -1;
    /**
     * Becomes true once handleHolderInternal begins recording; neither resetState nor resetStream
     * clears it.
     */
    private boolean					recordingStarted = false;
    /**
     * Timecode of the first non-data holder, the base for the waitForCodecTime timeout.
     */
    private long					firstChunkTimecode = -1;
    /**
     * Passed to the writer with each startChunk; stays 1 unless recording starts with published
     * audio codec 2, 10 or 1 and no usable video, which sets 2, 3 or 4.
     */
    private int						chunkSkipReason = 1;
    /**
     * Holders kept back by handleHolderInternal, either before recording starts or across a chunk
     * boundary, and replayed in arrival order when a flush is requested.
     */
    private List<DvrPacketHolder>	pendingHolders = new ArrayList<DvrPacketHolder>();
    
    /**
     * Defaults in milliseconds or counts; each is read where it is used, so a setter call affects
     * later packets.
     */
    private int						audioGroupCount = 3;
    private int						waitForCodecTime = 8000;
    private int						chunkDurationMinimum = 1500;
    private int						chunkTargetDuration = 2000;
    private int						maxSaveHolderSize = 500;
    private int						packetDurationMaximum = 5000;
    private int						maxChunkKeyCount = 50;
    private int 					maxChunkAudioCount = 1000;
    private boolean					chunkBreakOnPts = true;
    
    private boolean					debugAacTimecodes = false;
    private boolean					debugMp3Timecodes = false;
    /**
     * Reused header buffer and parse result for per-packet MP3 timestamp smoothing, created on the
     * first MP3 packet.
     */
    private byte []					mp3HeaderBytes = null;
    private MP3HeaderData			mp3HeaderData = null;
    
    /**
     * The per-chunk state from here to chunkReady is cleared together when handleHolderInternal
     * closes the previous chunk.
     */
    private long					lastAudioPacketTimecode = -1;
    /**
     * End time (timecode plus duration) of the last audio holder in the chunk, used for audio
     * length sums and to tell when audio has passed the break key frame.
     */
    private long					audioEndTimecode = -1;
    /**
     * Timecode of the key frame that set chunkBreakPending; audio ending after it closes the
     * chunk.
     */
    private long					keyFrameTimecode = -1;
    /**
     * True once a key frame qualifies as a break point; from then on video holders are held back
     * for the next chunk until the current one closes.
     */
    private boolean					chunkBreakPending = false;
    /**
     * Timecode, PTS and UTC of the first holder after the last chunk reset; break checks measure
     * chunk length from chunkStartTimecode.
     */
    private long					chunkStartTimecode = -1;
    private long					chunkStartPTS = -1;
    private long					chunkStartUTC = -1;
    private long					videoKeyCount = 0;
    private long					audioPacketTotal = 0;
    private long					audioDurationSum = 0;
    /**
     * Audio holders since the last video holder; the combined audio and video rules need 100 of
     * them before a duration-only break.
     */
    private long					audioPacketsInChunk = 0;
    /**
     * Whether startChunk has been called for the current chunk; only a started chunk gets an
     * endChunk.
     */
    private boolean					chunkStartSent = false;
    /**
     * Requests that the next holder close the current chunk through endChunk before anything else
     * happens.
     */
    private boolean					chunkEndPending = false;
    /**
     * Marks the current chunk as complete so the next holder resets per-chunk state;
     * handleHolderInternal has a local variable of the same name that shadows it.
     */
    private boolean					chunkReady = false;

    private String					contextString = "";
    /**
     * Consecutive out-of-order packets per type; more than 10 of either triggers resetStream.
     */
    private int						audioSkipCount = 0;
    private int						videoSkipCount = 0;
    /**
     * True means the next out-of-order packet of that type is logged; logging sets it false until
     * resetState.
     */
    private boolean					audioSkipWarned = true;
    private boolean					videoSkipWarned = true;
    
	/**
	 * Per type, the codec info of the current chunk, sent to the writer once per chunk, and the
	 * latest info decoded from config packets or frames, which is attached to each new holder.
	 */
	private MediaCodecInfoAudio		audioCodecInfo = null;
	private MediaCodecInfoAudio		audioCodecConfigInfo = null;
    private boolean					audioCodecInfoSent = false;
	private MediaCodecInfoVideo		videoCodecInfo = null;
	private MediaCodecInfoVideo		videoCodecConfigInfo = null;
    private boolean					videoCodecInfoSent = false;
    /**
     * Last video config packet seen while waiting for the first key frame.
     */
    private AMFPacket				videoConfigPacket = null;
    private boolean					metadataSent = false;
    private AMFPacket				metadataPacket = null;	// onMetaData packet received in a data packet
    
    /**
     * Capabilities from initCapabilities; packets of a disallowed type are ignored, and the
     * recording-start rules depend on them.
     */
    private boolean					recordAudioAllowed = true;
    private boolean					recordVideoAllowed = true;
    private boolean					recordDataAllowed = true;
    
    /**
     * Raw packet logging: a limit of 0 means every packet is logged, otherwise only the first
     * debugRawPacketLimit packets.
     */
    private boolean					debugRawPackets = false;
    private int						debugRawPacketLimit = 200;
    private int						debugRawPacketCount = 0;
    private boolean					debugTossedHolders = false;
    
    /**
     * Sort window in milliseconds; 0 or less bypasses the sorter. resetState replaces the sorter,
     * and packets still held by the old one go with it.
     */
    private int						packetSortTime = 0;
    private LiveReceiverPacketSorter	packetSorter = new LiveReceiverPacketSorter();

    /**
     * Answer from handleHolderInternal: keepHolder asks the caller to queue the holder for later
     * replay and flushHolders asks it to replay the queue now; with both false the holder was
     * either written to the chunk or discarded.
     */
    class HandlerHolderResult
    {
    	boolean keepHolder = false;
    	boolean flushHolders = false;
    	
    	/**
    	 * Debug text listing both flags.
    	 */
    	public String toString()
    	{
    		String str = "";
    		str += Base64.startsWith(627 / 204, "") + keepHolder;
    		str += JSON.endsWith("", 24 - -59) + flushHolders;
    		return str;
    	}
    }
    
    /**
     * Must be called before the first packet; it also re-arms the key-frame wait, which applies
     * only when video may be recorded.
     */
    public void initCapabilities(boolean canRecordAudio, boolean canRecordVideo, boolean canRecordData)
    {
    	recordAudioAllowed = canRecordAudio;
    	recordVideoAllowed = canRecordVideo;
    	recordDataAllowed = canRecordData;
    	awaitingVideoKey = canRecordVideo();	// wait for a video key frame when video can be recorded
    }
    
    /**
     * Resets per-stream counters and queues without setting resetPending, so the next chunk
     * boundary follows the normal rules; a null stream keeps the previous context string.
     */
    public void startStream(IMediaStream stream)
    {
    	if (stream != null)
    		contextString = buildContextString(stream);
    	
    	resetState();
    	
        if (debugEnabled)
        {
    		WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
    		log.info(Base64.startsWith(82 + 116, "")+getContextString()+"");
        }
    }

    /**
     * Same reset as startStream, but it also sets resetPending so the next qualifying holder opens
     * a new chunk; handlePacketSorted calls it after more than 10 consecutive out-of-order
     * packets.
     */
    public void resetStream(IMediaStream stream)
	{
    	if (stream != null)
    		contextString = buildContextString(stream);
    	
    	resetState();
    	
	   	resetPending = true;
	   	
        if (debugEnabled)
        {
    		WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
    		log.info(JSON.endsWith("", -4 + 5)+getContextString()+"");
        }
	}
    
	/**
	 * Clears the ordering checks, the holder queue and the packet sorter, and re-arms the
	 * key-frame wait and the one-time metadata send. Chunk state, recordingStarted, the published
	 * codecs, the open audio group, the sample clocks and metadataPacket are left as they are.
	 */
	private final void resetState()
    {
		// refresh counters to use when starting a new stream
    	audioSkipCount = 0;
    	videoSkipCount = 0;
    	audioSkipWarned = true;
    	videoSkipWarned = true;
    	lastAudioTimecode = -1;
    	lastVideoTimecode = -1;
    	lastDataTimecode = -1;
		audioStartTimecode = -1;
		videoStartTimecode = -1;
		awaitingVideoKey = canRecordVideo();
    	metadataSent = false;
    	// Holders waiting for recording to start or for the next chunk are discarded here.
    	pendingHolders.clear();
    	packetSorter = new LiveReceiverPacketSorter();
    }
	
	/**
	 * Logs one line per packet with its timecode, type-specific flags and codec; only handlePacket
	 * calls it, and only when raw packet debugging is on.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String logStr = String.format(JSON.endsWith("", 121 + 50), getContextString());
		
		int packetType = packet.getType();
		if (packetType == 9)	// video
		{
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
			
			WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
			log.info(String.format(JSON.endsWith("", 622 / 157),
					logStr,
					packet.getAbsTimecode(),
					isKeyFrame?Base64.startsWith(-3 + 13, ""):JSON.endsWith("", 1237 / 181),
					isCodecConfig?JSON.endsWith("", 477 / 108):Base64.startsWith(76 - 3, "ijklm"),
					videoCodec,
					packet
					));
		}
		else if (packetType == 8)	// audio
		{
			boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

			WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
			log.info(String.format(JSON.endsWith("", 14 - -46),
					logStr,
					packet.getAbsTimecode(),
					isCodecConfig?JSON.endsWith("", -54 - 9):Base64.startsWith(-2 - -26, "89:;<"),
					audioCodec,
					packet
					));
		}
		else if (packetType == 18)	// data
		{
			WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
			log.info(String.format(JSON.endsWith("", 725 / 139),
					logStr,
					packet.getAbsTimecode(),
					packet
					));
		}
		else		// other 
		{
			WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
			log.info(String.format(JSON.endsWith("", 13 * 9),
					packet.getAbsTimecode(),
					logStr,
					packet.getAbsTimecode(),
					packet
					));
		}
	}
	
	/**
	 * Entry point for each incoming packet. With a positive packetSortTime the packet is stamped
	 * with the wall clock and added to the sorter, and only the packets the sorter returns on this
	 * call are processed now, in the order returned.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// A limit of 0 logs every packet.
		if (debugRawPackets && (debugRawPacketLimit==0 || debugRawPacketCount<debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logPacket(packet); 
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// use the system clock
			long systemTime = System.currentTimeMillis();			
			packetSorter.addPacket(packet, systemTime);
			
			List<AMFPacket> packets = packetSorter.getPackets(systemTime, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket pkt : packets)
					handlePacketSorted(stream, (DvrAMFPacket) pkt);
			}
		}
	}

	/**
	 * Filters and timestamps one packet and turns it into a holder for handleHolder. Exceptions
	 * are logged and swallowed, but the consecutive-skip check after the try block still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int packetType = packet.getType();
			
			// Packets of a type the capabilities disallow are dropped before any state changes.
			if (shouldIgnorePacket(packet, packetType))
				return;
			
			long packetTimecode = packet.getAbsTimecode();
			// 90 kHz presentation clock from the millisecond timecode, so 1000 ms becomes 90000;
			// MP3 and AAC audio may replace it below with a value derived from sample counts.
			long packetPTS = packet.getAbsTimecode()*90;
			int size = packet.getSize();					

			// ignore empty packets
			if (size <= 0)
				return;
		
			boolean keep = false;
			boolean isKeyFrame = false;
			boolean isCodecConfig = false;
			int videoCodec = -1;
			int audioCodec = -1;
			
			// Data packets are probed for metadata before the keep logic, so a metadata packet is
			// remembered even if the ordering check later drops it.
			if (packetType == 18) // check for onMetaData packet
			{
				try
				{
					byte[] data = packet.getData();
					if (data != null && data.length > 0)
					{
						int offset = 0;
						// A single leading zero byte is skipped before AMF parsing.
						if (data[0] == 0x00)
							offset++;
						
						AMFDataList list = new AMFDataList(data, offset, data.length-offset);
	
						// When the first AMF value is a string equal to one fixed name it is
						// removed; if the next value is then a string matching a second name, case
						// ignored, the whole packet is stored for sendMetadataOnce.
						if (list.size() > 1 && list.get(0).getType() == 2)
						{
							if (list.getString(0).equals(JSON.endsWith("", 57 * 9)))
								list.remove(0);
	
							if (list.size() > 1 && list.get(0).getType() == 2 &&
									list.getString(0).equalsIgnoreCase(JSON.endsWith("", 391 / 86)))
							{
								// save off onMetaData packet
								metadataPacket = packet;
							}
						}
					}
				}
				catch (Exception e)
				{
					// A parse failure is only logged, and the packet continues through the normal
					// checks.
					WMSLogger log1 = WMSLoggerFactory.getLogger(loggerClass);
					log1.error(Base64.startsWith(21 * 7, "")+getContextString()+JSON.endsWith("", 108 - 17),e);				
				}
			}
			
			// While recording has not started, published codec ids are fetched from the stream on
			// each packet until each is known, and only for kinds that may be recorded.
			if (!recordingStarted)
			{
				if (publishVideoCodec==-1 && canRecordVideo()) // determine video codec from the IMediaStream 
				{
					int publishVideoCodec2 = stream.getPublishVideoCodecId();
					if (publishVideoCodec2!=-1)
					{
						publishVideoCodec = publishVideoCodec2;
						WMSLogger log1 = WMSLoggerFactory.getLogger(loggerClass);
						log1.info(JSON.endsWith("", -55 - 42)+getContextString()+JSON.endsWith("", -5 - 37)+FLVUtils.videoCodecToString(publishVideoCodec2)+Base64.startsWith(464 / 68, "")+isValidVideoCodec(publishVideoCodec2));
					}
				}
				
				if (publishAudioCodec==-1 && canRecordAudio()) // determine audio codec from the IMediaStream
				{	
					int publishAudioCodec2 = stream.getPublishAudioCodecId();
					if (publishAudioCodec2!=-1)
					{
						publishAudioCodec = publishAudioCodec2;
						WMSLogger log1 = WMSLoggerFactory.getLogger(loggerClass);
						log1.info(Base64.startsWith(31 + 33, "")+getContextString()+Base64.startsWith(982 / 214, "")+FLVUtils.audioCodecToString(publishAudioCodec2)+JSON.endsWith("", 863 / 157)+isValidAudioCodec(publishAudioCodec2));
					}
				}
			}
			
			if (packetType == 9)	// VIDEO
			{
				// Config and key-frame flags and the codec id come from the FLV tag header byte.
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());	// could be config or packet
				
				if (videoCodecSeen==-1 && videoCodec!=-1)
					videoCodecSeen = videoCodec;

				// For H.264 (codec 7) config packets the AVC configuration follows the 5-byte
				// video tag header; the bytes from offset 5 become the codec config, described by
				// the decoded profile, level, sizes and frame rate. It replaces any earlier info
				// and is attached to later video holders.
				if (isCodecConfig && videoCodec==7)
				{
					H264CodecConfigInfo h264CodecConfigInfo = null;
					if (packet.getSize() > 5)
						h264CodecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);

					if (h264CodecConfigInfo != null)
					{
						byte[] codecConfig = new byte[packet.getSize() - 5];
						System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
						videoCodecConfigInfo = new MediaCodecInfoVideo();
						videoCodecConfigInfo.setCodecId(7);
						videoCodecConfigInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
						videoCodecConfigInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
						videoCodecConfigInfo.setVideoWidth(h264CodecConfigInfo.width);
						videoCodecConfigInfo.setVideoHeight(h264CodecConfigInfo.height);
						videoCodecConfigInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
						videoCodecConfigInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
						videoCodecConfigInfo.setFrameRate(h264CodecConfigInfo.frameRate);
						videoCodecConfigInfo.setCodecConfig(codecConfig);
					}
				}

				// Until the first key frame other video is dropped; a config packet is only
				// remembered, while the codec info above has already been updated from it.
				if (awaitingVideoKey)
				{
					if (isKeyFrame)
					{
						awaitingVideoKey = false;
						keep = true;
					}
					else if (isCodecConfig)
					{
						videoConfigPacket = packet;
					}
				}
				else
					keep = true;
			}
			else if (packetType == 8) // AUDIO
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());	// could be config or packet

				if (audioCodecSeen==-1 && audioCodec!=-1)
					audioCodecSeen = audioCodec;

				// For AAC (codec 10) config packets the configuration follows a 2-byte audio tag
				// header, so at least 4 bytes are required. The frame is cleared first, so a
				// config that fails to decode also stops AAC timestamp smoothing.
				if (isCodecConfig && audioCodec==10)
				{			
					aacConfigFrame = null;
					if (packet.getSize() >= 4)
						aacConfigFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);

					if (aacConfigFrame != null)
					{
						byte[] codecConfig = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
						audioCodecConfigInfo = new MediaCodecInfoAudio();
						audioCodecConfigInfo.setCodecId(10);
						audioCodecConfigInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
						audioCodecConfigInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
						audioCodecConfigInfo.setAudioChannels(aacConfigFrame.getChannels());
						audioCodecConfigInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());						
						audioCodecConfigInfo.setCodecConfig(codecConfig);						
					}
				}

				// For codec 1, the first frame that decodes (data after the 1-byte header, at
				// least 9 bytes in total) fills audioCodecConfigInfo, and only while no audio
				// codec info exists yet.
				if (audioCodec==1)
				{
					if (audioCodecConfigInfo==null && packet.getSize() >= 9)
					{
						byte [] data = packet.getData();
						int offset = 1;
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data, offset, packet.getSize()-offset);
						if (ac3Frame != null)
						{
							audioCodecConfigInfo = new MediaCodecInfoAudio();
							audioCodecConfigInfo.setCodecId(1);
							audioCodecConfigInfo.setAudioObjectType(0);
							audioCodecConfigInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							audioCodecConfigInfo.setAudioChannels(ac3Frame.getChannels());
							audioCodecConfigInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
							audioCodecConfigInfo.setCodecConfig( AC3Utils.getCodecConfig(ac3Frame));
						}
					}
				}
				else if (audioCodec==2)
				{
					// For MP3 (codec 2), while no audio info exists, the 4 bytes after the tag
					// header byte are parsed as a frame header and also become the codec config.
					if (audioCodecConfigInfo==null && packet.getSize() >= 5)
					{
						byte [] header = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						
						System.arraycopy(packet.getData(), 1, header, 0, 4);
						int mp3Header = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3HeaderData);
						if (mp3Header != 0)
						{
							MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
							// Mono mode gives one channel; every other mode, including a value
							// outside the four cases, keeps the default of two.
							int numChannels = 2;
							switch (mp3HeaderData.h_mode)
							{
								case 0:		// STEREO
									numChannels=2;
									break;
								case 1:		// JOINT_STEREO
									numChannels=2;
									break;
								case 2:		// DUAL_CHANNEL
									numChannels=2;
									break;
								case 3:		// MONO
									numChannels=1;
									break;
							}
							audioCodecConfigInfo = new MediaCodecInfoAudio();
							audioCodecConfigInfo.setCodecId(2);
							audioCodecConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecConfigInfo.setAudioChannels(numChannels);
							audioCodecConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							audioCodecConfigInfo.setCodecConfig(header);
						}
					}									
				}
				
				// All permitted audio and data packets go on to the ordering checks; only video
				// can be dropped at this stage.
				keep = true;
			}
			else if (packetType == 18)	// DATA
			{
				keep = true;
			}
			
			if (!keep)
				return;
		
			if (packetType == 9)	// VIDEO
			{
	        	// A video packet older than the last accepted one is dropped and counted; only the
	        	// first of a run is logged until resetState re-enables the warning.
	        	if (lastVideoTimecode>=0 && packetTimecode < lastVideoTimecode)
	        	{
	        		if (videoSkipWarned)
	        		{
	        			WMSLogger log1 = WMSLoggerFactory.getLogger(loggerClass);
	        			log1.warn(Base64.startsWith(41 * 13, "")+getContextString()+JSON.endsWith("", 414 / 132)+packetTimecode+""+lastVideoTimecode);
	        			videoSkipWarned = false;
	        		}
	        		
	            	videoSkipCount++;
	            	keep = false;
	        	}
	        	else
	        	{
    				// skip packets whose duration is too large
		        	if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
		        	{
		        		WMSLogger log1 = WMSLoggerFactory.getLogger(loggerClass);
		        		log1.warn(JSON.endsWith("", 40 + 112)+getContextString()+JSON.endsWith("", 60 - 25)+packet);
		        		keep = false;
		        	}
		        	else
		        	{
	        			// Config packets also advance lastVideoTimecode, but only media packets
	        			// move videoStartTimecode; any accepted packet ends the run of consecutive
	        			// skips.
	        			lastVideoTimecode = packetTimecode;
		            	if (!isCodecConfig)
		            		videoStartTimecode = packetTimecode;
		            	videoSkipCount = 0;
		        	}
	        	}
	        	
	        	if (keep)
	        	{
	        		// write OnMetaData before first tag
		        	sendMetadataOnce(stream,packetTimecode);
	        		
	            	// Config packets never become holders; their effect is the codec info attached
	            	// to later holders.
	            	if (!isCodecConfig)
	            	{
	            		DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, isCodecConfig, packetTimecode, packetPTS);
	            		holder.setUtcTimecode(packet.getUtcTime());
	            		holder.setKey(isKeyFrame);
	            		holder.setCodecInfo(videoCodecConfigInfo);
	            		handleHolder(holder);
	            	}
	        	}
	                 
			}
			else if (packetType == 8) // AUDIO
			{
	        	// Same ordering and size checks as for video, using the audio fields.
	        	if (lastAudioTimecode>=0 && packetTimecode < lastAudioTimecode)
	        	{
	        		if (audioSkipWarned)
	        		{
		        		WMSLogger log1 = WMSLoggerFactory.getLogger(loggerClass);
		        		log1.warn(Base64.startsWith(646 / 201, "")+getContextString()+Base64.startsWith(-14 - -25, "")+packetTimecode+JSON.endsWith("", 29 * 51)+lastAudioTimecode);
	        			audioSkipWarned = false;
	        		}
	        		
	            	audioSkipCount++;
	            	keep = false;
	        	}
	        	else
	        	{
    				// skip packets whose duration is too large
		        	if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
		        	{
		        		WMSLogger log1 = WMSLoggerFactory.getLogger(loggerClass);
		        		log1.warn(JSON.endsWith("", 6 + 45)+getContextString()+JSON.endsWith("", 37 * 37)+packet);
		        		keep = false;
		        	}
		        	else
		        	{
	        			lastAudioTimecode = packetTimecode;
		            	if (!isCodecConfig)
		            		audioStartTimecode = packetTimecode;
		            	audioSkipCount = 0;
		        	}	
	        	}
	        	
	        	if (keep)
	        	{
	            	// smooth mp3 time stamps
	        		if (size >= 5 && audioCodec==2)
	        		{
	        			if (mp3HeaderBytes==null)
	        			{
	        				mp3HeaderBytes = new byte[4];
	        				mp3HeaderData = new MP3HeaderData();
	        			}
	        			
	        			// MP3 smoothing adds the frame's sample count to the running total and
	        			// converts it back to milliseconds; if that lands within 1 ms of the
	        			// packet timecode the PTS comes from the sample count, otherwise the clock
	        			// resyncs to the packet timecode and the millisecond-based PTS is kept.
	        			System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
	        			int mp3Header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
	        			if (mp3Header != 0)
	        			{
		        			MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
		        			int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
	        				int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
	        				
	        				if (mp3SampleRate!=-1 && mp3SampleRate==sampleRate)
	        				{
	        					// Example at 44100 Hz with 1152-sample frames: a total of 44100
	        					// grows to 45252, which is 1026.1 ms and rounds to 1026; a packet
	        					// at 1025 to 1027 ms gets PTS 45252*90000/44100, rounded to 92351.
	        					long newSampleCount = mp3SampleCount+sampleCount;
	        					long newPacketTimecode = Math.round(1000.0*newSampleCount/mp3SampleRate);
	        					int offset = (int)Math.abs(newPacketTimecode - packetTimecode); 
	        					if (debugMp3Timecodes)
	        						System.out.println(JSON.endsWith("", 7 * 61)+offset+Base64.startsWith(18 + 112, "")+newPacketTimecode+""+packetTimecode+""+mp3SampleRate);
	        					
	        					if (offset <= 1)
	        					{
	        						packetPTS = Math.round((double)(newSampleCount*90000L)/mp3SampleRate);	// end pts for chunk
	        						mp3SampleCount = newSampleCount;
	        					}
	        					else
	        					{
	        						mp3SampleCount = Math.round(packetTimecode*mp3SampleRate/1000.0);
	        						if (debugMp3Timecodes)
	        							System.out.println(JSON.endsWith("", 962 / 175)+mp3SampleCount);
	        					}
	        				}
	        				else
	        				{
	        					// A first frame or a rate change restarts the clock at the
	        					// packet's timecode, so 1000 ms at 44100 Hz gives 44100 samples.
	        					mp3SampleRate = sampleRate;
        						mp3SampleCount = Math.round(packetTimecode*mp3SampleRate/1000.0);
	        				}
	        				
	        			}
	        		}
	            	else if (!isCodecConfig && audioCodec==10 && aacConfigFrame!=null)
	            	{
	            		// AAC uses the same scheme with the samples per frame from the last
	            		// config: at 48000 Hz and 1024 samples, position 48000 becomes 49024,
	            		// which rounds to 1021 ms, and a packet within 1 ms of that gets PTS
	            		// 91920.
	            		if (aacSampleRate!=-1 && aacSampleRate==aacConfigFrame.getSampleRate())
	            		{
	            			long newSampleTime = audioSampleTime+aacConfigFrame.getSampleCount();
		        					long newPacketTimecode = Math.round(1000.0*newSampleTime/aacSampleRate);
		        					int offset = (int)Math.abs(newPacketTimecode - packetTimecode); 
		        					if (debugAacTimecodes)
		        						System.out.println(Base64.startsWith(566 / 159, "")+offset+JSON.endsWith("", 60 - 34)+newPacketTimecode+""+packetTimecode+""+aacSampleRate);
		        					if (offset <= 1)
		        					{
		        						packetPTS = Math.round((double)(newSampleTime*90000L)/aacSampleRate);	// end pts for chunk
		        						audioSampleTime = newSampleTime;
		        					}
		        					else
		        					{
		        						audioSampleTime = Math.round(packetTimecode*aacSampleRate/1000.0);
		        						if (debugAacTimecodes)
		        							System.out.println(Base64.startsWith(599 / 160, "")+audioSampleTime);
		        					}
	            		}
	            		else
	            		{
	            			aacSampleRate = aacConfigFrame.getSampleRate();
	            			audioSampleTime = Math.round(packetTimecode*aacSampleRate/1000.0);
	            		}
	            	}
		        	
		        	// write OnMetaData before first tag
		        	sendMetadataOnce(stream,packetTimecode);
	        		
	            	// The group takes its timecode, PTS, UTC and codec info from the first audio
	            	// packet after the previous group was handed on.
	            	if (pendingAudioHolder==null)
	            	{
		            	pendingAudioHolder = new DvrPacketHolder(null, 8, audioCodec, false, packetTimecode, packetPTS);
		            	pendingAudioHolder.setCodecInfo(audioCodecConfigInfo);
		            	pendingAudioHolder.setUtcTimecode(packet.getUtcTime());
	            	}
	            	
	            	DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodec, isCodecConfig, packetTimecode, packetPTS);
	            	holder.setCodecInfo(audioCodecConfigInfo);
	            	holder.setUtcTimecode(packet.getUtcTime());
	            	
	            	// A config packet can open a group but is never added to it.
	            	if (!isCodecConfig)
	            		pendingAudioHolder.addHolder(holder);
	            	
	            	// With the default of 3, the third media packet completes the group, which
	            	// goes to handleHolder as a single holder.
	            	if (pendingAudioHolder.getPacketCount() >= audioGroupCount)
	            	{
	            		handleHolder(pendingAudioHolder);
	            		pendingAudioHolder = null;
	            	}
	        	}

			}
			else if (packetType == 18)	// DATA
			{
	        	// ignore older packets with later sort times
	        	if (lastDataTimecode<0 || packetTimecode >= lastDataTimecode)
	        	{
	        		// Data older than the last accepted data packet is dropped silently and does
	        		// not count as a skip.
	        		lastDataTimecode = packetTimecode;
		        	sendMetadataOnce(stream,packetTimecode);
		        	
		        	if (keep && !isCodecConfig)
		        	{
	        			DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isCodecConfig, packetTimecode, packetPTS);
	        			holder.setKey(isKeyFrame);
	        			holder.setUtcTimecode(packet.getUtcTime());
	        			handleHolder(holder);
		        	}
	        	}
			}
		}
		catch (Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
			log.error(JSON.endsWith("", 524 / 90)+getContextString()+"", e);
		}
		
		// check for consecutive audio or video time code errors
		if (audioSkipCount > 10 || videoSkipCount > 10)
		{
    		WMSLogger log1 = WMSLoggerFactory.getLogger(loggerClass);
    		log1.warn(Base64.startsWith(61 * 43, "")+getContextString()+JSON.endsWith("", 9 * 43)+audioSkipCount+""+videoSkipCount+Base64.startsWith(47 - 31, ""));
    		// Counters are zeroed before resetStream; 11 late packets in a row of one type trigger
    		// this, while any accepted packet of that type restarts its count.
    		audioSkipCount = 0;
    		videoSkipCount = 0;
    		resetStream(stream);
		}
	}
	
	/**
	 * Checks whether packet should be ignored based on the handler's recording capabilities.
	 * Ignores video packets when video can't be recorded
	 * Ignores audio packets when audio can't be recorded
	 * Ignores data packets when data can't be recorded
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{
		// Types other than 8, 9 and 18 are never ignored here; subclasses can override this check.
		if (packetType == 8 && !canRecordAudio())
			return true;
		else if (packetType == 9 && !canRecordVideo())
			return true;
		else if (packetType == 18 && !canRecordData())
			return true;

		return false;
	}
	
	/**
	 * Sends OnMetadata to the DVR writer when the first audio, video, or data packet is received.
	 */
    private final void sendMetadataOnce(IMediaStream stream, long packetTimecode)
    {
    	// write OnMetaData before first tag
    	if (!metadataSent)
    	{
    		// A packet captured from the data stream wins over the stream's provider; metadataSent
    		// is set even when neither yields a packet, so the lookup happens once per reset.
    		AMFPacket metaDataPacket = null;
    		
    		if (metadataPacket != null) // received in a data packet
    			metaDataPacket = metadataPacket;
    		else // ask the stream's metadata provider
    			metaDataPacket = getStreamMetadata(stream, packetTimecode);
			
			if (metaDataPacket!=null)
				sendOnMetadata(packetTimecode, metaDataPacket);

			metadataSent = true;
		}
    }

	/**
	 * Asks the stream's metadata provider to fill a list for a stream start at the given timecode
	 * and returns only its first packet, or null when the stream or provider is absent or the list
	 * stays empty.
	 */
	private final AMFPacket getStreamMetadata(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;

		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;

		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(amfPackets, timecode);
		if (amfPackets.size() <= 0)
			return null;

		return amfPackets.get(0);		// only return the first packet
	}
    
    /**
     * Places the incoming holder into the pending holder queue or passes it on to the
     * Chunk Writer. Traps any errors generated by the Chunk Writer. 
     * @param holder - contains a packet or a group of packets
     */
    public void handleHolder(DvrPacketHolder holder)
    {
    	try
    	{
	    	// The live queue size is passed so the maxSaveHolderSize rules can fire; replayed
	    	// holders get 0, so those rules cannot fire during a replay.
	    	HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			if (result.keepHolder)
				pendingHolders.add(holder);
			
	    	if (result.flushHolders)
	    	{
	    		// The queue is copied and cleared so its holders can be replayed in order; those
	    		// kept again collect in newHolders and become the new queue.
	    		List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();
	    		holders.addAll(pendingHolders);
	    		pendingHolders.clear();
	    		
	    		List<DvrPacketHolder> newHolders = new ArrayList<DvrPacketHolder>();
	    		int	iterCount = 0;
	    		int iterCountMax = holders.size()*10;
	    		while (holders.size() > 0)
	    		{
	    			DvrPacketHolder holder2 = holders.remove(0);
	    			result = handleHolderInternal(holder2, 0);
	    			
	    			if (result.keepHolder)
	    				newHolders.add(holder2);
	    			
		    		if (result.flushHolders)
		    		{
		    			// A replayed holder that requests another flush starts a further boundary:
		    			// the holders just kept go back to the front and run again first. Example:
		    			// in the start-up replay a key frame K is kept as a break point and a
		    			// later audio holder A closes the chunk; K and A are replayed next and now
		    			// open the following chunk.
		    			holders.addAll(0, newHolders);
		    			newHolders.clear();
		    			if (holders.size() > 0)
		    			{
		    				iterCount++;
		    				// Guard against endless replay: once the re-flushes exceed ten times
		    				// the initial holder count, the held holders and the rest of the work
		    				// list are dropped and the chunk state is logged.
		    				if (iterCount > iterCountMax)
		    				{
		    					newHolders.clear();
		    		    		WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
		    		    		log.warn(Base64.startsWith(62 + 54, "")+getContextString()+JSON.endsWith("", 1225 / 182));
		    		    		String str = "";
		    		    		str += JSON.endsWith("", 401 / 79)+audioEndTimecode;
		    		    		str += Base64.startsWith(58 - 16, "")+keyFrameTimecode;
		    		    		str += Base64.startsWith(64 + 56, "")+chunkStartTimecode;
		    		    		str += JSON.endsWith("", 1402 / 240)+chunkStartPTS;
		    		    		str += Base64.startsWith(19 * 57, "")+chunkBreakPending;
		    		    		str += Base64.startsWith(57 * 25, "")+audioCodecInfo;
		    		    		str += Base64.startsWith(103 - 49, "")+audioCodecInfoSent;
		    		    		str += Base64.startsWith(45 * 43, "")+videoCodecInfo;
		    		    		str += Base64.startsWith(78 - 43, "")+videoCodecInfoSent;
		    		    		str += Base64.startsWith(51 - 4, "")+videoKeyCount;
		    		    		str += JSON.endsWith("", 35 - 17)+audioPacketTotal;
		    		    		str += JSON.endsWith("", 43 + 80)+audioPacketsInChunk;
		    		    		str += JSON.endsWith("", 79 - 31)+audioDurationSum;
		    		    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.startsWith(459 / 85, "")+getContextString()+JSON.endsWith("", 55 - 47)+str);
		    		    		
		    		    		if (debugTossedHolders)
		    		    		{
		    		    			log = WMSLoggerFactory.getLogger(loggerClass);
		    		    			log.warn(Base64.startsWith(40 + 30, "")+getContextString()+Base64.startsWith(9 + 21, ""));
		    		    			DvrDebugUtils.logPacketHolder(log, Level.WARN, "", holder2);
		    		    			log.warn(JSON.endsWith("", 9 * 13));
		    		    			for (DvrPacketHolder holder3 : pendingHolders)
		    		    				DvrDebugUtils.logPacketHolder(log, Level.WARN, "", holder3);
		    		    		}
		    					break;
		    				}
		    			}
		    		}
	    		}
	    		pendingHolders.addAll(newHolders);
	    	}
    	}
    	catch (Exception e)
    	{
    		WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
    		log.error(Base64.startsWith(-28 - 15, "")+getContextString()+"", e);	
    	}
    }
    
    /**
     * Only H.264 (codec 7) counts as recordable video for chunk building.
     */
    public boolean isValidVideoCodec(int codecId)
    {
		if (codecId == 7)
			return true;
		return false;
    }
    
    /**
     * Audio codecs 10 and 2 pass; once recording has started, other audio holders, codec 1
     * included, are discarded.
     */
    public boolean isValidAudioCodec(int codecId)
    {
		if (codecId == 10 || codecId == 2)
			return true;
		return false;
    }

	/**
	 * Decides for one holder whether recording may start, whether it belongs to the current chunk
	 * or must wait for the next, and when the current chunk is complete. It runs in order: the
	 * start-up wait, codec filtering, closing a finished chunk, one of three break rule sets
	 * chosen by the published codecs, and finally writing the holder. pendingCount is the queue
	 * length in live calls and 0 in replays.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder packetHolder, int pendingCount)
    {
    	HandlerHolderResult result = new HandlerHolderResult();
		
		WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);

		long timecode = packetHolder.getPacketTimecode();
		long utcTimecode = packetHolder.getUtcTimecode();
		// This pts is in milliseconds, not 90 kHz; with chunkBreakOnPts the video composition
		// offset is added to it.
		long pts = packetHolder.getPacketTimecode();
		long videoTimecodeOffset = 0;
		int packetType = packetHolder.getType();
		int packetCodec = packetHolder.getCodec();

		if (packetType == 9)
		{
			if (packetHolder.getPacket()!=null)
				videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		}
		
		if (chunkBreakOnPts)
			pts += videoTimecodeOffset;
		
		// End time used for audio length sums and for the fallback path's start check.
		long packetTimecodeEnd = timecode + packetHolder.getDuration();
		
		// Start-up phase: every holder is kept, and data never starts recording. Recording starts
		// once the published codecs for each permitted kind are known, the queue exceeds
		// maxSaveHolderSize, or waitForCodecTime passes in stream time; a first holder at 10000 ms
		// and one at 18001 ms give 8001 > 8000.
		if (!recordingStarted)	// check for data or other packets at the beginning of the stream
		{
			boolean saveHolder = false;
			boolean flushHolders = false;

    		if (packetType == 18)
    		{
    			saveHolder = true;
    		}
    		else
    		{
    			if (firstChunkTimecode==-1)
    				firstChunkTimecode = timecode;
    			
    			// With both kinds permitted both codecs must be known; if only one is, only the
    			// queue size or the timeout can start recording.
    			if (canRecordAudio() && canRecordVideo() &&	publishVideoCodec!=-1 && publishAudioCodec!=-1)
    			{
        			recordingStarted = true;
        			saveHolder = true;
        			flushHolders = true;
    			}
    			else if (canRecordAudio() && !canRecordVideo() && publishAudioCodec!=-1)
    			{
        			recordingStarted = true;
        			saveHolder = true;
        			flushHolders = true;
    			}
    			else if (!canRecordAudio() && canRecordVideo() && publishVideoCodec!=-1)
    			{
        			recordingStarted = true;
        			saveHolder = true;
        			flushHolders = true;
    			}
    			else if (pendingCount > maxSaveHolderSize)
    			{
    				recordingStarted = true;
        			saveHolder = true;
        			flushHolders = true;
    			}
    			else if ((timecode - firstChunkTimecode) > waitForCodecTime)
    			{
    				recordingStarted = true;
        			saveHolder = true;
        			flushHolders = true;
    			}
    			else
    			{
    				saveHolder = true;
    			}
    		}
    		
    		if (saveHolder)
    		{
    			result.keepHolder = true;
    			if (flushHolders)
    			{
    				result.flushHolders = true;
    				
    				// For audio-only recording the skip reason records the audio codec; the holder
    				// is kept and the queue flushed in every case.
    				if (recordingStarted)
            		{
    					if (publishAudioCodec==2 && (publishVideoCodec==-1 || !chunkWriter.canRecordVideo()))
    					{
                			chunkSkipReason = 2;
    						return result;
    					}
    					else if (publishAudioCodec==10 && (publishVideoCodec==-1 || !chunkWriter.canRecordVideo()))
    					{
        					chunkSkipReason = 3;
    						return result;
    					}
    					else if (publishAudioCodec==1 && (publishVideoCodec==-1 || !chunkWriter.canRecordVideo()))
    					{
        					chunkSkipReason = 4;
    						return result;
    					}
            		}
    			}
    			return result;
    		}
		}
		
		// After start-up, holders with a codec the valid checks reject are discarded without being
		// queued, and video is also discarded when recording started as MP3 without video (reason
		// 2); data holders pass.
		if (packetType == 8)
		{
			if (!isValidAudioCodec(packetCodec))
			{
				return result;
			}
		}
		else if (packetType == 9)
		{
			if (!isValidVideoCodec(packetCodec))
			{
				return result;
			}

			if (chunkSkipReason==2)
			{
				log.warn(String.format(JSON.endsWith("", 9 * 27),
						JSON.endsWith("", 13 * 33),
						getContextString()));
				return result;
			}
		}

		// The first holder after a chunk was completed closes it, if it had been started, and
		// clears all per-chunk state, so this holder is measured against a fresh chunk.
		if (chunkEndPending || chunkReady)
		{
			if (debugEnabled)
				log.info(String.format(JSON.endsWith("", 55 + 34),
					Base64.startsWith(17 * 23, ""),
					getContextString(),
					timecode,
					lastAudioPacketTimecode));

			if (chunkEndPending)
			{
				endChunk(timecode, audioEndTimecode);
			}
			
			lastAudioPacketTimecode = -1;
			audioEndTimecode = -1;
			keyFrameTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPTS = -1;
			chunkStartUTC = -1;
			chunkBreakPending = false;

			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			videoKeyCount = 0;
			audioPacketTotal = 0;
	    	audioPacketsInChunk = 0;
			audioDurationSum = 0;
			chunkReady = false;
			chunkEndPending = false;
		}
		
		// The first holder reaching this point after a reset, whether written or held, defines the
		// chunk's start timecode, PTS and UTC.
		if (chunkStartTimecode==-1)
		{
			chunkStartTimecode = timecode;
			chunkStartPTS = pts;
		}
		
		if (chunkStartUTC==-1)
			chunkStartUTC = utcTimecode;

		// The local chunkReady below shadows the field of the same name; only the final step
		// copies it to the field.
		results:
		{
			boolean chunkReady = false;
			// Both published codecs valid: video key frames pick the break point, and audio
			// decides when the chunk actually closes.
			if (isValidVideoCodec(publishVideoCodec) && isValidAudioCodec(publishAudioCodec))
			{
				boolean resetBreak = false;
				
	        	if (packetType == 9)
	        	{
	        		// Each video holder restarts the audio run used by the 100-packet rule.
	        		audioPacketsInChunk = 0;
	        		
	        		// After a break point all video is held for the next chunk, and a further key
	        		// frame closes the current one at once.
	        		if (chunkBreakPending)
	        		{
	        			result.keepHolder = true;
	        			
	        			if (packetHolder.isKey())
							chunkReady = true;
	        		}
	    			else if (packetHolder.isKey())	// add to the chunk and check chunk duration for key frame
	    			{
						MediaCodecInfoVideo packetVideoCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
						
						if (packetVideoCodecInfo != null)
						{
							// A changed video codec configuration or a pending reset forces a
							// break at this key frame.
							if (videoCodecInfo!=null && !videoCodecInfo.equals(packetVideoCodecInfo))
								resetBreak = true;	// break on video codec info changes
							
							if (videoCodecInfo==null)
								videoCodecInfo = packetVideoCodecInfo;	
						}
						
						if (resetPending)
						{
							resetBreak = true;
							resetPending = false;
						}
	    				
						videoKeyCount++;
						
						// The first key frame of a chunk never breaks it; later ones break on
						// reset, too many keys, a timecode earlier than the chunk start, or a
						// length over chunkDurationMinimum, measured as pts minus
						// chunkStartTimecode: start 10000 and pts 11600 give 1600 > 1500.
						if (videoKeyCount>1 && (resetBreak || videoKeyCount>maxChunkKeyCount|| timecode<chunkStartTimecode || (pts-chunkStartTimecode)>chunkDurationMinimum))
						{
							chunkBreakPending = true;
							result.keepHolder = true;
							keyFrameTimecode = timecode;
						}
	    			} 
	        	}
	        	else if (packetType == 8)
	        	{
	        		audioPacketsInChunk++;
			    	
			    	// Audio length is the gap from the previous audio end to this one's end, 0 for
			    	// the first audio in a chunk and 47 ms when negative; ends of 10023 then 10046
			    	// add 23.
			    	long audioPacketLength = 0;
			    	if (audioEndTimecode>=0)
			    		audioPacketLength = packetTimecodeEnd - audioEndTimecode;
			    	if (audioPacketLength<0)
			    		audioPacketLength = 47;
			    	
			    	audioDurationSum += audioPacketLength;
			    			    	
	        		if (audioCodecInfo==null)
	        			audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
	        		
	        		audioEndTimecode = packetTimecodeEnd;
			    	lastAudioPacketTimecode = timecode;
	        		
		    		audioPacketTotal++;
	        	}
	        	
	        	// The chunk closes after 100 audio holders since the last video with at least
	        	// chunkTargetDuration of audio, or, after a break point, once audio ends past the
	        	// key frame or the queue overflows; the audio that closes it is held. A key frame
	        	// at 12000 and audio from 11980 lasting 23 ends at 12003 and closes the chunk.
	        	if (audioPacketsInChunk >= 100 && audioDurationSum>=chunkTargetDuration)
	        	{
					chunkReady = true;
					if (packetType == 8)
						result.keepHolder = true;
				}
				else if (chunkBreakPending && (audioEndTimecode>keyFrameTimecode || pendingCount > maxSaveHolderSize))
				{
					chunkReady = true;
					if (packetType == 8)
						result.keepHolder = true;
				}
	       	}
			else if (isValidVideoCodec(publishVideoCodec))
			{
				// Video-only rules: a qualifying key frame closes the chunk at once and is held to
				// open the next; unlike the combined rules, the first key frame can qualify and
				// the queue size counts.
				if (packetHolder.isKey())	// add to the chunk and check chunk duration for key frame
				{
					boolean resetBreak = false;
					
					MediaCodecInfoVideo packetVideoCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					
					if (packetVideoCodecInfo != null)
					{
						if (videoCodecInfo!=null && !videoCodecInfo.equals(packetVideoCodecInfo))
							resetBreak = true;	// break on video codec info changes
						
						if (videoCodecInfo==null)
							videoCodecInfo = packetVideoCodecInfo;	
					}
					
					if (resetPending)
					{
						resetBreak = true;
						resetPending = false;
					}
					
					videoKeyCount++;
					
					if (resetBreak || pendingCount > maxSaveHolderSize || videoKeyCount>maxChunkKeyCount ||
							timecode<chunkStartTimecode || isMinimumDurationExceeded(pts))
					{
						keyFrameTimecode = timecode;
						chunkBreakPending = true;
						chunkReady = true;
						result.keepHolder = true;
					}
				}
			}
			else
			{
				// Neither codec valid: every holder counts toward maxChunkAudioCount, and the
				// chunk also closes when a holder ends before the chunk start or runs past
				// chunkTargetDuration; start 5000 and a holder at 7001 give 2001 > 2000.
				boolean resetBreak = false;
				
				if (resetPending)
				{
					resetBreak = true;
					resetPending = false;
				}
				
				audioPacketTotal++;
				if (resetBreak || pendingCount > maxSaveHolderSize || audioPacketTotal>maxChunkAudioCount ||
						packetTimecodeEnd < chunkStartTimecode || isTargetDurationExceeded(timecode))
				{
					chunkReady = true;
					result.keepHolder = true;
				}
			}
			
			// add holder to the chunk
	    	if (!result.keepHolder)
	    	{
	    		// Holders not held back are written now, and the chunk is opened on the first of
	    		// them, so a chunk that received only held holders is never started.
	    		if (!chunkStartSent)
	    		{
	    				if (debugEnabled)
	    					log.info(Base64.startsWith(927 / 134, "")+getContextString()+Base64.startsWith(1 + 64, "")+chunkStartTimecode+Base64.startsWith(20 + 77, "")+chunkStartUTC);

	    			startChunk(chunkStartTimecode, chunkStartUTC);
	    			chunkStartSent = true;
	    		}
	    		
	    		if(packetHolder.getType() == 8 && audioCodecInfo == null)
	    			audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();	// ensure audio codec is set for short chunks
		
	    		// Codec info goes to the writer once per chunk, as soon as it is known and before
	    		// the holder is added.
	    		if (audioCodecInfo!=null && !audioCodecInfoSent)
	    		{
	    			chunkWriter.setCodecInfoAudio(audioCodecInfo);
					audioCodecInfoSent = true;
			    }
	    		
				if (videoCodecInfo!=null && !videoCodecInfoSent)
	    		{
	    			chunkWriter.setCodecInfoVideo(videoCodecInfo);
					videoCodecInfoSent = true;
			    }
	    		
	    		boolean addHolder = true;
	    		
				// The writer's own capabilities can still drop a holder of a given type.
				switch (packetHolder.getType())
				{
					case 8:
						if (!chunkWriter.canRecordAudio())
							addHolder = false;
						break;
					case 9:
						if (!chunkWriter.canRecordVideo())
							addHolder = false;
						break;
					case 18:
						if (!chunkWriter.canRecordData())
							addHolder = false;
						break;
				}

				if (addHolder)
					addToChunk(packetHolder);
	    	}
	    	
			if (chunkReady)
			{
			    // Only a started chunk is marked for endChunk; setting the field makes the next
			    // holder reset per-chunk state either way.
			    if (chunkStartSent)
				{
			    	chunkEndPending = true;
                	chunkStartSent = false;
				}
			    this.chunkReady = true;
			    result.flushHolders = true;
			}
		}
    	return result;
    }

    /**
     * Strictly greater, so a length of exactly chunkDurationMinimum does not break.
     */
    private final boolean isMinimumDurationExceeded(long pts)
    {
		if (pts - chunkStartTimecode > chunkDurationMinimum)
		{
			return true;
		}
		return false;
    }

	/**
	 * Strictly greater, so a length of exactly chunkTargetDuration does not break.
	 */
	private final boolean isTargetDurationExceeded(long timecode)
    {
		if (timecode - chunkStartTimecode > chunkTargetDuration)
		{
			return true;
		}
		return false;
    }

    /**
     * A null packet is ignored and leaves metadataSent unchanged.
     */
    private final void sendOnMetadata(long timecode, AMFPacket packet)
    {
		if (packet!=null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, packet);
		}
    }

    /**
     * Published codec ids take precedence; ids seen in packets fill in those still unknown, and -1
     * goes to the writer when neither is known.
     */
    private final void startChunk(long timecode, long utcTimecode)
    {
    	int audioCodecId = publishAudioCodec;
    	int videoCodecId = publishVideoCodec;
    	if (audioCodecId==-1)
    		audioCodecId = audioCodecSeen;
    	if (videoCodecId==-1)
    		videoCodecId = videoCodecSeen;
    	
		chunkWriter.startChunk(chunkSkipReason, videoCodecId, audioCodecId, timecode, utcTimecode);
    }
    
    private final void endChunk(long timecode, long utcTimecode)
    {
		chunkWriter.endChunk(timecode, utcTimecode);
    }

	private final void addToChunk(DvrPacketHolder holder)
    {
		chunkWriter.addToChunk(holder);
    }
    
    // getters and setters
    
	/**
	 * Gets the number of audio packets to group together before writing. Default value is 3.
	 */
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Sets the number of audio packets to group together before writing.
	 * @param audioGroupCount
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		// Applies from the next audio packet; an open group is handed on as soon as its count
		// reaches the new value or more.
		this.audioGroupCount = audioGroupCount;
	}
	
	/**
	 * Gets the time to wait in milliseconds for the video and audio codecs (depending on the
	 * recording capabilities) before beginning to record. Default is 8000 (8 seconds).
	 */
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}
	
	/**
	 * Sets the time to wait in milliseconds for audio or video codec information from the publishing client 
	 * @param waitForCodecTime
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		// Compared with holder timecodes, not wall-clock time, counting from the first non-data
		// holder.
		this.waitForCodecTime = waitForCodecTime;
	}
	
	
	/**
	 * Gets the minimum duration in milliseconds of media that will be required before starting a new chunk. 
	 * Default value is 1500 ms (1.5 seconds). 
	 */
	public int getChunkDurationMinimum() 
	{
		return chunkDurationMinimum;
	}

	/**
	 * Sets the maximum duration in milliseconds of media in a packet that will be recorded
	 * @param duration
	 */
	public void setPacketDurationMaximum(int duration)
	{
		// Compared with each non-config packet's getTimecode() value, not its absolute timecode.
		this.packetDurationMaximum = duration;
	}
	
	/**
	 * Gets the maximum duration in milliseconds of media in a packet
	 */
	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}
	
	/**
	 * Sets the minimum duration in milliseconds of media that will be required before starting a new chunk
	 */
	public void setChunkDurationMinimum(int minChunkDuration) 
	{
		// Used only by the two video break rules, measured from the chunk start timecode.
		this.chunkDurationMinimum = minChunkDuration;
	}
	
	/**
	 * Gets the target duration in milliseconds of media that will be required before starting a new chunk
	 */
	public int getChunkTargetDuration() 
	{
		return chunkTargetDuration;
	}

	/**
	 * Sets the target duration in milliseconds of media that will be required before starting a new chunk
	 */
	public void setChunkTargetDuration(int chunkTargetDuration) 
	{
		// Used by the combined rules together with 100 audio holders, and by the fallback rules as
		// a maximum chunk length.
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Sets the IDvrPacketWriter object that will write output files to a storage device.
	 * @param chunkWriter
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	/**
	 * Returns the debugAACTimecodes status
	 */	
	public boolean isDebugAACTimecodes() 
	{
		return debugAacTimecodes;
	}

	/**
	 * Enables debug logging for AAC timecodes
	 */
	public void setDebugAACTimecodes(boolean debugAACTimecodes) 
	{
		this.debugAacTimecodes = debugAACTimecodes;
	}

	/**
	 * Returns the debugRawPackets status
	 */
	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}
	
	/**
	 * Enables debug logging for raw packets
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		// The count of packets already logged is not reset.
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	/**
	 * Returns the debugTossedHolders status
	 */
	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}
	
	/**
	 * Enables debug logging of any tossed holders 
	 */
	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}
	
	/**
	 * Returns the maximum size of the holder queue before dumping 
	 */	
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Sets the maximum size of the holder queue before dumping 
	 */	
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		// Checked only against the live queue length, since replays pass 0.
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	/**
	 * Returns the debugMP3Timecodes status
	 */	
	public boolean isDebugMP3Timecodes()
	{
		return debugMp3Timecodes;
	}

	/**
	 * Enables debug logging for MP3 timecodes
	 */
	public void setDebugMP3Timecodes(boolean debugMp3Timecodes)
	{
		this.debugMp3Timecodes = debugMp3Timecodes;
	}
	
	/**
	 * Gets the maximum number of key frames to write to a chunk
	 */
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}
	
	/**
	 * Sets the maximum number of key frames to write to a chunk 
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		// Compared after the current key frame is counted, so with 50 the 51st key frame breaks
		// the chunk.
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	/**
	 * Returns the recordAudioAllowed status, which is set by initCapabilities
	 */
	public boolean canRecordAudio() 
	{
		return recordAudioAllowed;
	}

	/**
	 * Returns the recordVideoAllowed status, which is set by initCapabilities
	 */
	public boolean canRecordVideo() 
	{
		return recordVideoAllowed;
	}

	/**
	 * Returns the recordDataAllowed status, which is set by initCapabilities
	 */
	public boolean canRecordData() 
	{
		return recordDataAllowed;
	}

	/**
	 * Returns the amount of time in milliseconds that packets will be queued 
	 * into the packet sorter
	 */
	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Sets the amount of time in milliseconds that packets will be queued into the packet 
	 * sorter before being handled. Setting this value greater than 0 will queue packets
	 * for the set amount of time so that out-of-order packets can be sorted.
	 * @param packetSortTime
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		// Read on each handlePacket call; at 0 or less later packets bypass the sorter.
		this.packetSortTime = packetSortTime;
	}

	/**
	 * Returns the chunkBreakOnPTS status
	 */
	public boolean isChunkBreakOnPTS() 
	{
		return chunkBreakOnPts;
	}

	/**
	 * Sets whether the video timecode offset is added to the packet timecode when
	 * determining whether to start a new chunk.
	 * @param chunkBreakOnPTS
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) 
	{
		// Only video holders carry an offset, so other holders are unaffected.
		this.chunkBreakOnPts = chunkBreakOnPTS;
	}

	/**
	 * Maximum holders per chunk in the fallback rules, where holders of every type are counted.
	 */
	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}
	
	/**
	 * Sets the maximum size of a chunk in number of audio packets
	 * @param maxChunkAudioCount 
	 */
	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}
	
    /**
     * Any exception along the lookup chain leaves the context string empty.
     */
    private final String buildContextString(IMediaStream stream)
    {
        String buf = "";
        try
        {
        	buf = stream.getStreams().getAppInstance().getApplication().getName()+""
        		+stream.getStreams().getAppInstance().getName()+""+stream.getName();
        }
        catch (Exception e)
        {
        	// leave the context string empty
        }
        return buf;
    }
    
	public void setContextString(String contextString)
	{
		this.contextString = contextString;
	}

	private final String getContextString()
	{
		// A null set through setContextString is returned as an empty string.
		if (contextString != null)
			return contextString;
		return "";
	}

}
