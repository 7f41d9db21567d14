/*
 * Cuts a live stream's audio (type 8), video (type 9) and data (type 18) packets into chunks and
 * writes them through an ISanJoseChunkWriter. handlePacket can reorder packets through a
 * LiveReceiverPacketSorter before handlePacketSorted records metadata and codec configuration,
 * drops late packets and video that comes before a key frame, and wraps each accepted packet in a
 * SanJosePacketHolder. handleHolder and handleHolderInternal then decide, for each holder, whether
 * to write it to the open chunk now or keep it in holderQueue. When a chunk boundary is found,
 * handleHolder replays the queue into the next chunk. The per-chunk flags and timecodes are shared
 * state across these calls, and a chunk writer has to be set before any holder is written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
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

public class SanJosePacketHandler
{	
	/**
	 * Result of handleHolderInternal for one holder. addToQueue keeps the holder back instead of
	 * writing it now. flushQueue asks handleHolder to replay the queue because codecs were decided
	 * or a chunk boundary was reached.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;	
	}

	/**
	 * Set by resetStream so that the next key frame forces a new chunk. On a stream with no video
	 * codec id, the next holder forces it instead. The flag is cleared when that break is taken.
	 */
	private boolean keyBreakPending = false;
	/**
	 * While true, video packets are dropped until a key frame arrives, so the first video sent
	 * after a start or reset is a key frame.
	 */
	private boolean waitForKeyFrame = true;
    /**
     * Last accepted timecode for each packet type, or -1 if none has been accepted yet. Audio or
     * video older than this counts as late and is dropped.
     */
    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
    private long lastDataTimecode = -1;
	/**
	 * Each flag is cleared by the first decoded configuration. For MP3, needAudioConfig also
	 * limits the object-type warning to the first decoded header.
	 */
	private boolean needVideoConfig = true;
	private boolean needAudioConfig = true;
	/**
	 * Most recently decoded AAC configuration. Its sample rate and per-frame sample count drive
	 * the audio sample clock in handlePacketSorted.
	 */
	private AACFrame aacFrame = null;
    /**
     * Running AAC sample clock: the rate it counts in and the sample position of the last audio
     * packet. Both are -1 until the first AAC frame arrives.
     */
    private int audioSampleRate = -1;
    private long audioSampleTimecode = -1;

	private SanJosePacketHolder pendingHolder = null;

	/**
	 * Published codec ids, -1 until the stream reports them. Which of the two are known selects
	 * the chunking rule in handleHolderInternal.
	 */
	private int publishVideoCodecId = -1;
	private int publishAudioCodecId = -1;

	/**
	 * False while holders are queued waiting for codec ids. It is set once in handleHolderInternal
	 * and is not reset by startStream or resetStream.
	 */
	private boolean chunkDecided = false;
	/**
	 * Timecode of the first holder seen while undecided. The codec wait is measured against
	 * waitForCodecTime from this point.
	 */
	private long firstTimecode = -1;
	private int chunkNumber = 1;
	/**
	 * Holders kept back for a later write. handleHolder replays them in order whenever flushQueue
	 * is set.
	 */
	private List<SanJosePacketHolder> holderQueue = new ArrayList<SanJosePacketHolder>();
	
	/**
	 * Tunables. The wait window and chunk target are in milliseconds. maxSaveHolderSize limits how
	 * many holders can be queued before a decision or break is forced. maxChunkKeyCount limits key
	 * frames per chunk.
	 */
	private int waitForCodecTime = 9000;
    private int chunkDurationTarget = 10000;
    private int chunkDurationTolerance = 500;
    private int maxSaveHolderSize = 500;
    private int maxChunkKeyCount = 50;
    /**
     * When true, video chunk decisions use presentation time, which is the timecode plus the
     * packet's composition offset.
     */
    private boolean chunkBreakOnPTS = true;
    /**
     * Sorting window in ms for handlePacket. Zero or less sends packets straight through without
     * sorting.
     */
    private int packetSortTime = 0;
    private boolean debugAACTimecodes = false;

	/**
	 * End time (timecode plus duration) of the last audio holder in the current chunk. It is used
	 * to measure audio durations and to tell when audio has reached a pending chunk start.
	 */
	private long lastAudioEndTimecode = -1;
    /**
     * Timecode of the key frame chosen to start the next chunk.
     */
    private long chunkStartTimecode = -1;

	/**
	 * Per-chunk state. All of it returns to its initial value in handleHolderInternal once a ready
	 * or pending chunk is closed.
	 */
	private boolean chunkStarted = false;
	private long chunkFirstTimecode = -1;
	/**
	 * Presentation time of the chunk's first holder. A key frame earlier than this forces a break.
	 */
	private long chunkFirstPts = -1;
	private long keyFrameFirstPts = -1;
	/**
	 * Next multiple of chunkDurationTarget after the first key frame's time. A key frame at or
	 * past this value starts a new chunk.
	 */
	private long chunkEndPts = -1;
	private long keyFrameCount = 0;
	private long audioDurationSum = 0;
	private long audioPacketCount = 0;
	
	/**
	 * chunkStartSent means the writer has an open chunk. chunkEndPending defers that chunk's
	 * endChunk call to the next holder. chunkReady means per-chunk state must be cleared before
	 * the next holder is handled.
	 */
	private boolean chunkStartSent = false;
	private boolean chunkEndPending = false;
	private boolean chunkReady = false;

	private ISanJoseChunkWriter chunkWriter = null;
	/**
	 * Per-chunk packet counts, reset by startChunk and endChunk. A zero count makes writeToChunk
	 * emit codec config before the first audio or video packet of a chunk.
	 */
	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	private int dataPacketsInChunk = 0;
	private boolean metaDataEnabled = true;

	/**
	 * Latest codec info decoded from the stream. It is attached to each new holder.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	/**
	 * Codec info fixed for the current chunk, with flags recording that it has been passed to the
	 * writer. A video key frame whose info differs from chunkVideoCodecInfo forces a break.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
    private boolean audioCodecInfoWritten = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoWritten = false;

	/**
	 * Latest metadata packet, taken from a matching data packet or from the stream's metadata
	 * provider. It is attached to each holder and written once per chunk.
	 */
	private AMFPacket metaDataPacket = null;
	private boolean metaDataWritten = false;
	
	/**
	 * Consecutive late packets for each type. More than 10 of either calls resetStream. The warned
	 * flags limit the late warning to one per reset.
	 */
	private int lateAudioCount = 0;
	private int lateVideoCount = 0;
	private boolean audioLateWarned = true;
	private boolean videoLateWarned = true;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public SanJosePacketHandler()
	{
	}
	
	/**
	 * Clears the per-stream timecode, late and key-frame state and logs the stream. Chunk state
	 * and chunkDecided keep their values.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(JSON.endsWith("", 204 / 51)+getStreamName(stream)+"");
	}
	
	/**
	 * Clears the same state as resetState and also sets keyBreakPending, so chunking restarts at
	 * the next key frame. A fresh sorter replaces the old one, and any packets buffered in the old
	 * sorter are not delivered.
	 */
	public void resetStream(IMediaStream stream)
	{
		lateAudioCount = 0;
		lateVideoCount = 0;
		audioLateWarned = true;
		videoLateWarned = true;
	    lastAudioTimecode = -1;
	    lastVideoTimecode = -1;
	    lastDataTimecode = -1;
		waitForKeyFrame = true;
		keyBreakPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		lateAudioCount = 0;
		lateVideoCount = 0;
		audioLateWarned = true;
		videoLateWarned = true;
	    lastAudioTimecode = -1;
	    lastVideoTimecode = -1;
	    lastDataTimecode = -1;
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins the application, instance and stream names into a label for log lines.
	 */
	private final String getStreamName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}


	/**
	 * Same as the three-argument form with allowPartialChunk false.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket	amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket	amfPacket, boolean allowPartialChunk)
	{
		// With sorting off, each packet is handled at once. Otherwise the packet is added to the
		// sorter stamped with the wall-clock time, and whatever the sorter releases for the window
		// is handled in the order returned.
		if(packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket, allowPartialChunk);
		}
		else
		{
			long sortTime = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, sortTime);

			List<AMFPacket> packetList = packetSorter.getPackets(sortTime, this.packetSortTime);
			
			if(packetList.size() > 0)
			{
				int c = packetList.size();
				for(int i=0;i<c;i++)
				{
					AMFPacket outPacket = packetList.get(i);
					handlePacketSorted(stream, outPacket, allowPartialChunk);
				}			
			}
		}
	}

	/**
	 * Classifies one packet, updates codec and metadata state, filters out late packets and passes
	 * the rest to handleHolder as holders. Zero-size packets are skipped. Exceptions are logged
	 * and swallowed, and the late-count check at the end still runs in both cases.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket	amfPacket, boolean allowPartialChunk)
	{
		try	
		{
			long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
			
			if (amfPacket.getSize()>0)
			{		
				boolean isKeyFrame = false;
				boolean isCodecConfig = false;
				boolean send = true;

				int videoCodec = 0;
				
				// Data packets are parsed as an AMF list to detect metadata. A parse error is
				// logged and the packet is still forwarded.
				if (type == 18)
				{
					try
					{
						byte[] data = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							int off = 0;
							// A leading zero byte is skipped before AMF decoding.
							if(data[0] == 0)
								off++;
							
							AMFDataList opList = new AMFDataList(data, off, data.length - off); 
							if (opList.size()>1 && opList.get(0).getType() == 2)
							{
								String methodName = opList.getString(0);
								// If the first string matches this name, it is removed so the
								// following string is tested instead.
								if (methodName.equals(JSON.endsWith("", 59 * 33)))
									opList.remove(0);
								
								if (opList.size()>1 && opList.get(0).getType() == 2)
								{
									methodName = opList.getString(0);
									// A case-insensitive match stores this whole packet as the
									// current metadata.
									if (methodName.equalsIgnoreCase(JSON.endsWith("", 400 / 116)))
										metaDataPacket = amfPacket;	
								}
							}
						}
					}
					catch (Exception e){WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(JSON.endsWith("", 83 + 5),e);}
					
				}
				
				// Until a metadata packet exists, the stream's metadata provider is asked on every
				// packet. Only the first packet it returns is kept.
				if(metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataAMFPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataAMFPackets, timecode);
						if (metaDataAMFPackets.size()>0)
						{
							AMFPacket metaDataAMFPacket = metaDataAMFPackets.get(0);
							if (metaDataAMFPacket != null)
								metaDataPacket = metaDataAMFPacket;
						}
					}
				}
				
				// Until chunking is decided, the stream is polled for publish codec ids. Each id
				// is stored and logged the first time it is not -1.
				if(!chunkDecided)
				{
		            if (publishVideoCodecId == -1)
		            {
		                int vcodecId = stream.getPublishVideoCodecId();
		                if (vcodecId != -1)
		                {
		                	this.publishVideoCodecId = vcodecId;
		                	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 59 * 33)+getStreamName(stream)+JSON.endsWith("", 42 - 17)+FLVUtils.videoCodecToString(vcodecId));
		                }
		            }
		            
		            if (publishAudioCodecId == -1)
		            {
		                int acodecId = stream.getPublishAudioCodecId();
		                if (acodecId != -1)
		                {
		                	this.publishAudioCodecId = acodecId;
		                	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.startsWith(23 * 29, "")+getStreamName(stream)+JSON.endsWith("", -35 - 18)+FLVUtils.audioCodecToString(acodecId));
		                }
		            }
				}
				
				int audioCodec = -1;
				
				if ( type == 9 )
				{
					
					isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
					videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

					if(isCodecConfig)
					{
						switch(this.publishVideoCodecId)
						{
							case 7:
				                // The AVCC record starts after 5 header bytes, and packets of 5
				                // bytes or fewer are not decoded. The switch is on the published
				                // codec id, so video codec info is built only for streams
				                // published as codec 7. The bytes from offset 5 onward are kept so
				                // writeToChunk can re-emit them.
				                H264CodecConfigInfo h264cfgInfo = amfPacket.getSize()>5?H264Utils.decodeAVCC(amfPacket.getData(), 5):null;
			                	if (h264cfgInfo != null)
			                	{
			                		byte[] config = new byte[amfPacket.getSize() - 5];
			                		System.arraycopy(amfPacket.getData(), 5, config, 0, config.length);
			                		videoCodecInfo = new MediaCodecInfoVideo();
			                		videoCodecInfo.setCodecId(this.publishVideoCodecId);
			                		videoCodecInfo.setVideoLevel(h264cfgInfo.levelIDC);
			                		videoCodecInfo.setVideoProfile(h264cfgInfo.profileIDC);
			                		videoCodecInfo.setVideoWidth(h264cfgInfo.width);
			                		videoCodecInfo.setVideoHeight(h264cfgInfo.height);
			                		videoCodecInfo.setDisplayWidth(h264cfgInfo.displayWidth);
			                		videoCodecInfo.setDisplayHeight(h264cfgInfo.displayHeight);
			                		videoCodecInfo.setFrameRate(h264cfgInfo.frameRate);
			                		videoCodecInfo.setCodecConfig(config);
			                		if(needVideoConfig)
			                		{
			                			needVideoConfig = false;
			                		}
			                	}
								break;
						}
					}
					
	                // After a start or reset, non-key video is dropped. The first key frame clears
	                // the wait and is sent.
	                if (waitForKeyFrame)
	                {
	                    if (isKeyFrame)
	                        waitForKeyFrame = false;
	                    else
	                    	send = false;
	                }
				}
				else if (type == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
					if(isCodecConfig && audioCodec == 10)
					{
						// AAC config begins 2 bytes into the packet. Packets shorter than 4 bytes
						// yield no config. Every byte from offset 2 onward is stored as the codec
						// config.
						aacFrame = amfPacket.getSize()>=4?AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2):null;
						if(aacFrame != null)
						{
							byte[] audioCodecConfig = new byte[amfPacket.getSize() - 2];
		                	System.arraycopy(amfPacket.getData(), 2, audioCodecConfig, 0, audioCodecConfig.length);
		                	audioCodecInfo = new MediaCodecInfoAudio();
		                	audioCodecInfo.setCodecId(10);
		                	audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
		                	audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
		                	audioCodecInfo.setAudioChannels(aacFrame.getChannels());
		                	audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
		                	audioCodecInfo.setCodecConfig(audioCodecConfig);
		                	
		                    if(needAudioConfig)
		                    {
		                    	needAudioConfig = false;
		                    }

		                    
						}
					}
					
					// MP3 has no codec config packet, so the first frame header is decoded instead
					if (audioCodec == 2 && audioCodecInfo==null && amfPacket.getSize()>=5)
					{
						// Takes the 4 bytes after the first byte, which carries the codec id. A
						// zero sync result means no header was found, and no codec info is built.
						byte[] chdr = new byte[4];
						System.arraycopy(amfPacket.getData(), 1, chdr, 0, 4);
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						int chdrInt = MP3BufferedDecoder.syncHeader((byte) 0, chdr, mp3HeaderData);
						if  (chdrInt != 0)
						{
							MP3BufferedDecoder.decodeHeader(chdrInt, 0, mp3HeaderData);
							// Mode 3 maps to one channel, and every other mode to two.
							int channels = 2;
				            switch (mp3HeaderData.h_mode)
				            {
				                case 0:
				                    channels = 2;
				                    break;
				                case 1:
				                    channels = 2;
				                    break;
				                case 2:
				                    channels = 2;
				                    break;
				                case 3:
				                    channels = 1;
				                    break;
				            }

				        	audioCodecInfo = new MediaCodecInfoAudio();
				        	audioCodecInfo.setCodecId(2);
				        	audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
				        	audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
				        	audioCodecInfo.setAudioChannels(channels);
				        	audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
				        	
		                    // Only on the first decoded header: a warning is logged when the
		                    // object type is not 34, and the flag is then cleared.
		                    if(needAudioConfig)
		                    {
		                    	String codecs = audioCodecInfo.toCodecsStr();
		                    	if(audioCodecInfo.getAudioObjectType() != 34)
		                    	{
		                    		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.startsWith(-37 - 50, "")+getStreamName(stream)+JSON.endsWith("", 24 - -12)+codecs+JSON.endsWith("", 15 * 33));
		                    	}
		                    	needAudioConfig = false;
		                    }

						}
					}
					
				}
				else if(type != 18)
				{
					// Packets other than audio, video and data are never forwarded.
					send = false;
				}
				
				if (send)
				{
					if (type == 9)
					{
						// A video timecode below the last accepted one is dropped and counted as
						// late. Only the first such case after a reset is logged. An accepted
						// packet clears the late count.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoLateWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.endsWith("", 393 / 72)+getStreamName(stream)+JSON.endsWith("", 81 - 13)+timecode+""+lastVideoTimecode);
								videoLateWarned = false;
							}
							lateVideoCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							lateVideoCount = 0;
							
							if(send)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 9, videoCodec, isCodecConfig, timecode);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
				    }
					else if (type == 8)
					{
						// Same late-packet rule as for video, applied to the audio timeline.
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioLateWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.startsWith(-74 + 89, "")+getStreamName(stream)+Base64.startsWith(-41 - 32, "")+timecode+""+lastAudioTimecode);
								audioLateWarned = false;
							}
							lateAudioCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							lateAudioCount = 0;
							

                            long sampleTimecode90 = timecode * 90;
                    		
                            // track the AAC sample position and resync it when it drifts from the packet timecode
        					if(!isCodecConfig && audioCodec == 10 && aacFrame != null)
        					{
                                // With an unchanged rate, the sample position is advanced by one
                                // frame and compared to the packet timecode. For example, at 44100
                                // Hz with 1024-sample frames, 44100 + 1024 = 45124 samples rounds
                                // to 1023 ms. A packet at 1022 to 1024 ms keeps the counted
                                // position; any other timecode resyncs it.
                                if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
                                {
                                	long sampleTimecode = audioSampleTimecode+aacFrame.getSampleCount();
                                    long sampleTimecodeMs = Math.round((double)sampleTimecode*1000.0/(double)audioSampleRate);
                                    int sampleTimecodeDelta = (int)Math.abs(sampleTimecodeMs - timecode);
                                    
                                    if (debugAACTimecodes)
                                    	System.out.println(JSON.endsWith("", 25 * 31)+sampleTimecodeDelta+JSON.endsWith("", 115 + 71)+sampleTimecodeMs+""+timecode+""+audioSampleRate);
                                    
                                    if (sampleTimecodeDelta <= 1)
                                    {
                                    	sampleTimecode90 = Math.round((double)sampleTimecode*90000.0/(double)audioSampleRate);
                                    	audioSampleTimecode = sampleTimecode;
                                    }
                                    else
                                    {
                                    	// Resync from the packet timecode. For example, 1100 ms at
                                    	// 44100 Hz gives sample 48510.
                                    	audioSampleTimecode = Math.round((double)timecode*(double)audioSampleRate/1000.0);
                                    	if (debugAACTimecodes)
                                    		System.out.println(Base64.startsWith(1165 / 187, "")+audioSampleTimecode);
                                    }
                                }
                                else
                                {
                                    // On the first AAC frame or a rate change, the sample clock
                                    // starts from the packet timecode.
                                    audioSampleRate = aacFrame.getSampleRate();
                                    audioSampleTimecode = Math.round((double)timecode*(double)audioSampleRate/1000.0);
                                }
        					}
        					
							
							if(send)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 8, audioCodec, isCodecConfig, timecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
					}
					else if (type == 18)
					{
						// Data packets older than the last accepted data timecode are dropped
						// silently and do not count as late.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							if(send)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
				        
					}
				}
			}
		}
		catch (Exception e) {WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.startsWith(57 + 30, ""),e);}
		
		// More than 10 consecutive late packets of either type is treated as a timeline break. The
		// counters are cleared, and resetStream makes the next key frame start a new chunk.
		if (lateAudioCount>10 || lateVideoCount>10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.endsWith("", -55 - -42)+getStreamName(stream)+JSON.endsWith("", 49 - 39)+lateAudioCount+""+lateVideoCount+Base64.startsWith(19 * 3, ""));
			lateAudioCount = 0;
			lateVideoCount = 0;
			resetStream(stream);
		}
	}



	/**
	 * Runs a new holder through handleHolderInternal with the current queue size. On a flush, the
	 * queued holders are replayed in order with a queue size of 0. Holders that ask to be queued
	 * again during replay collect in holder2Queue. Each further flush puts them back at the front
	 * of the input so they are retried after the new boundary. Whatever is still queued at the end
	 * becomes holderQueue.
	 */
	public void handleHolder(IMediaStream stream, SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult hr1 = handleHolderInternal(holder, false, holderQueue.size());
			
			// The new holder joins the queue before any flush, so a flush replays it after the
			// older holders.
			if(hr1.addToQueue)
			{
				holderQueue.add(holder);
			}
			
			if(hr1.flushQueue)
			{
				List<SanJosePacketHolder> holderInList = new ArrayList<SanJosePacketHolder>();
				holderInList.addAll(holderQueue);
				holderQueue.clear();

				boolean stop = false;
				List<SanJosePacketHolder> holder2Queue = new ArrayList<SanJosePacketHolder>();
				
				// replay the queued holders; guard against endless requeueing
				int loopCount = 0;
				// Every flush during replay counts as one loop. Past ten times the starting list
				// size, replay is abandoned, the holders still waiting are not kept, and the chunk
				// state is logged.
				int maxLoopCount = holderInList.size()*10;
				
				while(holderInList.size() > 0)
				{
					SanJosePacketHolder holder1 = holderInList.remove(0);
					
					HandlerHolderResult hr2 = handleHolderInternal(holder1, true, 0);					
					if(hr2.addToQueue)
					{
						holder2Queue.add(holder1);
					}
					
					if(hr2.flushQueue)
					{
						holderInList.addAll(0, holder2Queue);
						holder2Queue.clear();
						// A flush with nothing left to replay ends the loop.
						if(holderInList.size() <= 0)
							break;
						if(++loopCount > maxLoopCount)
						{
							holder2Queue.clear();
							stop = true;

							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.startsWith(21 + 77, "")+getStreamName(stream)+JSON.endsWith("", 32 - 60)+holder1.getType()+JSON.endsWith("", 1006/175)+holder1.getCodec()+JSON.endsWith("", 57 * 55)+holder1.getTimecode());
							String msg = "";
							msg += JSON.endsWith("", 30 - 2)+lastAudioEndTimecode;
							msg += Base64.startsWith(225 / 38, "")+chunkStartTimecode;
							msg += Base64.startsWith(95 - 71, "")+chunkFirstTimecode;
							msg += JSON.endsWith("", 422 / 109)+chunkFirstPts;
							msg += JSON.endsWith("", 29 * 17)+keyFrameFirstPts;
							msg += JSON.endsWith("", 59 * 53)+chunkEndPts;
							msg += JSON.endsWith("", 257 / 56)+chunkStarted;
							msg += JSON.endsWith("", -14 - -20)+chunkAudioCodecInfo;
							msg += JSON.endsWith("", 23 + 85)+audioCodecInfoWritten;
							msg += Base64.startsWith(9 * 5, "")+chunkVideoCodecInfo;
							msg += Base64.startsWith(75 + 93, "")+videoCodecInfoWritten;
							msg += JSON.endsWith("", -61 - -1)+keyFrameCount;
							msg += JSON.endsWith("", 123 + 42)+audioPacketCount;
							msg += Base64.startsWith(62 + 2, "")+audioDurationSum;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(JSON.endsWith("", -11 - -14)+getStreamName(stream)+JSON.endsWith("", 40 + 89)+msg);
							break;
						}
					}
				}
				
				// Holders queued again during replay become the queue for the next call.
				holderQueue.addAll(holder2Queue);

				if(stop)
					return;
			}
			
		}
		catch (Exception e) {WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.startsWith(-19 - -3, ""),e);}
	}
	/**
	 * Decides for one holder whether to write it now or keep it queued, and whether a chunk
	 * boundary has been reached. When addToQueue stays false, the holder is written inside this
	 * method. Boundary effects are split across calls: a break marks state, and the next call ends
	 * the chunk and clears it.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean fromQueue, int queueSize)
	{
		HandlerHolderResult hr = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long endTimecode = timecode + holder.getDuration();
		int type = holder.getType();
		holder.getCodec();
		long chunkTimeCode = holder.getTimecode();
		
		// For video, the packet's composition offset is read. With chunkBreakOnPTS it is added, so
		// timecode 2000 with offset 66 is judged at 2066.
		long videoTimecodeOffset = 0;
		if (type == 9 && holder.getPacket() != null)
		{
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		if(chunkBreakOnPTS)
			chunkTimeCode += videoTimecodeOffset;
		
		// queue holders until both codecs are known or the wait limits are exceeded
		if(!chunkDecided)
		{
			boolean processed = false;
			
			if (firstTimecode == -1)
			{
				firstTimecode = timecode;
			}

			// Every undecided holder is queued and returns here. If both codec ids are known,
			// codecs are decided and the queue is flushed. Within maxSaveHolderSize holders and
			// waitForCodecTime ms, the holder just waits. Otherwise codecs are decided anyway and
			// the queue is flushed; for example, with a 9000 ms window starting at 0, a holder at
			// 9001 forces the decision.
			if(publishVideoCodecId != -1 && publishAudioCodecId != -1)
			{
				processed = true;
				chunkDecided = true;
				hr.addToQueue = true;
				hr.flushQueue = true;
			}
			else if(queueSize <= maxSaveHolderSize && (timecode - firstTimecode) <= waitForCodecTime)
			{
				processed = true;
				hr.addToQueue = true;
			}
			else
			{
				processed = true;
				chunkDecided = true;
				hr.addToQueue = true;
				hr.flushQueue = true;
			}
			
			if(processed)
				return hr;				
		}
		
		// A boundary found on the previous call is closed before this holder. The open chunk is
		// ended at this holder's timecode, and all per-chunk state is cleared so this holder
		// starts the next chunk.
		if(chunkEndPending || chunkReady)
		{
			if(chunkEndPending)
				endChunk(timecode);
			lastAudioEndTimecode = -1;
			chunkStartTimecode = -1;
			chunkFirstTimecode = -1;
			chunkFirstPts = -1;
			keyFrameFirstPts = -1;
			chunkEndPts = -1;
			chunkStarted = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoWritten = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoWritten = false;
			metaDataWritten = false;
			keyFrameCount = 0;
			audioPacketCount = 0;
			audioDurationSum = 0;
			chunkReady = false;
			chunkEndPending = false;
		}
		
		// The first holder of a chunk fixes the chunk's first timecode and presentation time.
		if (chunkFirstTimecode == -1)
		{
			chunkFirstTimecode = timecode;
			chunkFirstPts = chunkTimeCode;
		}

		boolean breakChunk = false;
		// With both codecs known, video key frames choose where the next chunk starts, and audio
		// is counted to measure duration.
		if(publishVideoCodecId != -1 && publishAudioCodecId != -1)
		{
			boolean checkForKeyFrame = false;

			// Any video holder resets the audio packet count used by the audio-only break test
			// below.
			if (type == 9)
			{
				audioPacketCount = 0;
				
				// Once the next chunk's key frame has been found, later video is queued. A further
				// key frame in this state also triggers the break.
				if(chunkStarted)
				{
					hr.addToQueue = true;
					checkForKeyFrame = holder.isKey();
				}
				else if(holder.isKey())
				{
					// A key frame before any boundary forces a break on a codec change or a
					// pending reset. Otherwise it breaks when maxChunkKeyCount is exceeded, when
					// time goes back past the chunk's first presentation time, or when chunkEndPts
					// is reached.
					boolean forceBreak = false;
					MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (vci != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(vci))
						{
	        				forceBreak = true;
	                    }
						
						if (chunkVideoCodecInfo == null)
						{
							chunkVideoCodecInfo = vci;
	                    }
					}
					
					if (keyBreakPending)
					{
						forceBreak = true;
						keyBreakPending = false;
					}
									
					keyFrameCount++;
					
					if(keyFrameFirstPts < 0L)
					{
						keyFrameFirstPts = chunkTimeCode;
						// Rounds up to the next multiple of the target. With target 10000, a first
						// key frame at 23500 gives 30000, and one at exactly 20000 also gives
						// 30000.
						chunkEndPts = ((chunkTimeCode/chunkDurationTarget)+1) * chunkDurationTarget;
					}

					// This key frame becomes the next chunk's start. It is queued rather than
					// written to the current chunk.
					if(forceBreak || (keyFrameCount > maxChunkKeyCount || chunkTimeCode < chunkFirstPts) || chunkTimeCode >= chunkEndPts)
					{
						chunkStartTimecode = timecode;
						chunkStarted = true;
						hr.addToQueue = true;
					}
				}
			}
			else if (type == 8)
			{
				// An audio duration is the gap from the previous audio end to this holder's end.
				// It is zero for the chunk's first audio and 47 when the gap is negative. For
				// example, a previous end of 1000 and this end of 1023 adds 23 ms.
				audioPacketCount++;
				
				long duration = 0L;
				if (lastAudioEndTimecode >= 0)
					duration = endTimecode - lastAudioEndTimecode;
				
				if(duration < 0L)
					duration = 47L;
				
				audioDurationSum += duration;
				
	            if (chunkAudioCodecInfo == null)
	            {
	            	MediaCodecInfoAudio aci = (MediaCodecInfoAudio)holder.getCodecInfo();
	            	chunkAudioCodecInfo = aci;
	            }

				lastAudioEndTimecode = endTimecode;
			}
			
			// Break when 100 or more audio packets since the last video total at least
			// chunkDurationTarget ms. Once a next chunk start is pending, also break when the
			// queue is past maxSaveHolderSize, on another key frame, or when audio reaches that
			// start. Audio at the break is queued so it lands in the next chunk.
			if((audioPacketCount >= 100 && audioDurationSum >= chunkDurationTarget) || (chunkStarted && (queueSize > maxSaveHolderSize || checkForKeyFrame || lastAudioEndTimecode >= chunkStartTimecode)))
			{
				
				breakChunk = true;
				if(type== 8)
					hr.addToQueue = true;
				
			}
		}
		else if(publishVideoCodecId != -1)
		{
			// With video only, a qualifying key frame ends the chunk at once and is queued for the
			// next chunk.
			if(holder.isKey())
			{
				boolean forceBreak = false;
				MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (vci != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(vci))
					{
        				forceBreak = true;
                    }
					
					if (chunkVideoCodecInfo == null)
					{
						chunkVideoCodecInfo = vci;
                    }
				}
				
				if (keyBreakPending)
				{
					forceBreak = true;
					keyBreakPending = false;
				}
								
				keyFrameCount++;
				
				if(keyFrameFirstPts < 0L)
				{
					keyFrameFirstPts = chunkTimeCode;
					chunkEndPts = ((chunkTimeCode/chunkDurationTarget)+1) * chunkDurationTarget;
				}

				if(forceBreak || (keyFrameCount > maxChunkKeyCount || chunkTimeCode < chunkFirstPts) || chunkTimeCode >= chunkEndPts)
				{
					chunkStartTimecode = timecode;
					chunkStarted = true;
					breakChunk = true;
					hr.addToQueue = true;
				}
			}
		}
		else
		{
			boolean forceBreak = false;
			if (keyBreakPending)
			{
				forceBreak = true;
				keyBreakPending = false;
			}
			// With no video codec id, a break comes from a pending reset, a queue past the limit,
			// time going backwards, or this holder ending chunkDurationTarget ms after the chunk's
			// first timecode. For example, first 0 with target 10000 breaks at an end of 10000.
			// The breaking holder is still written to the current chunk.
			if(forceBreak || (queueSize > maxSaveHolderSize || (endTimecode < chunkFirstTimecode || (endTimecode - chunkFirstTimecode) >= chunkDurationTarget)))
			{
				breakChunk = true;
			}
		}

		// A holder that is not queued is written now. The chunk is opened on first use at its
		// first timecode, and metadata and codec info go to the writer once per chunk, ahead of
		// the packet.
		if(!hr.addToQueue)
		{
			if(!chunkStartSent)
			{
				startChunk(chunkFirstTimecode);
				chunkStartSent = true;
			}

			if(!metaDataWritten)
			{
				// Metadata is wrapped as a data holder at this holder's timecode. If none is
				// attached, a later holder tries again.
				AMFPacket amfPacket2 = holder.getMetaDataPacket();
				if(amfPacket2 != null)
				{
					SanJosePacketHolder holder2 = new SanJosePacketHolder(amfPacket2, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(holder2);
					metaDataWritten = true;
				}				
			}

			if (holder.getType() == 8)
			{
	            if (chunkAudioCodecInfo == null)
	            	chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}

            if (chunkAudioCodecInfo != null)
            {
	            if(!audioCodecInfoWritten)
	            {
	            	chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
	            	audioCodecInfoWritten = true;
	            }
            }
            
			if (chunkVideoCodecInfo != null)
            {
	            if(!videoCodecInfoWritten)
	            {
	            	chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
	            	videoCodecInfoWritten = true;
	            }
            }
			
			// The writer decides for each type whether those packets go into the chunk.
			boolean writePacket = false;
			switch(holder.getType())
			{
				case 8:
					if(chunkWriter.isPacketizeAudio())
						writePacket = true;
					break;
				case 9:
					if(chunkWriter.isPacketizeVideo())
						writePacket = true;
					break;
				case 18:
					if(chunkWriter.isPacketizeData())
						writePacket = true;
					break;					
				default:
					writePacket = true;
					break;
			}
			
           	if(writePacket)
           	{
           		writeToChunk(holder);
           	}
		}

		// A boundary only marks state here. The open chunk is ended on the next call, and
		// flushQueue makes handleHolder replay the queued holders into the new chunk.
		if(breakChunk)
		{
			if(chunkStartSent)
			{
				chunkEndPending = true;
				chunkStartSent = false;
			}
			chunkReady = true;
			hr.flushQueue = true;
		}

		return hr;
	}

	/**
	 * Opens a chunk with both published codec ids, which may be -1, and resets the per-chunk
	 * counters.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkNumber, publishVideoCodecId, publishAudioCodecId, timecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}
	
	/**
	 * Closes the writer's chunk at the timecode of the holder that follows the boundary.
	 */
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}
	
    /**
     * Hands one holder to the writer, preceded by rebuilt codec config when it is the chunk's
     * first AVC or AAC packet. The counters advance even when no writer is set.
     */
    private final void writeToChunk(SanJosePacketHolder holder)
	{
    	int type = holder.getType();
    	
		if(chunkWriter != null)	
		{
			long timecode = holder.getTimecode();
			
			// the first AVC packet of a chunk is preceded by its codec config packet
			if (type == 9 && videoPacketsInChunk == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
				if(vci != null)
				{
					byte[] codecConfig = vci.getCodecConfig();
					if(codecConfig != null)
					{
                        // Rebuilds a config tag: two header bytes, three zero bytes, then the
                        // stored AVCC record from offset 5, where it was cut from the incoming
                        // packet. For example, a 30-byte record gives a 35-byte tag stamped with
                        // the holder's timecode.
                        int tagSize =  5+codecConfig.length;
                		byte[] config = new byte[tagSize];
                		config[0] = 23;
                		config[1] = 0;
                        System.arraycopy(codecConfig, 0, config, 5, config.length-5);
                        
        				AMFPacket amfPacket2 = new AMFPacket(9, (int)0, config.length);
        				amfPacket2.setAbsTimecode(timecode);
        				amfPacket2.addData(config, 0, config.length);
        				
        				SanJosePacketHolder holder2 = new SanJosePacketHolder(amfPacket2, 9, 7, false, timecode);
        				chunkWriter.addToChunk(holder2);                        
					}
				}
			}
			
			// the first AAC packet of a chunk is preceded by its codec config packet
			if (type == 8 && audioPacketsInChunk == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio aci = (MediaCodecInfoAudio)holder.getCodecInfo();
				if(aci != null)
				{
					byte[] codecConfig = aci.getCodecConfig();
					if(codecConfig != null)
					{
                        // Same rebuild for AAC with a 2-byte header. For example, a 2-byte config
                        // gives a 4-byte tag.
                        int tagSize =  2+codecConfig.length;
                		byte[] config = new byte[tagSize];
                		config[0] = -81;
                		config[1] = 0;
                        System.arraycopy(codecConfig, 0, config, 2, config.length-2);
                        
        				AMFPacket amfPacket2 = new AMFPacket(8, (int)0, config.length);
        				amfPacket2.setAbsTimecode(timecode);
        				amfPacket2.addData(config, 0, config.length);
        				
        				SanJosePacketHolder holder2 = new SanJosePacketHolder(amfPacket2, 8, 10, false, timecode);
        				chunkWriter.addToChunk(holder2);                        
					}
				}
			}

			chunkWriter.addToChunk(holder);
		}
		
		// These counts are what writeToChunk checks to decide when config must be emitted again.
		if(type == 9)
			videoPacketsInChunk++;
		else if(type == 8)
			audioPacketsInChunk++;
		else
			dataPacketsInChunk++;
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

	/**
	 * Must be positive: key frame times are divided by this value when computing chunkEndPts.
	 */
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
	 * Needs to be set before the first holder is written, because chunk start, metadata and codec
	 * info go straight to this writer.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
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

	/**
	 * Limits both the codec wait queue and how long a pending chunk start can keep queuing
	 * holders.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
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
	 * Read on each handlePacket call. Zero or less bypasses the sorter.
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

}
