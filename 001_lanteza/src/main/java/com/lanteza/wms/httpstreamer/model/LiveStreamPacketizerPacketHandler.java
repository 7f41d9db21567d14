/*
 * Turns a live stream's audio (type 8), video (type 9) and data (type 18) packets into
 * time-bounded chunks and hands them to an ILiveStreamPacketizerChunkWriter. handlePacket
 * optionally reorders packets through a LiveReceiverPacketSorter. It then filters them by codec,
 * waits for a video key frame, and extracts codec info from config packets. It also drops
 * timecodes that go backwards and snaps AAC and MP3 timecodes to their sample clock, before
 * wrapping each packet in a LiveStreamPacketizerPacketHolder. handleHolder passes holders to
 * handleHolderInternal, which either adds each one to the open chunk or asks to save it, and which
 * decides when a chunk ends. Saved holders are replayed after each flush, and chunkWriter must be
 * set before any packet arrives because codec checks call it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
    /**
     * Outcome of one handleHolderInternal call. saveRequested means the holder was not added to a
     * chunk and must be kept for a later replay. flushRequested means the saved holders should be
     * replayed now, after a codec lock or a chunk break.
     */
    class HandlerHolderResult
    {
    	boolean saveRequested = false;
    	boolean flushRequested = false;
    }

	/**
	 * When true, the next video key frame counts as a codec change, or in a stream without valid
	 * tracks the next holder ends the chunk; the flag is cleared as soon as it is consumed.
	 */
	protected boolean didStreamReset = false;
    /**
     * Video packets are dropped until a key frame arrives; doStreamReset sets this back to true.
     */
    protected boolean waitForKeyFrame = true;
    /**
     * Last accepted timecode per packet type in milliseconds, or -1 when none has been seen yet; a
     * packet earlier than its type's value is dropped.
     */
    protected long lastAudioTimecode = -1;
    protected long lastVideoTimecode = -1;
    protected long lastDataTimecode = -1;
    /**
     * Decoded from the most recent AAC config packet; its sample rate and sample count drive AAC
     * timecode snapping, which is off while this is null.
     */
    protected AACFrame aacFrame = null;
    /**
     * AAC sample clock: rate in Hz and position in samples of the last snapped frame, or -1 before
     * anchoring.
     */
    protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;
    /**
     * MP3 sample clock kept the same way as the AAC one.
     */
    protected int lastMP3SampleRate = -1;
    protected long lastMP3Timecode = -1;
    
    /**
     * Group holder that collects audio holders while audioGroupCount is above 1; it stays pending
     * until the group is full.
     */
    protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	/**
	 * Codec ids taken from the publisher's stream before the codecs are locked; -1 means unknown.
	 */
	protected int videoCodec = -1;
    protected int audioCodec = -1;
    /**
     * Once true, codec ids are no longer read from the stream and holders skip the codec-wait
     * phase in handleHolderInternal.
     */
    protected boolean codecIsLocked = false;
    /**
     * Timecode of the first holder seen while waiting for codecs; waitForCodecTime is measured
     * from it.
     */
    protected long codecLockStartTimecode = -1;
    
    /**
     * Switches to STREAMMODE_AUDIO at codec lock when there is no video codec or the writer does
     * not packetize video; video holders are then dropped.
     */
    protected int streamMode = STREAMMODE_AUDIOVIDEO;

	/**
	 * Holders held back from the current chunk, replayed by handleHolder after a flush.
	 */
	protected List<LiveStreamPacketizerPacketHolder> 	savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	/**
	 * Number of audio holders grouped into one holder; 0 or 1 passes each audio holder on alone.
	 */
	protected int 										audioGroupCount = 0;
	/**
	 * Limits in timecode milliseconds and holder counts for the codec wait and for chunk breaks.
	 */
	protected int 										waitForCodecTime = 9000; 		// 9s
	protected int 										chunkDurationTarget = 10000; 	// 10s
	protected int 										chunkDurationTolerance = 500; 	// 500ms
	protected int 										maxSaveHolderSize = 500; 		// 500 Holders
	/**
	 * A chunk is ended once it has seen more key frames than this.
	 */
	protected int 										maxChunkKeyCount = 50;
	/**
	 * When true, video chunk boundaries use the presentation time, which is the timecode plus the
	 * video's composition offset.
	 */
	protected boolean 									chunkBreakOnPTS = true;
	/**
	 * Reorder window passed to the packet sorter; 0 or less turns sorting off.
	 */
	protected int 										packetSortTime = 0;
	
	protected boolean									debugAACTimecodes = false;
	protected boolean 									debugMP3Timecodes = false;
	/**
	 * Reused buffer for the 4 MP3 header bytes, allocated lazily on the first MP3 audio packet.
	 */
	protected byte[]									mp3HeaderBuf = null;
	protected MP3HeaderData 							mp3HeaderData = null;
	
	protected boolean 									enableDataEvents = true;
	/**
	 * Codec info for the current chunk and whether it has been passed to the writer yet; all four
	 * fields are cleared when a chunk ends.
	 */
	protected MediaCodecInfoAudio						chunkCodecInfoAudio = null;
	protected boolean									chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo						chunkCodecInfoVideo = null;
	protected boolean									chunkCodecInfoVideoSent = false;
	/**
	 * End timecode (timecode plus duration) of the last audio holder in the current chunk.
	 */
	protected long 										chunkLastAudioTimecode = -1;
	/**
	 * Clock timecode of the key frame that marked the end of the current chunk; audio up to this
	 * time still goes into the old chunk.
	 */
	protected long 										chunkHitEndKeyTimecode = -1;
	protected boolean 									chunkHitEndKey = false;
	/**
	 * Clock and presentation timecodes of the first holder in the current chunk; -1 means no chunk
	 * has started.
	 */
	protected long 										chunkStartTimecode = -1;
	protected long 										chunkStartTimecodePTS = -1;
	/**
	 * Presentation time of the chunk's first key frame, and the presentation time from which a key
	 * frame ends the chunk.
	 */
	protected long 										chunkStartKeyTimecode = -1;
	protected long 										chunkStopKeyTimecode = -1;
	protected long 										chunkKeyCount = 0;
	protected long 										chunkAudioDuration = 0;
	/**
	 * Count of audio holders since the last video holder, used to end chunks when video stalls.
	 */
	protected long 										chunkAudioInARowCount = 0;
	/**
	 * The writer's chunk is opened lazily, so this can be false while chunk state is being
	 * tracked.
	 */
	protected boolean 									isChunkOpen = false;
	/**
	 * Chunk ends are deferred to the next holder: sendEndChunk calls endChunk, and clearEndChunk
	 * only resets chunk state.
	 */
	protected boolean 									sendEndChunk = false;
	protected boolean 									clearEndChunk = false;
	protected ILiveStreamPacketizerChunkWriter          chunkWriter = null;
	/**
	 * Video config packet seen while waiting for a key frame; it is sent just ahead of that key
	 * frame.
	 */
	protected AMFPacket									saveVideoCodecConfig = null;
	
	/**
	 * Consecutive backwards timecodes per track; over 10 in either track resets the stream. The
	 * warning flags let only the first backwards packet after a reset be logged.
	 */
	protected int 										lastAdjAudioTimecodeBackwardsCount = 0;
	protected int 										lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean 									lastAdjAudioTimecodeWarning = true;
	protected boolean 									lastAdjVideoTimecodeWarning = true;
	
	/**
	 * Latest codec info parsed from config or frame headers, attached to every new holder of that
	 * track.
	 */
	protected MediaCodecInfoAudio						codecInfoAudio = null;
	protected MediaCodecInfoVideo						codecInfoVideo = null;
	
	/**
	 * Replaced on every reset, so packets held for reordering at that moment are discarded.
	 */
	protected LiveReceiverPacketSorter					packetSorter = new LiveReceiverPacketSorter();
	/**
	 * Most recent stream passed to start or reset, used for log context when no stream is given.
	 */
	protected IMediaStream								lastStream = null;	
	
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";
    public static final int STREAMMODE_AUDIOVIDEO = 1;
    public static final int STREAMMODE_AUDIO = 2;

    public LiveStreamPacketizerPacketHandler()
    {    	
    } 
    
	/**
	 * Records the stream, clears the per-packet timing state and logs the start.
	 */
	public void startStream(IMediaStream stream)
    {
		this.lastStream = stream;
		
		doStreamReset();

        WMSLoggerFactory.getLogger(CLASS).info(
            Base64.startsWith(-28 - -55, "") + getContextStr(stream) + ""
        );
    } 

	/**
	 * Same as startStream but without logging; also called by handlePacket after too many
	 * backwards timecodes.
	 */
	public void resetStream(IMediaStream stream)
    {
		this.lastStream = stream;
		doStreamReset();
    }
	
	/**
	 * Clears only per-packet timing and key-frame state. Codec lock, chunk state, saved holders
	 * and the AAC and MP3 sample clocks are kept, and the sample clocks re-anchor themselves on
	 * the next drift larger than 1 ms.
	 */
	protected void doStreamReset()
	{   
        this.lastAdjAudioTimecodeBackwardsCount = 0;
        this.lastAdjVideoTimecodeBackwardsCount = 0;
        this.lastAdjAudioTimecodeWarning = true;
        this.lastAdjVideoTimecodeWarning = true;
        
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitForKeyFrame = true;		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
    /**
     * Builds a log context from the application, instance and stream names, falling back to
     * lastStream when the argument is null.
     */
    protected String getContextStr(IMediaStream stream)
    {
    	if (stream == null)
    		stream = this.lastStream;
    	
    	if (stream != null)
    		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
    	
    	return Base64.startsWith(39 * 45, "");
    }

    /**
     * Entry point for each incoming packet. Without sorting, each packet is processed at once.
     * With sorting, the packet is added to the sorter, and every packet the sorter releases is
     * processed in order.
     */
    public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
    {	
    	if (this.packetSortTime <= 0)
    	{
    		this.handlePacketSorted(stream, amfPacket);
    	}
    	else
    	{
    		// Wall-clock time, not packet time, drives the sorter's window.
    		long curTime = System.currentTimeMillis();
    		this.packetSorter.addPacket(amfPacket, curTime);
    		
    		// The sorter decides from the current time and packetSortTime which packets are
    		// released; an empty list means none are ready yet.
    		List<AMFPacket> packetList = this.packetSorter.getPackets(curTime, this.packetSortTime);
        	if (packetList.size() > 0)
        	{
        		for(AMFPacket packet : packetList)
        			this.handlePacketSorted(stream, packet);
        	}
    	}
    }
    
    public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket)
    {
    	handlePacket(stream, amfPacket, false);
    }
    
    /**
     * Validates one packet, parses codec info, checks its timecode and turns it into holders for
     * handleHolder. Any exception is logged and the packet is skipped.
     */
    public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isOfflineRequest)
    {			 
    	try
    	{
    		// Absolute timecode in milliseconds; multiplying by 90 gives 90 kHz ticks, so 1000 ms
    		// becomes 90000.
    		long timecode = amfPacket.getAbsTimecode();
    		int type = amfPacket.getType();
    		int size = amfPacket.getSize();
    		
    		// Zero-length packets are ignored completely, including the timecode checks.
    		if (size > 0)
    		{
    			boolean okay = true;
    			boolean isVideoKey = false;
    			boolean isConfig = false;
    			
    			// Until the codecs are locked, each packet retries reading the publisher's codec
    			// ids, and each id is logged once when found.
    			if (!this.codecIsLocked)
    			{
            		if (this.videoCodec == -1)
            		{
                		int videoCodecId = stream.getPublishVideoCodecId();
                		if (videoCodecId != -1)
                		{
	                		this.videoCodec = videoCodecId;
	                        WMSLoggerFactory.getLogger(CLASS).info(
	                            JSON.endsWith("", 8 - -5) + getContextStr(stream) + JSON.endsWith("", 867 / 227) + FLVUtils.videoCodecToString(videoCodecId) + Base64.startsWith(3 - -37, "") + isValidVideoCodec(videoCodecId)
	                        );
                		}
            		}
            		if (this.audioCodec == -1)
            		{
                		int audioCodecId = stream.getPublishAudioCodecId();
                		if (audioCodecId != -1)
                		{
                			this.audioCodec = audioCodecId;
		                    WMSLoggerFactory.getLogger(CLASS).info(
		                        JSON.endsWith("", 117 + 49) + getContextStr(stream) + JSON.endsWith("", 18 + 37) + FLVUtils.audioCodecToString(audioCodecId) + Base64.startsWith(7 * 5, "") + isValidAudioCodec(audioCodecId)
		                    );
                		}
            		}
    			}

    			// Per-packet codec ids, which may differ from the stream-level videoCodec and
    			// audioCodec.
    			int videoCodecId = -1;
    			int audioCodecId = -1;
    			if (type == 9)
    			{
    				isConfig = FLVUtils.isVideoCodecConfig(amfPacket);
    				isVideoKey = FLVUtils.isVideoKeyFrame(amfPacket);
    				// The codec id comes from the first byte of the video payload.
    				videoCodecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
    				// Video with a codec the writer rejects is dropped.
    				if (isValidVideoCodec(videoCodecId))
    				{
    					if (isConfig)
    					{
    						// A config packet replaces codecInfoVideo only when decoding succeeds;
    						// a failed decode keeps the previous info.
    						switch(videoCodecId)
    						{
    						case 7:
	    						H264CodecConfigInfo h264CodecConfigInfo = null;
	    						// At least one byte must follow the 5-byte video header before the
	    						// config is decoded.
	    						if (amfPacket.getSize() > 5) 
	    							h264CodecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);	 
	    						
	    						if (h264CodecConfigInfo != null)
	    						{
	    							// The stored codec config is the payload after the 5-byte
	    							// header, copied into its own array.
	    							byte[] avcConfig = new byte[amfPacket.getSize() - 5]; // skip the 5 byte video header
	    							System.arraycopy(amfPacket.getData(), 5, avcConfig, 0, avcConfig.length);
	    							
	    							this.codecInfoVideo = new MediaCodecInfoVideo();
	    							this.codecInfoVideo.setCodecId(7);
	    							this.codecInfoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC); 
	    							this.codecInfoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC); 
	    							this.codecInfoVideo.setVideoWidth(h264CodecConfigInfo.width); 
	    							this.codecInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
	    							this.codecInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth); 
	    							this.codecInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
	    							this.codecInfoVideo.setFrameRate(h264CodecConfigInfo.frameRate); 
	    							this.codecInfoVideo.setCodecConfig(avcConfig);
	    						}
    							break;

    						case 8:
	    						// The codec config starts after the 5-byte header and runs to the
	    						// end of the data array.
	    						this.codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(amfPacket.getData(), 5, amfPacket.getData().length - 5);
    							break;

    						case 12:
	    						H265CodecConfigInfo h265CodecConfigInfo = null;
	    						if (amfPacket.getSize() > 5) 
	    							h265CodecConfigInfo = H265Utils.decodeHVCC(amfPacket.getData(), 5);	 
	    						
	    						if (h265CodecConfigInfo != null)
	    						{
	    							byte[] hevcConfig = new byte[amfPacket.getSize() - 5]; // skip the 5 byte video header
	    							System.arraycopy(amfPacket.getData(), 5, hevcConfig, 0, hevcConfig.length);
	    							
	    							this.codecInfoVideo = new MediaCodecInfoVideo();
	    							this.codecInfoVideo.setCodecId(12);
	    							this.codecInfoVideo.setVideoLevel(h265CodecConfigInfo.getLevel()); 
	    							this.codecInfoVideo.setVideoProfile(h265CodecConfigInfo.getProfile()); 
	    							this.codecInfoVideo.setVideoWidth(h265CodecConfigInfo.getFrameWidth()); 
	    							this.codecInfoVideo.setVideoHeight(h265CodecConfigInfo.getFrameHeight());
	    							this.codecInfoVideo.setDisplayWidth(h265CodecConfigInfo.getDisplayWidth()); 
	    							this.codecInfoVideo.setDisplayHeight(h265CodecConfigInfo.getDisplayHeight());
	    							this.codecInfoVideo.setFrameRate(h265CodecConfigInfo.getFrameRate()); 
	    							this.codecInfoVideo.setCodecConfig(hevcConfig);
	    						}
	    						break;
    						}
    					}
    							
	    				// Before the first key frame all video is dropped. A config packet seen in
	    				// that time is kept, and only the latest one is kept.
	    				if (this.waitForKeyFrame)
	    				{
	    					if (isVideoKey)
	    					{
	    						this.waitForKeyFrame = false;
	    					}
	    					else
	    					{
	    						okay = false;
	    						
	    						if (isConfig)
	    							this.saveVideoCodecConfig = amfPacket;
	    					}
	    				}
    				}
    				else
    				{
    					okay = false;
    				}
    			}
    			else if (type == 8)
    			{
    				// Audio uses the same codec check, with a 2-byte header before the codec
    				// config.
    				isConfig = FLVUtils.isAudioCodecConfig(amfPacket);
    				audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());    				
    				if (isValidAudioCodec(audioCodecId))
    				{
    					if (isConfig)
    					{
    						switch (audioCodecId)
    						{
    						case 10: // AAC
	    						byte[] aacCfgBytes = null;
	    	            		aacFrame = null;
	    	            		// Needs at least 2 config bytes after the header. aacFrame is
	    	            		// cleared first, so a short or failed config turns AAC snapping
	    	            		// off.
	    	            		if (amfPacket.getSize() >= 4)
	    	            		{
	    	    	            	aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);		
	    	            		}
	    	            		if (aacFrame != null)
	    	            		{
		    						aacCfgBytes = new byte[amfPacket.getSize() - 2]; // don't include the first two bytes		    						
		    						System.arraycopy(amfPacket.getData(), 2, aacCfgBytes, 0, aacCfgBytes.length);
		    						
		    						this.codecInfoAudio = new MediaCodecInfoAudio();
		    						this.codecInfoAudio.setCodecId(10);
		    						this.codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType()); 
		    						this.codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount()); 
		    						this.codecInfoAudio.setAudioChannels(aacFrame.getChannels()); 
		    						this.codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
		    						this.codecInfoAudio.setCodecConfig(aacCfgBytes);	    							    						
	    	            		}
    	    					break;

    						case 9:
    							this.codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(amfPacket.getData(), 2, amfPacket.getData().length - 2);
    							break;
    						}
    					}
    					
    					// MP3 codec info is built once from the 4 header bytes after the 1-byte
    					// audio tag header, and only while no codec info exists.
    					if (audioCodecId == 2)
    					{
    						if (this.codecInfoAudio == null)
    						{
	    						if (amfPacket.getSize() >= 5)
	    						{
	        						// build the codec info from the MP3 frame header
	        						byte[] buf = new byte[4];
	        						MP3HeaderData mp3HeaderData = new MP3HeaderData();
	        						System.arraycopy(amfPacket.getData(), 1, buf, 0, 4);
	        						// A zero result from syncHeader means no valid frame header,
	        						// which leaves the codec info unset for a later packet to try.
	        						int mp3Sync = MP3BufferedDecoder.syncHeader((byte)0x00, buf, mp3HeaderData);
	        						if (mp3Sync != 0)
	        						{
	        							MP3BufferedDecoder.decodeHeader(mp3Sync, 0, mp3HeaderData);
	        							
	        		            		int objectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
	        		            		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
	        		            		int channels = 2;
	        		            		// Header mode 3 gives one channel; every other mode gives
	        		            		// two.
	        		            		switch(mp3HeaderData.h_mode)
	        		            		{
	        		            		case 3: 
	        		            			channels = 1; 
	        		            			break;

	        		            		case 0: 
	        		            		case 1: 
	        		            		case 2: 
	        		            		default: 
	        		            			channels = 2; 
	        		            			break;
	        		            		}
	        		            		int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);

	        		            		this.codecInfoAudio = new MediaCodecInfoAudio();
	        		            		this.codecInfoAudio.setCodecId(2);
	        		            		this.codecInfoAudio.setAudioObjectType(objectType); 
	        		            		this.codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame); 
	        		            		this.codecInfoAudio.setAudioChannels(channels); 
	        		            		this.codecInfoAudio.setAudioSampleFrequency(frequency);
	        						}
	    						}		            		
    						}
    					}
    					else if (audioCodecId == 1 && this.codecInfoAudio == null)
    					{
    						// get codec looking at the actual encoded data
    						if (amfPacket.getSize() >= 9)
    						{
		            			AC3Frame frame = AC3Utils.decodeAC3Frame(amfPacket.getData(), 1, amfPacket.getSize() - 1);
		            			if (frame != null)
		            			{
	        						this.codecInfoAudio = new MediaCodecInfoAudio();
	        	            		this.codecInfoAudio.setCodecId(1);
	        	            		this.codecInfoAudio.setAudioObjectType(0); 
	        	            		this.codecInfoAudio.setAudioSamplesPerFrame(frame.getSamplesPerFrame()); 
	        	            		this.codecInfoAudio.setAudioChannels(frame.getChannels()); 
	        	            		this.codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
	        	            		this.codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(frame));
		            			}
    						}		            						            		
    					}
    				}
    				else
    				{
    					okay = false;
    				}
    			}
    			else if (type != 18)
    			{
    				okay = false;
    			}
    			if (okay)
    			{
    				if (type == 9)
    				{
    					// A video timecode earlier than the last accepted one drops the packet. It
    					// is logged only once per reset and counted, and the count triggers a
    					// reset past 10.
    					if (this.lastVideoTimecode >= 0 && timecode < this.lastVideoTimecode)
    					{
    						if (this.lastAdjVideoTimecodeWarning) 
    						{
    	                        WMSLoggerFactory.getLogger(CLASS).warn(
    	                            JSON.endsWith("", 1 - 41) + getContextStr(stream) + Base64.startsWith(25 + 11, "") + timecode + "" + this.lastVideoTimecode
    	                         );
    	                        
    	                        this.lastAdjVideoTimecodeWarning = false;
    						}
    						this.lastAdjVideoTimecodeBackwardsCount++;
    					}
    					else
    					{
    						this.lastVideoTimecode = timecode;
    						// Any accepted packet ends a run of backwards timecodes.
    						this.lastAdjVideoTimecodeBackwardsCount = 0;
    						
   		            		if (okay)
   		            		{
	   		            		// The config held back while waiting for a key frame is sent
	   		            		// first, with the key frame's timecode, so the chunk has its
	   		            		// config before the frame.
	   		            		if (this.saveVideoCodecConfig != null)
	   		            		{
	   		            			LiveStreamPacketizerPacketHolder videoCodecConfigHolder = new LiveStreamPacketizerPacketHolder(this.saveVideoCodecConfig, 9, videoCodecId, true, timecode, timecode * 90L);
		   		            		
	   		            			this.saveVideoCodecConfig = null;
			                        this.handleHolder(stream, videoCodecConfigHolder);	
	   		            		}
	   		            		
			            		// Video holders use a PTS of timecode times 90; the codec info is
			            		// copied onto the holder, so later config changes are visible to
			            		// chunk logic.
			            		LiveStreamPacketizerPacketHolder videoHolder = new LiveStreamPacketizerPacketHolder(amfPacket, 9, videoCodecId, isConfig, timecode, timecode * 90L);
			            		videoHolder.setKey(isVideoKey);
			            		videoHolder.setCodecInfo(this.codecInfoVideo);
			            		
		                        this.handleHolder(stream, videoHolder);
   		            		}
    					}
    				}
    				else if (type == 8)
    				{
    					// Backwards audio is handled like backwards video, with its own counter
    					// and warning flag.
    					if (this.lastAudioTimecode >= 0 && timecode < this.lastAudioTimecode)
    					{
    						if (this.lastAdjAudioTimecodeWarning) 
    						{
    	                        WMSLoggerFactory.getLogger(CLASS).warn(
    	                                Base64.startsWith(270 / 68, "") + getContextStr(stream) + JSON.endsWith("", -44 - 52) + timecode + "" + this.lastAudioTimecode
    	                         );
    	                        	
    	                        this.lastAdjAudioTimecodeWarning = false;
    						}
    						this.lastAdjAudioTimecodeBackwardsCount++;
    					}
    					else
    					{
    						this.lastAudioTimecode = timecode;
    						this.lastAdjAudioTimecodeBackwardsCount = 0;

    						// Default 90 kHz timestamp; the MP3 and AAC branches below may replace
    						// it with a sample-accurate value.
    						long packetTimecode = timecode*90L;
    						
    						if (audioCodecId == 2)
    						{
    		            		if (size >= 5)
    		            		{
    		              			// Buffer and header data are created once and reused for each
    		              			// MP3 packet.
    		              			if (this.mp3HeaderBuf == null)
    		                		{
    		                			this.mp3HeaderBuf = new byte[4];
    		                			this.mp3HeaderData = new MP3HeaderData();
    		                		}
    		            			
    		                		System.arraycopy(amfPacket.getData(), 1, this.mp3HeaderBuf, 0, 4);
    		                		
    		            			int mp3Sync = MP3BufferedDecoder.syncHeader((byte)0x00, this.mp3HeaderBuf, this.mp3HeaderData);
    		            			if (mp3Sync != 0)
    		            			{
    		            				MP3BufferedDecoder.decodeHeader(mp3Sync, 0, this.mp3HeaderData);      
    		            				
    		            				int frameDuration = MP3BufferedDecoder.samples_per_frame(this.mp3HeaderData);
    		            				int sampleRate = MP3BufferedDecoder.frequency(this.mp3HeaderData);
    		            				
    		            				// snap timecodes to the MP3 sample clock
    		            				if (this.lastMP3SampleRate == -1 || this.lastMP3SampleRate != sampleRate)
    		            				{
    		            					this.lastMP3SampleRate = sampleRate;
    		            					this.lastMP3Timecode = Math.round(this.lastMP3SampleRate * timecode / 1000.0);	
    		            				}
    		            				else
		            					{	        		
    		            					// The expected start of this frame is the last frame
    		            					// plus samples per frame, for example 88200 + 1152 =
    		            					// 89352, which rounds to 2026 ms. An incoming 2026 or
    		            					// 2027 ms is within 1 ms, so the PTS becomes
    		            					// round(89352*90000/44100) = 182351 instead of 2026*90
    		            					// = 182340.
    		            					long frameTimecode = this.lastMP3Timecode + frameDuration;
		            					
    		            					long maxTimecode = Math.round(1000.0 * frameTimecode / this.lastMP3SampleRate);
            		            			int tcDrift = (int)Math.abs(maxTimecode - timecode);
                		            		if (this.debugMP3Timecodes)
                		    		    		System.out.println(Base64.startsWith(-63 - -64, "")+tcDrift+Base64.startsWith(42 - 24, "")+maxTimecode+""+timecode+""+this.lastMP3SampleRate);
            		            			// is within range?
            		            			if (tcDrift <= 1)
            		        		    	{
            		            				packetTimecode = Math.round(1.0*(frameTimecode * 90000L) / this.lastMP3SampleRate);
            		        		    		this.lastMP3Timecode = frameTimecode;
            		        		    	}	    		    				
            		            			else
            		    					{	        			    				
                		    					// A drift of more than 1 ms re-anchors the clock on
                		    					// the incoming timecode, and the packet keeps its
                		    					// millisecond PTS.
                		    					this.lastMP3Timecode = Math.round(timecode*this.lastMP3SampleRate / 1000.0);
                		    					if (this.debugMP3Timecodes)
                		    						System.out.println(Base64.startsWith(97 - 36, "")+this.lastMP3Timecode);
            		            			}
		            					}	       		            				        	        		        	
    		            			}
    		            		}
    						}
    						else if (!isConfig && audioCodecId == 10)
    						{
		        				// snap AAC timecodes to the sample clock when we have codec info
		        				if (this.aacFrame != null)
		        				{
		                    		int aacSampleRate = aacFrame.getSampleRate();
		                    		// This anchors the same way as MP3, for example 1000 ms at
		                    		// 48000 Hz gives sample 48000.
		                    		if (this.lastAACSampleRate == -1 || this.lastAACSampleRate != aacSampleRate)
		                    		{
		                    			this.lastAACSampleRate = aacFrame.getSampleRate();
		                    			this.lastAACTimecode = Math.round(this.lastAACSampleRate * timecode / 1000.0);
		                    		}
		                    		else
		        					{	        		
		                    			// With 1024 samples per frame the next frame is expected
		                    			// at 49024 samples, about 1021 ms. An incoming 1021 ms
		                    			// gives PTS round(49024*90000/48000) = 91920 rather than
		                    			// 91890.
		                    			long frameTimecode = this.lastAACTimecode + this.aacFrame.getSampleCount();
		        					
		                    			long maxTimecode = Math.round(1000.0 * frameTimecode / this.lastAACSampleRate);
    		            				int tcDrift = (int)Math.abs(maxTimecode - timecode);
        		            			if (this.debugAACTimecodes)
        		            				System.out.println(JSON.endsWith("", 31 - -64)+tcDrift+Base64.startsWith(25 * 11, "")+maxTimecode+""+timecode+""+this.lastAACSampleRate);
    		            				// is within range?
    		            				if (tcDrift <= 1)
    		        		    		{
    		                    			packetTimecode = Math.round(1.0*(frameTimecode * 90000L) / this.lastAACSampleRate);
    		        		    			this.lastAACTimecode = frameTimecode;
    		        		    		}	    		    				
    		            				else
    		    					{	        			    				
        		    					this.lastAACTimecode = Math.round(timecode*this.lastAACSampleRate / 1000.0);
        		    					if (this.debugAACTimecodes)
        		    						System.out.println(Base64.startsWith(40 - 38, "")+this.lastAACTimecode);
    		            			}
		        					}
		        				}
    						}
    		        		
    		        		if (okay)
    		        		{	    		        		
        						LiveStreamPacketizerPacketHolder audioHolder = new LiveStreamPacketizerPacketHolder(amfPacket, 8, audioCodecId, isConfig, timecode, packetTimecode);
    		        			audioHolder.setCodecInfo(this.codecInfoAudio);
    		        			
    		            	    // With grouping on, the group takes the codec info, timecode and
    		            	    // PTS of its first member. It is passed on only after
    		            	    // audioGroupCount holders, for example the third of three.
    		            	    if (this.audioGroupCount > 1)
    		            	    {
    		            	    	if (this.audioGroupPacket == null)
    		            	    	{
    		            	    		this.audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecId, false, timecode, packetTimecode);
    		            	    		this.audioGroupPacket.setCodecInfo(this.codecInfoAudio);
    		            	    	}
    		            	    	
    		            	    	this.audioGroupPacket.addHolder(audioHolder);
    		                    	if (this.audioGroupPacket.getPacketCount() >= this.audioGroupCount)
    		                    	{
    		    						this.handleHolder(stream, this.audioGroupPacket);	            	    			
    		    						this.audioGroupPacket = null;
    		                    	}
    		            	    }
    		            	    else
    		            	    {
    		        			    this.handleHolder(stream, audioHolder);
    		            	    }
    		        		}
    					}
    				}
    				else if (type == 18)
    				{
    					// Backwards data packets are dropped silently, without being counted or
    					// logged.
    					if (this.lastDataTimecode < 0 || timecode >= this.lastDataTimecode)
    					{
    						this.lastDataTimecode = timecode;

    						if (okay)
    						{
		        				LiveStreamPacketizerPacketHolder dataHolder = new LiveStreamPacketizerPacketHolder(amfPacket, 18, -1, isConfig, timecode, timecode * 90L);
		        				dataHolder.setKey(isVideoKey);
		        				this.handleHolder(stream, dataHolder);
    						}
    					}
    				}
    			}
        	}
    	}	        	
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(56 + 92, ""), e);
        }
			
		// More than 10 backwards timecodes in a row on either track, for example the 11th such
		// video packet, forces a reset. The reset clears the last timecodes, so the next packet is
		// accepted, and video waits for a key frame again.
		if (this.lastAdjAudioTimecodeBackwardsCount > 10 || this.lastAdjVideoTimecodeBackwardsCount > 10)
		{
	        WMSLoggerFactory.getLogger(CLASS).warn(
	            Base64.startsWith(5 + 39, "")+getContextStr(stream)+JSON.endsWith("", 555 / 177)+ this.lastAdjAudioTimecodeBackwardsCount+""+this.lastAdjVideoTimecodeBackwardsCount+Base64.startsWith(13 * 13, "")
	        );
	        
	    	this.lastAdjAudioTimecodeBackwardsCount = 0;
	    	this.lastAdjVideoTimecodeBackwardsCount = 0;

			resetStream(stream);
		}
    }    
    

    /**
     * Runs one holder through handleHolderInternal and stores it if asked. On a flush it replays
     * every saved holder with a saved size of 0, so limits based on the number of saved holders do
     * not apply during replay. Holders that ask to be saved again are set aside.
     */
    public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
    {
    	try
    	{
    		HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
    		// The holder is appended before the flush check, so the holder that caused a flush is
    		// replayed together with the earlier ones.
    		if (result.saveRequested)
    			savedHolders.add(holder);
        	if (result.flushRequested)
        	{
    			// process the data we have buffered up
    			List<LiveStreamPacketizerPacketHolder> holderQueue = new ArrayList<LiveStreamPacketizerPacketHolder>();
    			holderQueue.addAll(savedHolders);
    			savedHolders.clear();
    			List<LiveStreamPacketizerPacketHolder> holderTempQueue = new ArrayList<LiveStreamPacketizerPacketHolder>();
    			
    			int loopCount = 0;
    			// Limits replay to 10 flushes per holder queued at the start; for example, 20
    			// queued holders stop on the 201st flush.
    			int loopBreak = holderQueue.size() * 10;
    			
    			while(holderQueue.size() > 0)
    			{
    				LiveStreamPacketizerPacketHolder holderCur = holderQueue.remove(0);
                	result = handleHolderInternal(holderCur, true, 0);
        			if (result.saveRequested)
        				holderTempQueue.add(holderCur);
        			
        			if (result.flushRequested)
        			{
        				// Another flush means a chunk ended, so the holders set aside are put back
        				// at the front in their order and retried for the new chunk.
        				holderQueue.addAll(0, holderTempQueue);
        				holderTempQueue.clear();
        				
        				if (holderQueue.size() <= 0)
        					break;

						loopCount++;
						// When the limit is hit, the holders still queued and those set aside are
						// discarded, and the chunk state is logged.
						if (loopCount > loopBreak)
						{
							holderTempQueue.clear();
			            	WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 7 + 59) + getContextStr(stream) + JSON.endsWith("", 82 + 124) + holderCur.getType() + Base64.startsWith(1005 / 175, "") + holderCur.getCodec() + Base64.startsWith(21 - 45, "") + holderCur.getTimecode() );
			            	String resultStr = ""+
            				JSON.endsWith("", 94 + 10)+chunkLastAudioTimecode+
            				Base64.startsWith(-23 - -28, "")+chunkHitEndKeyTimecode+
            				JSON.endsWith("", 87 + 74)+chunkStartTimecode+
            				JSON.endsWith("", -28 - 31)+chunkStartTimecodePTS+
            				Base64.startsWith(388 / 119, "")+chunkStartKeyTimecode+
            				Base64.startsWith(34 + 38, "")+chunkStopKeyTimecode+
            				Base64.startsWith(118 - 75, "")+chunkHitEndKey+
    				        JSON.endsWith("", 399 / 63)+chunkCodecInfoAudio+
    				        JSON.endsWith("", 225 / 34)+chunkCodecInfoAudioSent+
    				        Base64.startsWith(43 + 99, "")+chunkCodecInfoVideo+
    				        Base64.startsWith(1 + 86, "")+chunkCodecInfoVideoSent+
    						Base64.startsWith(29 * 31, "")+chunkKeyCount+
    						Base64.startsWith(37 * 23, "")+chunkAudioInARowCount+
    						JSON.endsWith("", 63 + 64)+chunkAudioDuration;

							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 1398 / 218) + getContextStr(stream) + JSON.endsWith("", 622 / 126) + resultStr);
							break;
						}
        			}
    			}
    			// Holders still set aside after replay wait for the next flush.
    			savedHolders.addAll(holderTempQueue);
        	}			
    	}	        	
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(48 + 115, "")+getContextStr(stream)+Base64.startsWith(39 - 4, ""), e );
        }			
    }

    /**
     * Decides for one holder whether to wait for codecs, drop it, save it for the next chunk, or
     * add it to the open chunk, and whether the current chunk ends. A chunk end is only flagged
     * here, and the actual endChunk call happens on the next holder.
     */
    public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean isOffline, int savedHolderSize)
    {
    	HandlerHolderResult result = new HandlerHolderResult();
    	// tcClock is the holder's millisecond timecode, and tcPTS also includes the video
    	// composition offset when chunkBreakOnPTS is set.
    	long tcClock = holder.getTimecode();
    	long tcPTS = holder.getTimecode();
    	int type = holder.getType();
    	
    	long videoOffset = 0;
    	if (type == 9)
    	{
    		if (holder.getPacket() != null)
    			videoOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
    	}
    	if (this.chunkBreakOnPTS)
    		tcPTS += videoOffset;
    	
    	// tcNext is the end time of this holder.
    	long tcNext = tcClock + holder.getDuration();
    	int codec = holder.getCodec();
    	
    	// While the codecs are unlocked every holder is saved. The lock is set when both codecs
    	// are known, when more than maxSaveHolderSize holders are saved, or when the wait passes
    	// waitForCodecTime. For example, a first holder at 1000 ms and a 9000 ms wait lock at
    	// 10001 ms.
    	if (!this.codecIsLocked) // wait for codecs
    	{
    		boolean isOkay = true;
    		if (this.codecLockStartTimecode == -1)
    			this.codecLockStartTimecode = tcClock;

    		if (this.videoCodec != -1 && this.audioCodec != -1)
			{
				this.codecIsLocked = true;
				result.saveRequested = true;
				result.flushRequested = true;
			}
			else if (isOkay)
			{
        		// save but give up after maxSaveHolderSize holders or waitForCodecTime if no codec
				if (savedHolderSize > this.maxSaveHolderSize || tcClock - this.codecLockStartTimecode > this.waitForCodecTime)
				{
					this.codecIsLocked = true;
					result.saveRequested = true;
					result.flushRequested = true;
				}
				else
					result.saveRequested = true;
			}
	
			if (isOkay)
			{
				// At lock time the stream becomes audio-only if no video codec is known or the
				// writer does not packetize video. The locking holder is saved and flushed, so it
				// is replayed with the lock set.
				if (this.codecIsLocked)
				{
					// check if audio only
	            	if (this.videoCodec == -1 || !this.chunkWriter.isPacketizeVideo())
	            	{
	            		this.streamMode = STREAMMODE_AUDIO;
	            	}
				}
				return result;
			}
    	}

    	// do we have a valid codec?
		boolean okay = true;
    	// Holders with an invalid codec, and video in audio-only mode, are neither saved nor
    	// added, so they are dropped.
    	if (type == 8 && !isValidAudioCodec(codec))
        	okay = false;
    	else if (type == 9 && (!isValidVideoCodec(codec) || this.streamMode == STREAMMODE_AUDIO))
        	okay = false;
    	if (okay)
    	{
    		// do we need to finish sending the old chunk
    		if (this.sendEndChunk || this.clearEndChunk)
    		{
    			if (this.sendEndChunk)
    			{
        			endChunk(tcClock);
    			}
	    		
    			this.chunkLastAudioTimecode = -1;
    			this.chunkHitEndKeyTimecode = -1;
	    		
    			this.chunkStartTimecode = -1;
    			this.chunkStartTimecodePTS = -1;
	    		
    			this.chunkStartKeyTimecode = -1;
    			this.chunkStopKeyTimecode = -1;
    			this.chunkHitEndKey = false;

				this.chunkCodecInfoAudio = null;
				this.chunkCodecInfoAudioSent = false;
				this.chunkCodecInfoVideo = null;
				this.chunkCodecInfoVideoSent = false;

        		this.chunkKeyCount = 0;
        		this.chunkAudioInARowCount = 0;
        		this.chunkAudioDuration = 0;	    			
	    		    			
        		this.clearEndChunk = false;
        		this.sendEndChunk = false;
    		}
    		
    		// The first holder after a reset sets the start times of the new chunk.
    		if (this.chunkStartTimecode == -1)
    		{
    			this.chunkStartTimecode = tcClock;
    			this.chunkStartTimecodePTS = tcPTS;
    		}
    		
    		// look to see if we need to start a new chunk
    		boolean chunkInitEnd = false;
    		// Audio and video: a qualifying key frame marks the chunk end. Video after that point
    		// is saved for the next chunk, and audio keeps going into the old chunk until it
    		// reaches the key frame's clock time.
    		if (isValidVideoCodec(this.videoCodec) && isValidAudioCodec(this.audioCodec))
    		{
    			boolean innerEndKey = false;
    			
    			if (type == 9)
    			{
            		this.chunkAudioInARowCount = 0;
            		// Once the end key is marked, every later video holder is held back, and
            		// another key frame makes the end immediate.
            		if (this.chunkHitEndKey)
            		{
            			result.saveRequested = true;
            			
            			innerEndKey = holder.isKey();
            		}
            		else if (holder.isKey())
            		{
            			// look to see if we want to init the end of the chunk
            			
	            		// get codecinfo from the video
            			boolean codecInfoHasChanged = false;
						// The first video codec info in a chunk is stored, and a different one at
						// a later key frame counts as a change.
						MediaCodecInfoVideo codecInfoVideoNew = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (codecInfoVideoNew != null)
						{
							if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideo.equals(codecInfoVideoNew))
							{
								codecInfoHasChanged = true;
							}
							if (this.chunkCodecInfoVideo == null)
								this.chunkCodecInfoVideo = codecInfoVideoNew;
						}
						if (this.didStreamReset)
						{
							this.didStreamReset = false;
							codecInfoHasChanged = true;
						}

						this.chunkKeyCount++;
            			// The first key frame sets the stop point, for example a key at PTS 5000
            			// with target 10000 and tolerance 500 gives 14500.
            			if (this.chunkStartKeyTimecode < 0)
            			{
            				this.chunkStartKeyTimecode = tcPTS;
            				this.chunkStopKeyTimecode  = tcPTS + (this.chunkDurationTarget - this.chunkDurationTolerance);
            			}
            			
    	            	// A chunk ends at a key frame after a codec change, past the key limit, on
    	            	// a PTS earlier than the chunk start, or at or after the stop point. That
    	            	// key frame is saved so it opens the next chunk.
    	            	if (codecInfoHasChanged || this.chunkKeyCount > this.maxChunkKeyCount || tcPTS < this.chunkStartTimecodePTS || tcPTS >= this.chunkStopKeyTimecode)
            			{
    	            		this.chunkHitEndKeyTimecode = tcClock;
                    		this.chunkHitEndKey = true;
                    		
        					result.saveRequested = true;
            			}
            		}
    			}
    			else if (type == 8)
    			{
    	        	this.chunkAudioInARowCount++;
    	        	
    	        	// Audio duration is the gap between end times. For example, a holder from 1021
    	        	// to 1042 ms after a previous end of 1021 adds 21 ms.
    	        	long duration = 0;
            		if (this.chunkLastAudioTimecode >= 0)
            			duration = tcNext - this.chunkLastAudioTimecode;
            		
            		// timecodes went backwards, make up a duration
            		if (duration < 0)
            			duration = 47;
            		
            		// Negative gaps are replaced by a fixed 47 ms.
            		this.chunkAudioDuration += duration;
            		
            		if (this.chunkCodecInfoAudio == null)
            			this.chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
            		
            		this.chunkLastAudioTimecode = tcNext;	        	
    			}
        		
        		// The end becomes final after 100 or more audio holders in a row covering the
        		// target duration, or, once an end key is marked, on save overflow, a further key
        		// frame, or audio reaching the key's clock time. Audio that triggers the end is
        		// saved for the next chunk.
        		if ((this.chunkAudioInARowCount >= 100 && this.chunkAudioDuration >= this.chunkDurationTarget)
        		|| (this.chunkHitEndKey && (savedHolderSize > this.maxSaveHolderSize || innerEndKey  || this.chunkLastAudioTimecode >= this.chunkHitEndKeyTimecode)))	        	
            	{
    				chunkInitEnd = true;
    				
    				if (type == 8)
    					result.saveRequested = true;
            	}
    		}
    		else if (isValidVideoCodec(this.videoCodec)) // video only stream
    		{
    			// Video only: the end key frame itself ends the chunk, and it is saved to start
    			// the next one.
    			if (holder.isKey())
    			{
	        		// look to see if we want to init the end of the chunk
	        		
					// get codecinfo from the video
	            	boolean codecInfoHasChanged = false;
					MediaCodecInfoVideo codecInfoVideoNew = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (codecInfoVideoNew != null)
					{
						if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideo.equals(codecInfoVideoNew))
						{
							codecInfoHasChanged = true;
						}
						if (this.chunkCodecInfoVideo == null)
							this.chunkCodecInfoVideo = codecInfoVideoNew;
					}
					if (this.didStreamReset)
					{
						this.didStreamReset = false;
						codecInfoHasChanged = true;
					}

    				this.chunkKeyCount++;
        			if (this.chunkStartKeyTimecode < 0)
        			{
        				this.chunkStartKeyTimecode = tcPTS;
        				this.chunkStopKeyTimecode  = tcPTS + (this.chunkDurationTarget - this.chunkDurationTolerance);
        			}
        			
	            	if (codecInfoHasChanged || this.chunkKeyCount > this.maxChunkKeyCount || tcPTS < this.chunkStartTimecodePTS || tcPTS >= this.chunkStopKeyTimecode)
	            	{
	            		this.chunkHitEndKeyTimecode = tcClock;
                		this.chunkHitEndKey = true;

               			chunkInitEnd = true;
            			result.saveRequested = true;
	            	}
    			}
    		}
    		else 
    		{    	  // special processing for data with no audio/video tracks		
    			// how long has passed since the start time
    			boolean chunkInitEndNoTracks = false;
    			
    			if (this.didStreamReset)
				{
    				this.didStreamReset = false;
    				chunkInitEndNoTracks = true;
				}
    			else if (savedHolderSize > this.maxSaveHolderSize)
    				chunkInitEndNoTracks = true;
    			else if (tcNext < this.chunkStartTimecode || tcNext - this.chunkStartTimecode >= this.chunkDurationTarget)
    				chunkInitEndNoTracks = true;
    			
   				chunkInitEnd = chunkInitEndNoTracks;
    		}	

    		// Holders not saved go into the chunk, which is opened on the first such holder with
    		// the chunk's start timecode.
    		if (!result.saveRequested)
    		{
	    		if (!this.isChunkOpen)
	    		{
	    			startChunk(this.chunkStartTimecode);
	    			this.isChunkOpen = true;
	    		}
	    		
	    		// looks to see if we should send codecinfo audio for video that happens before the audio
	    		if (holder.getType() == 8 && this.chunkCodecInfoAudio == null)
            			this.chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
	    		
	    		// Each codec info is sent once per chunk, before the holder that follows it.
	    		if (this.chunkCodecInfoAudio != null && !this.chunkCodecInfoAudioSent)
	    		{
	    			this.chunkWriter.setCodecInfoAudio(this.chunkCodecInfoAudio);
	    			this.chunkCodecInfoAudioSent = true;
	    		}
	    		if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideoSent)
	    		{
	    			this.chunkWriter.setCodecInfoVideo(this.chunkCodecInfoVideo);
	    			this.chunkCodecInfoVideoSent = true;
	    		}
	    		
	    		// The writer can refuse a track type; refused holders still count toward the chunk
	    		// timing above.
	    		boolean packetize = true;
	    		switch(holder.getType())
    			{
    			case 8:
    				packetize = this.chunkWriter.isPacketizeAudio();
    				break;
    				
    			case 9:
    				packetize = this.chunkWriter.isPacketizeVideo();
					break;
					
    			case 18:
    				packetize = this.chunkWriter.isPacketizeData();
    				break;
    			default:
    				break;
    			}
	    		
	    		if (packetize)
	    			addToChunk(holder);
    		}
    		
    		// The end is only flagged here. The next holder calls endChunk, and the flush replays
    		// saved holders into the new chunk.
    		if (chunkInitEnd)
    		{
	    		if (this.isChunkOpen)
	    		{
	    			this.sendEndChunk = true;
	    			this.isChunkOpen = false;
	    		}
	    		this.clearEndChunk = true;
    			result.flushRequested = true;
    		}
    	}
    	return result;
    }
    	
    /**
     * Opens a writer chunk with the current mode and stream-level codecs.
     */
    protected void startChunk(long chunkTimecode)
    {
    	this.chunkWriter.startChunk(this.streamMode, this.videoCodec, this.audioCodec, chunkTimecode, null, null);
    }

    protected void endChunk(long chunkTimecode)
    {
    	this.chunkWriter.endChunk(chunkTimecode);
    }

    protected void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
    {
    	this.chunkWriter.addToChunk(packetHolder);
    }

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 1 or less send each audio holder on its own.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be called before the first packet, because codec checks and chunk calls go through the
	 * writer.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * 0 or less makes handlePacket process packets directly without sorting.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	/**
	 * Codec validity is decided by the chunk writer.
	 */
	protected boolean isValidAudioCodec(int audioCodec)
	{
		return this.chunkWriter.isValidAudioCodec(audioCodec);
	}
	
	protected boolean isValidVideoCodec(int videoCodec)
	{
		return this.chunkWriter.isValidVideoCodec(videoCodec);
	}
}
