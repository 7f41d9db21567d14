/*
 * Turns an MP4 file into MPEG-DASH output. indexFile reads the moov atom's audio and video tracks
 * and fills an index item with bitrates, codec details and dimensions. It also builds a list of
 * chunk entries, each with a start and stop time in milliseconds and a range of video samples.
 * fillChunkFromFile later takes one of those entries and writes either a DASH init segment or a
 * moof/mdat media fragment into the chunk's fragment list. Both paths synchronize on the inherited
 * lock and share the inherited container, cursor and codec ids. fillChunkFromFile depends on the
 * codec info and entries that indexFile stored on the item. Tuning values are read from properties
 * once per reader, and AAC timing state stays in fields between chunk fills.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A DASH-specific reader that relies on the base class for file access, the sample cursor, the
 * codec ids and the low-level chunk loading, and adds indexing and MP4 fragment building on top.
 */
public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{

	/**
	 * Subtracted from chunkDurationMillis when deciding where to cut a chunk at a keyframe. With
	 * the defaults of 10000 and 150, a chunk closes at the first keyframe that is at least 9850 ms
	 * after the chunk's start.
	 */
	private int chunkToleranceMillis = 150;
	/**
	 * The target chunk length in milliseconds. It is the fixed step when a file has no keyframes,
	 * and it is copied into each loaded chunk as chunkDurationTarget.
	 */
	private int chunkDurationMillis = 10000;
	/**
	 * The largest distance in ms between the requested play start and the first keyframe at or
	 * after it for that keyframe to open the first chunk. If the distance is larger, the keyframe
	 * before it is used.
	 */
	private int startMatchThreshold = 500;
	/**
	 * Cleared after the first loadProperties call, so the lookups happen once per reader instance.
	 * It is cleared even when no application context was available.
	 */
	private boolean needsPropertyLoad = true;
	
	
	/**
	 * Sets cursor type 0 before delegating, so the setting is in place when the base class opens
	 * the stream.
	 */
	public void open(String streamName, String rolloverMarker)
	{
		this.setCursorType(0);
		
		super.open(streamName, rolloverMarker);
	}
	
	/**
	 * Each setting is read first from the application properties and then from the instance HTTP
	 * streamer properties, and the second read takes the first result as its default. An instance
	 * value therefore overrides an application value, and a missing key keeps the field's initial
	 * value. startMatchThreshold is read only from instance properties. optimizeFileReads is read
	 * through two key pairs, and the later pair wins.
	 */
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem item)
	{
		if(needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext applicationContext = item.getIndex().getApplicationContext();
			// When there is no context, no properties are read but the flag below is still
			// cleared, so the field defaults remain for the life of the reader.
			if (applicationContext != null)
			{
				WMSProperties appProperties = applicationContext.getProperties();
				WMSProperties instanceProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();
		
				this.chunkToleranceMillis = appProperties.getPropertyInt(JSON.endsWith("", 4 + 57), this.chunkToleranceMillis);
				this.chunkToleranceMillis = instanceProperties.getPropertyInt(Base64.startsWith(-1 - -34, ""), this.chunkToleranceMillis);
				this.startMatchThreshold = instanceProperties.getPropertyInt(JSON.endsWith("", 425 / 132), this.startMatchThreshold);
				
				this.chunkDurationMillis = appProperties.getPropertyInt(Base64.startsWith(-2 - -28, ""), this.chunkDurationMillis);
				this.chunkDurationMillis = instanceProperties.getPropertyInt(Base64.startsWith(1278 / 235, ""), this.chunkDurationMillis);

				this.optimizeFileReads = appProperties.getPropertyBoolean(JSON.endsWith("", 13 * 59), this.optimizeFileReads);
				this.optimizeFileReads = instanceProperties.getPropertyBoolean(JSON.endsWith("", 10 + 11), this.optimizeFileReads);
				this.optimizeFileReads = appProperties.getPropertyBoolean(Base64.startsWith(452 / 123, ""), this.optimizeFileReads);
				this.optimizeFileReads = instanceProperties.getPropertyBoolean(JSON.endsWith("", 31 * 5), this.optimizeFileReads);

				this.optimizeFileReadsBufferSize = appProperties.getPropertyInt(Base64.startsWith(273 / 46, ""), this.optimizeFileReadsBufferSize);
				this.optimizeFileReadsBufferSize = instanceProperties.getPropertyInt(Base64.startsWith(63 * 45, ""), this.optimizeFileReadsBufferSize);
			}
				
			needsPropertyLoad = false;
		}
	}
	
	/**
	 * When true, indexFile prints each keyframe it visits and each chunk boundary it creates to
	 * standard output.
	 */
	boolean debugIndex = false;
	
	/**
	 * Fills the index item under the reader lock. Audio stats come first, then video stats and
	 * codec info, then the chunk entries: these follow keyframes when any exist and a fixed step
	 * otherwise. Finally the file info is registered with the session. Any exception is logged and
	 * swallowed, so the item can be left with only part of its fields and entries set.
	 */
	public void indexFile(HTTPStreamerMPEGDashIndexItem item)
	{
		loadProperties(item);
		
		synchronized(lock)
		{
			try
			{					
				// The inherited track indexes choose which audio and video tracks are read. A null
				// track means that kind of media is absent, and its whole block below is skipped.
				QTAtommoov atom_moov = container.getMoovAtom();
				QTAtomtrak atom_trak_audio = atom_moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak atom_trak_video = atom_moov.getVideoTrack(trackIndexVideo);
				
				int bitrateAudio = 0;
				int bitrateVideo = 0;
				// The -1 values mean unknown. Only positive values are copied to the item near the
				// end, so the item keeps its own defaults for anything not found.
				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				// The mime type used when a video track exists. It is replaced below for
				// audio-only files.
				String mimeType = JSON.endsWith("", -48 - -3);
				
				if (atom_trak_audio != null)
				{
					// A fallback that is kept only when the AAC codec config cannot be decoded.
					int sampleRate = 48000;
					
					long timescaleAudio = atom_trak_audio.getMdiaAtom().getTimescale();
					// Converts the mdia duration from track units to seconds. For example,
					// 2,646,000 units at a timescale of 44100 is 60 s.
					double audioDurationSec = (double)atom_trak_audio.getMdiaAtom().getDuration()/(double)timescaleAudio;
					long audioTrackSize = cursor.audioGetTotalTrackSize();
					
					if (audioDurationSec >= 0)
					{
						// Bitrate is bytes times 8 divided by seconds. For example, 480,000 bytes
						// over 60 s gives 64,000 bits per second.
						bitrateAudio = (int)Math.round(8 * audioTrackSize / audioDurationSec);
						item.setBitrateAudio(bitrateAudio);
					}
					
					item.setAudioLang(atom_trak_audio.getLanguageStr());

					this.isPlayReadyEncryptedAudio = atom_trak_audio.isPlayReadySampleInfo();
					
					QTAtomstbl atom_stbl_audio = (null != atom_trak_audio ? atom_trak_audio.getMdiaAtom().getMinfAtom().getStblAtom() : null);					
					if (atom_stbl_audio != null)
					{
						MediaCodecInfoAudio audioInfo = item.getCodecInfoAudio();

						// extractCodecInfoAudio fills the base audio fields first. The esds data
						// below can then overwrite the codec config and the AAC details.
						extractCodecInfoAudio(atom_trak_audio, audioInfo);							
						
						ESDSData esdsData = atom_stbl_audio.getESDSData();
						if (esdsData != null)
						{
							byte[] codecConfigBytes = esdsData.getSpecData();
							if (codecConfigBytes != null)
							{
								audioInfo.setCodecConfig(codecConfigBytes);
								
								// Codec id 10 takes the AAC path here, the same id that
								// fillChunkFromFile checks before decoding AAC configs.
								if (audioCodec == 10)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
									if (aacFrame != null)
									{
										audioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
										audioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										audioInfo.setAudioChannels(aacFrame.getChannels());
										int sampleRateAdjust = aacFrame.getSampleRate();
										audioInfo.setAudioSampleFrequency(sampleRateAdjust);
										// The decoded frequency replaces the 48000 fallback and
										// becomes the item's sample rate.
										sampleRate = sampleRateAdjust;
									}
								}
							}
						}
						
						// debug output the codecInfo
						String codecStr = MPEGDashUtils.codecInfoAudioToCodecsStr(audioInfo, 1);
						// Logs the codecs string built by MPEGDashUtils together with the codec
						// name and the full audio info.
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.startsWith(32 - 2, "") + stream.getContextStr() + JSON.endsWith("", 33 - -11)+codecStr+JSON.endsWith("", 31 * 39) + FLVUtils.audioCodecToString(audioInfo.getCodecId()) + JSON.endsWith("", 10 - -37) + audioInfo.toString());

					}
					
					item.setTimescaleAudio(timescaleAudio);
					item.setSampleRate(sampleRate);
					
				}
				if (atom_trak_video != null)
				{
					QTAtomstbl atom_stbl_video = (null != atom_trak_video  ? atom_trak_video.getMdiaAtom().getMinfAtom().getStblAtom() : null);	
					// A fallback that is kept when no avcC or hvcC data is present or the computed
					// rate is not positive.
					double frameRate = 48;
					
					long timescaleVideo = atom_trak_video.getMdiaAtom().getTimescale();
					double videoDurationSec = (double)atom_trak_video.getMdiaAtom().getDuration()/(double)timescaleVideo;
					long videoTrackSize = cursor.videoGetTotalTrackSize();
				
					if (videoDurationSec >= 0)
					{
						// Same bytes-to-bits-per-second formula as the audio track, using the
						// total size of the video track.
						bitrateVideo = (int)Math.round(8 * videoTrackSize / videoDurationSec);
						item.setBitrateVideo(bitrateVideo);
					}
					
					this.isPlayReadyEncryptedVideo = atom_trak_video.isPlayReadySampleInfo();
					
					if (null != atom_stbl_video)
					{
						width = atom_stbl_video.getFrameWidth();
						height = atom_stbl_video.getFrameHeight();
						displayWidth = atom_stbl_video.getDisplayWidth();
						displayHeight = atom_stbl_video.getDisplayHeight();
						
						// Case 7 reads avcC data and case 12 reads hvcC data. For any other codec
						// id the video codec info is left untouched, but the width and height read
						// above still reach the item.
						switch(this.videoCodec)
						{
							case 7:
							{
								AVCCData avccData = atom_stbl_video.getAVCCData();
								if (avccData != null)
								{
									avcLevel = avccData.getLevel();
									avcProfile = avccData.getProfile();
									
									
									MediaCodecInfoVideo videoInfo = item.getCodecInfoVideo();
									videoInfo.setCodecId(videoCodec);
									videoInfo.setVideoLevel(avccData.getLevel());
									videoInfo.setVideoProfile(avccData.getProfile());
									videoInfo.setVideoWidth(width);
									videoInfo.setVideoHeight(height);
									videoInfo.setDisplayWidth(displayWidth);
									videoInfo.setDisplayHeight(displayHeight);
									videoInfo.setFrameRate(atom_stbl_video.getFrameRate());
									// The measured rate is the sample count divided by the
									// duration in seconds, for example 1500 samples over 60 s
									// gives 25 fps. It replaces the rate from the sample table
									// only when it is positive.
									frameRate = (double)(atom_stbl_video.getSampleCount() / videoDurationSec);
									if (frameRate > 0)
									{
										videoInfo.setFrameRate(frameRate);
									}
									
									byte[] codecConfigData = avccData.getCodecSpecificBytes();
									if (codecConfigData != null)
									{
										videoInfo.setCodecConfig(codecConfigData);
									}
									
									// debug output the codecInfo
									String codecStr = MPEGDashUtils.codecInfoVideoToCodecsStr(videoInfo, 1);
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.startsWith(205 / 64, "") + stream.getContextStr() + JSON.endsWith("", 15 * 39)+codecStr+Base64.startsWith(-45 + 95, "") + videoInfo.toString());									
								
								}
								
							}
							break;
							case 12:
							{
								HVCCData hvccData = atom_stbl_video.getHVCCData();
								if (hvccData != null)
								{
									avcLevel = hvccData.getLevel();
									avcProfile = hvccData.getProfile();
									
									MediaCodecInfoVideo videoInfo = item.getCodecInfoVideo();
									videoInfo.setCodecId(videoCodec);
									videoInfo.setVideoLevel(hvccData.getLevel());
									videoInfo.setVideoProfile(hvccData.getProfile());
									videoInfo.setVideoWidth(width);
									videoInfo.setVideoHeight(height);
									videoInfo.setDisplayWidth(displayWidth);
									videoInfo.setDisplayHeight(displayHeight);
									videoInfo.setFrameRate(atom_stbl_video.getFrameRate());
									// Same measured-rate override as the AVC branch.
									frameRate = (double)(atom_stbl_video.getSampleCount() / videoDurationSec);
									if (frameRate > 0)
									{
										videoInfo.setFrameRate(frameRate);
									}
									
									byte[] codecConfigData = hvccData.getCodecSpecificBytes();
									if (codecConfigData != null)
									{
										videoInfo.setCodecConfig(codecConfigData);
									}
									
									// debug output the codecInfo
									String codecStr = MPEGDashUtils.codecInfoVideoToCodecsStr(videoInfo, 1);									
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.startsWith(25 - 20, "") + stream.getContextStr() + JSON.endsWith("", 518 / 159)+codecStr+Base64.startsWith(49 * 41, "") + videoInfo.toString());									
								
								}
							
							}
							break;
							
						}
					}
					
					// The item's video timescale is fixed at 90000 whatever the track's own
					// timescale is, matching the 90000 that fillChunkFromFile uses for all video
					// timing.
					item.setTimescaleVideo(90000);	// always 90k
					item.setFrameRate(frameRate);
					
				}
				else
				{	
					// With no video track, the mime type switches to an audio value, and to a
					// different one again when the audio codec id is 2.
					mimeType = Base64.startsWith(55 - 46, "");
					if(this.audioCodec == 2)
						mimeType = Base64.startsWith(26 - 29, "");
				}
				
				item.setDuration(duration);
				
				// The sum of the two track bitrates. A missing track contributes 0.
				item.setCalculatedBitrate(bitrateAudio+bitrateVideo);
				item.setBitrate(bitrateAudio+bitrateVideo);
				
				if (width > 0) item.setWidth(width);
				if (height > 0) item.setHeight(height);
				if (displayWidth > 0) item.setDisplayWidth(displayWidth);
				if (displayHeight > 0) item.setDisplayHeight(displayHeight);
				if (avcLevel > 0) item.setAvcLevel(avcLevel);
				if (avcProfile > 0) item.setAvcProfile(avcProfile);

				item.setMimeType(mimeType);
				
				// Play start and play duration are in ms. A value of 0 or less means from the
				// beginning and to the end of the file.
				long streamStart = item.getPlayStart();
				long streamDuration = item.getPlayDuration();
				item.getPlaySeek();
				
				// The keyframe count decides how the file is split: at keyframes when there are
				// any, otherwise into fixed-length chunks.
				int keyframeCount = cursor.getVideoKeyFrameCount();
				
				// A video track without keyframes only produces this warning and then falls
				// through to fixed-duration splitting.
				if(keyframeCount <= 0 && atom_trak_video != null)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).warn(Base64.startsWith(767 / 114, "") + stream.getContextStr() + JSON.endsWith("", 394 / 98)); 
				}
				
				if (keyframeCount > 0)
				{
					// fsampleVideo and ftimecode hold the start sample and start time of the chunk
					// that is currently open.
					long fsampleVideo = 0;
					long ftimecode = 0;
					boolean foundValidChunk = false;
					
					long sampleVideo = 0;
					long timecode = 0;
					
					long sampleVideoPrev = 0;
					long timecodePrev = 0;
					
					// Cleared only when the play-duration stop ends the loop early. That path adds
					// the final entry itself, so the tail entry after the loop is skipped.
					boolean isLastChunk = true;
					int idx = 0;
					
					long timecodeTotal = 0;
					
					for(int i=0; i<keyframeCount; i++)
					{
						sampleVideo = cursor.getVideoKeyFrameSample(i);
						// Keyframes whose sample index lookup returns a negative value are
						// ignored.
						if (sampleVideo < 0)
							continue;
						
						// The sample number is converted first to a track timecode and then to
						// milliseconds.
						timecode = cursor.videoSampleToTimecode(sampleVideo);
						timecode = cursor.videoTimecodeToTimeMillis(timecode);
						
						// first find the start position and set fsampleVideo and ftimecode
						if(!foundValidChunk && streamStart > 0) 
						{
							if (timecode < streamStart)
							{
								// Keyframes before the requested start are remembered as a
								// fallback start for the first chunk.
								sampleVideoPrev = sampleVideo;
								timecodePrev = timecode;
								continue;
							}
							else	
							if (Math.abs(timecode - streamStart) < this.startMatchThreshold)	// configurable threshold: use this keyframe if close enough, else the earlier one
							{
								// For example, with a start of 30000 and a threshold of 500: a
								// keyframe at 30200 opens the first chunk. If the next keyframe is
								// at 32000, the earlier keyframe at 28000 is used instead, so
								// playback begins before the requested time.
								fsampleVideo = sampleVideo;
								ftimecode = timecode;
							}
							else
							{
								fsampleVideo = sampleVideoPrev;
								ftimecode = timecodePrev;								
							}
						}
								
						// Once set, the start search is skipped for later keyframes. When there is
						// no play start, the first chunk begins at time 0 and sample 0 from the
						// initial values.
						foundValidChunk = true;
						
						// if the play length is > 0, and timecode is past the stopping point, then set the last playable chunk data and break
						if( streamDuration > 0 && timecode >= (streamStart+streamDuration) )
						{
							// final item
							HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
							
							// Entry indexes start at 1 and rise by one per entry.
							// fillChunkFromFile relies on this when it compares a chunk index with
							// the entry count.
							idx++;
							indexItem.setIndex(idx);
							
							indexItem.setStartTimecode(ftimecode);
							indexItem.setStopTimecode(Math.min(streamStart+streamDuration,duration));
							indexItem.setStartVideoSample(fsampleVideo);
							// The stop time is clamped to the file duration. A last sample of -2
							// marks an entry that ends at the play-duration stop, while -1 marks
							// an entry that runs to the end of the file.
							indexItem.setLastVideoSample(-2);
							
							item.addIndexItem(indexItem);
						
							isLastChunk = false;
							
							break;
						}
						
						if(debugIndex)
							System.out.println(JSON.endsWith("", 19 - -28)+timecode+Base64.startsWith(63 * 15, "")+i+JSON.endsWith("", 41 * 21));
		
						// The cut rule. With the defaults and keyframes every 2000 ms from a chunk
						// start of 0, the keyframe at 8000 is not enough (8000 < 9850) but the one
						// at 10000 is. That gives an entry from 0 to 10000 whose last sample is
						// that keyframe.
						if(timecode-ftimecode >= (this.chunkDurationMillis-this.chunkToleranceMillis))
						{   
							HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
							
							idx++;
							indexItem.setIndex(idx);
							indexItem.setStartTimecode(ftimecode);
							indexItem.setStopTimecode(timecode);
							indexItem.setStartVideoSample(fsampleVideo);
							indexItem.setLastVideoSample(sampleVideo);
							item.addIndexItem(indexItem);

							if(debugIndex)
							{
								long durationItem = timecode-ftimecode;
								timecodeTotal += durationItem;
								System.out.println(JSON.endsWith("", 111 - 58)+idx+Base64.startsWith(-62 - 52, "")+ftimecode+JSON.endsWith("", 729 / 184)+timecode+JSON.endsWith("", 43 * 25)+durationItem+Base64.startsWith(17 + 50, "")+fsampleVideo+Base64.startsWith(110 / 33, "")+sampleVideo);  
							}

							// The keyframe that closed this entry also opens the next one, so the
							// same sample is recorded as this entry's last sample and the next
							// entry's start sample.
							ftimecode = timecode;
							fsampleVideo = sampleVideo;
						}
					}
				
					// Whatever remains after the last cut becomes the final entry, with a last
					// sample of -1. It ends at the play end when a play duration was given, and at
					// the file duration otherwise.
					if(isLastChunk && keyframeCount > 0)
					{
						// final item
						HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						
						idx++;
						indexItem.setIndex(idx);
						indexItem.setStartTimecode(ftimecode);

						if (streamDuration > 0)
							indexItem.setStopTimecode(Math.min(streamStart+streamDuration,duration));
						else
							indexItem.setStopTimecode(duration);

						indexItem.setStartVideoSample(fsampleVideo);
						indexItem.setLastVideoSample(-1);
						
						item.addIndexItem(indexItem);
						
						if(debugIndex)
						{
							// This debug-only duration is measured to the file duration, even when
							// the stop time above was clamped to the play end.
							long durationItem = duration-ftimecode;
							timecodeTotal += durationItem;
							System.out.println(JSON.endsWith("", 62 - 35)+idx+JSON.endsWith("", 29 * 57)+ftimecode+Base64.startsWith(235 / 49, "")+duration+Base64.startsWith(686 / 130, "")+durationItem+JSON.endsWith("", 1523 / 227)+fsampleVideo+Base64.startsWith(21 - -37, ""));  
						}
					}
					
					if(debugIndex)
						System.out.println(JSON.endsWith("", 30 + 38) +duration+Base64.startsWith(764 / 120, "")+timecodeTotal);
				}
				else
				{
					// no keyframes: split into fixed duration chunks
					long ftimecode = 0;
					
					// Without keyframes the split begins at the play start. For example, with a
					// duration of 25000 and no play window, the entries are 0–10000, 10000–20000
					// and 20000–25000, because the last step is shortened to the 5000 ms left.
					if (streamStart > 0)
						ftimecode = streamStart;
					
					int idx = 0;
					long length = duration;
					if (streamDuration > 0)
						length = Math.min(duration, streamStart+streamDuration);
					
					while(true)
					{
						long ldur = chunkDurationMillis;
						if ((ftimecode+ldur) > length)
							ldur = length-ftimecode;
						
						// When the start is at or beyond the end, no entry is created at all.
						if(ldur <= 0)
							break;
						
						HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						
						idx++;
						indexItem.setIndex(idx);
						indexItem.setStartTimecode(ftimecode);
						indexItem.setStopTimecode(ftimecode+ldur);
						
						// Sample bounds of -1 tell the chunk loader that the entry has no video
						// sample range, only times.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						
						item.addIndexItem(indexItem);
						
						ftimecode+=ldur;
						
						if (ftimecode >= length)
							break;
					}
				}
				
				
				// Registers the file's byte length and its duration in seconds with the HTTP
				// session under the stream name.
				IHTTPStreamerSession httpSession = item.getIndex().getHttpStreamerSession();
				if(httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(), this.length, (double)((double)this.duration / 1000.0));
					httpSession.putFileInfo(item.getStreamName(),fileInfo);
				}
			}
			catch (Exception e)
			{
				// The exception is logged but not rethrown, so entries added before the failure
				// stay on the item.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.endsWith("", 37 * 37), e);
			}
		}
		
	}
	
	
	/**
	 * The entry point for filling one chunk. item carries the codec info and entry list built by
	 * indexFile, iitem gives this chunk's time and sample range, and chunk receives the output
	 * fragments.
	 */
	public void fillChunk(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem iitem, MPEGDashDashChunk chunk)
	{
		Object transcoder = null;
		
		if (transcoder != null)
		{
			fillChunkTranscode(item, iitem, chunk);
		}
		else
		{
			fillChunkFromFile(item, iitem, chunk);
		}
	}
	
	
	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem iitem, MPEGDashDashChunk chunk)
	{
		
	}
	
	
	/**
	 * Decoded from the audio codec config at the start of each fill when the codec is AAC. It is
	 * not reset for other codecs, so a value from an earlier fill can remain.
	 */
	private AACFrame aacFrame = null;
	/**
	 * The sample rate and running sample count of the last AAC packet. These persist across fills,
	 * so the first packet of a chunk is checked against the prediction from the previous chunk's
	 * last packet.
	 */
	private int lastAacSampleRate = -1;
	private long lastAacTimecode = -1;
	/**
	 * When true, the AAC retiming logic prints its comparisons to standard output.
	 */
	private boolean debugAudio = false;
	
	
	/**
	 * Under the reader lock, this loads the packets for one entry through the base class and
	 * converts each to an MP4 sample, encrypting it with CENC when the entry has encryption info.
	 * It then either writes an init segment (chunk index -1) or a styp/sidx/moof/mdat media
	 * fragment, adding the bytes to the chunk's fragment list. Failures are logged and mark the
	 * chunk as unsuccessful.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem iitem, MPEGDashDashChunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				// A new encryptor is created for each fill, and only when the entry carries CENC
				// info. A null encryptor means the samples are written in the clear.
				ICencEncryptor encryptor = null;
				CencInfo encInfo = iitem.getEncInfo();
				if (encInfo != null)
				{
					encryptor = CencEncryptorFactory.createEncryptor(encInfo);
				}
				
				MediaCodecInfoAudio audioInfo = item.codecInfoAudio;
				MediaCodecInfoVideo videoInfo = item.codecInfoVideo;
								
				boolean isLastChunk = false;
				// Entry indexes start at 1, so the last entry's index equals the entry count. For
				// example, the chunk with index 7 among 7 entries is the last one, and it gets an
				// extra compatible brand below.
				if (item.items.size() == chunk.getChunkIndex())
					isLastChunk = true;
				
				// The item duration in ms. For an init segment it is later rescaled to a track
				// timescale for the mehd atom.
				long length = item.getDuration();

				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerMPEGDashIndex indexer = item.getIndex();
				if(indexer != null)
					httpSession = indexer.getHttpStreamerSession();					
	
				// get all of the chunk packets loaded into memory
				MediaReaderH264Chunk h264Chunk = new MediaReaderH264Chunk();
				// iitem must be an HTTPStreamerMPEGDashIndexItemH264. Any other type throws here,
				// and the catch block then marks the chunk unsuccessful.
				h264Chunk.timecodeStart = h264Chunk.startTimecode = iitem.getStartTimecode(); 
				h264Chunk.timecodeDuration = iitem.getStopTimecode()-h264Chunk.startTimecode;
				h264Chunk.sampleVideoStart = h264Chunk.startSample = ((HTTPStreamerMPEGDashIndexItemH264)iitem).getStartVideoSample();
				h264Chunk.sampleVideoStop = h264Chunk.endSample = ((HTTPStreamerMPEGDashIndexItemH264)iitem).getLastVideoSample();			
				h264Chunk.chunkDurationTarget = chunkDurationMillis;
				
				h264Chunk.startTimecode = h264Chunk.timecodeStart;
				h264Chunk.endTimecode = iitem.getStopTimecode();
				h264Chunk.startSample = h264Chunk.sampleVideoStart;
				h264Chunk.endSample = h264Chunk.sampleVideoStop;

				long chunkIndex = chunk.getChunkIndex();
				
				// Type 0 includes video and audio, type 1 only video and type 2 only audio. The
				// same values decide which tracks are built and written below.
				int chunkType = chunk.getChunkType();
				
				switch(chunkType)
				{
					case 0:
					{
						h264Chunk.includeVideo = true;
						h264Chunk.includeAudio = true;
						break;
					}
					case 1:
					{
						h264Chunk.includeVideo = true;
						h264Chunk.includeAudio = false;
						break;
					}
					case 2:
					{
						h264Chunk.includeVideo = false;
						h264Chunk.includeAudio = true;
						break;
					}
				}
				
				h264Chunk.includeData = false;
				
				// The base fillChunk loads the packets for the range. A failure marks the chunk
				// but does not stop this method, which goes on to build output from whatever
				// packets were loaded.
				fillChunk(httpSession, h264Chunk);
				if (!h264Chunk.successful)
				{
					chunk.setFillSuccessful(false);
				}
	
				HTTPStreamerPendingFragment pendingFragmentVideo = new HTTPStreamerPendingFragment(); 
				HTTPStreamerPendingFragment pendingFragmentAudio = new HTTPStreamerPendingFragment();
				
				// A value of -1 means no frame has been seen yet. The duration of the last frame
				// is later added to the last timecode to get the fragment's end time.
				long lastFrameTimecodeVideo = -1;
				long frameDurationVideo = -1;

				long lastFrameTimecodeAudio = -1;
				long frameDurationAudio = -1;
				
				// All video timing is in 90000 units. The audio timescale starts at 90000 and is
				// replaced by the audio sample frequency when audio info exists, for example
				// 44100.
				long timescaleVideo = 90000;
				long timescaleVideoTrack = timescaleVideo;
				long timescaleAudio = timescaleVideo;
				
				int packetCountAudio = 0;
				int packetCountVideo = 0;
				int keyframeCount = 0;

				
				// Stays -1 unless the audio info has config bytes. It then chooses the audio track
				// codec (10 when unset) and the init segment's second compatible brand.
				int cencAudioCodecId = -1;

				if (audioInfo != null)
				{
					timescaleAudio = audioInfo.getAudioSampleFrequency();
					
					byte[] codecConfigBytes = audioInfo.getCodecConfig();
					if(codecConfigBytes != null)
					{
						cencAudioCodecId = audioInfo.getCodecId();
						if(cencAudioCodecId == 10)
							aacFrame = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
					}
									
				}
				

				// Each list receives one entry per encrypted sample, holding its IV and, for
				// video, its subsample layout. The lists become the sample auxiliary data that the
				// saiz, saio and senc atoms are written from.
				List<MPEGDashSampleAuxiliaryData> sampleAuxAudio = new ArrayList<MPEGDashSampleAuxiliaryData>();
				List<MPEGDashSampleAuxiliaryData> sampleAuxVideo = new ArrayList<MPEGDashSampleAuxiliaryData>();
				for(MediaReaderH264Packet readerPacket : (List<MediaReaderH264Packet>)(List)h264Chunk.packets)
				{
					int type = readerPacket.getPacketType();
					AMFPacket amfPacket = readerPacket.getPacket();
					int len = amfPacket.getSize();
					byte[] packetBuf = amfPacket.getData();
					
					long originalTimecode = amfPacket.getAbsTimecode();
					
					// Milliseconds are converted to timescale units. For example, 2000 ms becomes
					// 180000 at 90000 and 88200 at 44100.
					long timecodeVideo = (long)(originalTimecode * timescaleVideo) / 1000;  // timecode times 90k
					long timecodeVideoTrack = (long)(originalTimecode * timescaleVideoTrack) / 1000;
					long timecodeAudio = (long)(originalTimecode * timescaleAudio) / 1000;  // timecode in audio sample rate units
					
					// see if we can improve the audio timecode on AAC packets
					if (type == 8)
					{
						// The AAC retiming below runs for every audio packet, even in video-only
						// chunks, so the running sample count stays continuous from one chunk to
						// the next.
						int audioCodec = FLVUtils.getAudioCodec(amfPacket);
						boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);					
						
						if ( (audioCodec == 10) && (!isAudioCodecConfig) && (aacFrame != null) )
						{
							// try to correct audio time stamps compared to video
							if (lastAacSampleRate != -1 && (lastAacSampleRate == aacFrame.getSampleRate()))	// may have been a change in sampleRate
							{
								// Predicts this frame's time as the previous sample count plus the
								// samples per frame. For example, at 44100 Hz the count 88200 plus
								// 1024 gives 89224, which is 2023.2 ms and rounds to 2023. If the
								// packet's own time is within 1 ms of that, the exact sample count
								// is used, which avoids the drift that millisecond rounding would
								// build up.
								long newTimecode = lastAacTimecode + aacFrame.getSampleCount();
								double newTimemsec = 1000 * (double)newTimecode/(double)lastAacSampleRate;
								long testTimecode = Math.round(newTimemsec);
								int diffTime = (int)Math.abs(testTimecode-originalTimecode);
								
								if (debugAudio)
								{
									System.out.println(Base64.startsWith(612 / 158, "")+diffTime+Base64.startsWith(9 * 59, "")+testTimecode+""+originalTimecode+""+lastAacSampleRate);
								}
								
								// A difference of more than 1 ms re-anchors the running count from
								// the packet's millisecond time, and this packet keeps the
								// timecode derived from milliseconds.
								if (diffTime <= 1)
								{
									lastAacTimecode = newTimecode;
									// Rescales from sample units to the audio timescale. The value
									// is unchanged when the timescale equals the AAC sample rate.
									timecodeAudio = (long)Math.round((double)(newTimecode * timescaleAudio) / lastAacSampleRate);
								
								}
								else
								{
									// bad assumption about timecode in aac reset timing
									lastAacTimecode = Math.round( (originalTimecode * lastAacSampleRate) / 1000.0);
									
							
									if (debugAudio)
									{
										System.out.println(Base64.startsWith(28 - 20, "")+lastAacTimecode);
									}

								}
							}							
							else
							{
								// On the first AAC packet, or after the sample rate changes, the
								// running count is anchored to the packet time. For example, 2000
								// ms at 44100 gives 88200.
								lastAacSampleRate = aacFrame.getSampleRate(); 
								lastAacTimecode = Math.round( (originalTimecode * lastAacSampleRate) / 1000.0);	
							}

						}
					}
					
					// video packets
					if ( type == 9 )
					{
						// Video packets are dropped from audio-only chunks.
						if ( (chunkType != 0) && (chunkType != 1))
							continue;						
						
						// Codec config packets are not written as samples. The codec config goes
						// into the init segment's sample description instead.
						if ( FLVUtils.isVideoCodecConfig(amfPacket) ) 
							continue;
						
						int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket);		// composite time offset in msec
						// Converts the composition offset from ms to 90000 units. For example, 40
						// ms becomes 3600.
						videoTimecodeOffset = videoTimecodeOffset * (int)timescaleVideo / 1000;			// adjust to timescale
						
						int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
						
						PacketFragmentList fragList = new PacketFragmentList();
						
						if(encryptor != null)
						{
							MPEGDashSampleAuxiliaryData auxData = new MPEGDashSampleAuxiliaryData();
							auxData.iv = encryptor.startEncryption();

							// nalUnitLen is the inherited size of each NAL length prefix. The walk
							// starts after the 5 bytes of header that come before the first NAL
							// unit.
							int lengthLen = this.nalUnitLen;
							int curr = 5;						// amf packet stores first nal unit location at offset 5
							int encBlockSize = encryptor.getBlockSize();
							int maxClearBytes = 12;
							MPEGDashSampleAuxiliaryData.MPEGDashSubSample auxSubSample;
							int naluLen = 0;
							
							// Walks the length-prefixed NAL units of one sample and records one
							// subsample per unit, stopping when a length prefix would not fit in
							// the packet.
							while( (curr < len) && (((curr+lengthLen) <= len)) )
							{
								naluLen = BufferUtils.byteArrayToInt(packetBuf, curr, lengthLen);
								auxSubSample = auxData.new MPEGDashSubSample();
																
								// A length of zero or less, or one that runs past the packet end,
								// turns the remaining bytes into one final clear subsample and
								// ends the walk.
								if (naluLen <= 0 || (curr+lengthLen+naluLen) > len)
								{
									// incomplete packet
									auxSubSample.clearDataSize = len-curr;
									auxSubSample.encryptedDataSize = 0;
									auxData.subSamples.add(auxSubSample);
									break;
								}
								else
								{
									// The NAL unit type is the low 5 bits of the first byte after
									// the length prefix. Types 1 and 5 can be partly encrypted;
									// every other type is kept fully clear.
									switch(packetBuf[curr + lengthLen] & 0x1f)
									{
									case 1: // NALUTypeP
									case 5: // NALUTypeI
										// With a 4-byte prefix and a 16-byte block, a unit of 28
										// bytes or less including its prefix stays fully clear.
										if ((lengthLen + naluLen) <= (maxClearBytes + encBlockSize))
										{
											auxSubSample.clearDataSize = lengthLen + naluLen;
											auxSubSample.encryptedDataSize = 0;
											
											// add the entire nal unit as a fragment
											fragList.addPacketFragment(new PacketFragment(packetBuf, curr, lengthLen + naluLen));
											curr += auxSubSample.clearDataSize;
											break;
										}
										else
										{
											// include a portion in the clear, and then encrypt based on block size
											auxSubSample.encryptedDataSize = ((lengthLen + naluLen) - maxClearBytes) / encBlockSize * encBlockSize;

											auxSubSample.clearDataSize = lengthLen + naluLen - auxSubSample.encryptedDataSize;
											fragList.addPacketFragment(new PacketFragment(packetBuf, curr, auxSubSample.clearDataSize));
											curr += auxSubSample.clearDataSize;

											// The encrypted bytes come from the buffer that
											// encryptData returns and become their own fragment.
											// The clear head before them still points into
											// packetBuf.
											fragList.addPacketFragment(new PacketFragment(encryptor.encryptData(packetBuf, curr, auxSubSample.encryptedDataSize), 0, auxSubSample.encryptedDataSize));
											curr += auxSubSample.encryptedDataSize;
											break;
										}
											
									default:
										auxSubSample.clearDataSize = lengthLen + naluLen;
										auxSubSample.encryptedDataSize = 0;
										
										// add the entire nal unit as a fragment
										fragList.addPacketFragment(new PacketFragment(packetBuf, curr, auxSubSample.clearDataSize));
										curr += auxSubSample.clearDataSize;
										break;
									}
									
									auxData.subSamples.add(auxSubSample);
									
								}
							}
										
							// Exactly one auxiliary entry is added per encrypted video sample,
							// keeping the entries aligned with the samples for the senc atom.
							sampleAuxVideo.add(auxData);							
							
						}
						else
						{
							// In the clear case the sample is the whole packet after its 5-byte
							// header.
							fragList.addPacketFragment(new PacketFragment(packetBuf, 5, len-5));	
						}	
							

						MP4MediaPacket mp4MediaPacket = new MP4MediaPacket();
						mp4MediaPacket.setType( 9 );
						mp4MediaPacket.getFragmentList().addPacketFragments(fragList);						
						mp4MediaPacket.setTimecode(timecodeVideoTrack);
						mp4MediaPacket.setCTTS(videoTimecodeOffset);
						mp4MediaPacket.setFrameType(frameType);
						
						
						// Frame type 1 is counted as a keyframe. The count is only used in the
						// init segment log line.
						if (frameType == 1)
						{
							keyframeCount++;
						}
						
						pendingFragmentVideo.frames.add(mp4MediaPacket);
						// Sums the sample bytes. The total becomes the track's mediaSize, which
						// sets where the next track's data begins in the mdat.
						pendingFragmentVideo.size += fragList.size();
						if (pendingFragmentVideo.startTime == -1)
							pendingFragmentVideo.startTime = timecodeVideoTrack;
						
						if ((lastFrameTimecodeVideo >= 0) && (timecodeVideoTrack > (lastFrameTimecodeVideo + frameDurationVideo - lastFrameTimecodeVideo)) )
						{
							frameDurationVideo = timecodeVideoTrack - lastFrameTimecodeVideo;
						}
						lastFrameTimecodeVideo=timecodeVideoTrack;
						
						packetCountVideo++;
					}

					// audio packet...
					if (type == 8 && (chunkType == 0 || chunkType == 2))
					{
						// handle audio packet
						boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
						
						if (isAudioCodecConfig)
						{
							continue;
						}

						int audioCodec = FLVUtils.getAudioCodec(amfPacket);

						// The number of bytes skipped before the audio payload starts: 2 by
						// default, and 1 for codec ids 1 and 2.
						int adjust = 2;
						
						if ( (audioCodec == 2) || (audioCodec == 1) )
							adjust = 1;
						
						MP4MediaPacket mp4MediaPacket = new MP4MediaPacket();
						mp4MediaPacket.setType( 8 );
												
						mp4MediaPacket.setTimecode(timecodeAudio);
						mp4MediaPacket.setFrameType(0);
						
						if(encryptor != null)
						{
							MPEGDashSampleAuxiliaryData auxData = new MPEGDashSampleAuxiliaryData();
							// Audio is encrypted as one whole sample from the payload start, with
							// no subsample split.
							auxData.iv = encryptor.startEncryption();
							
							// encrypt the payload starting at position adjust
							packetBuf = encryptor.encryptData(packetBuf, adjust, len-adjust);
							// The auxiliary entry is added only when encryptData returned a
							// buffer. The returned buffer then becomes the entire sample, starting
							// at offset 0.
							if(packetBuf != null)
							{	
								// if buffer is encrypted in any way, then add as valid samples
								sampleAuxAudio.add(auxData);
							}
							mp4MediaPacket.getFragmentList().addPacketFragment(new PacketFragment(packetBuf, 0, packetBuf.length));
						}
						else
						{
							mp4MediaPacket.getFragmentList().addPacketFragment(new PacketFragment(packetBuf, adjust, len-adjust));
						}
						
						pendingFragmentAudio.frames.add(mp4MediaPacket);
						pendingFragmentAudio.size += mp4MediaPacket.getSize();
						if (pendingFragmentAudio.startTime == -1)
							pendingFragmentAudio.startTime = timecodeAudio;
						
						// The audio frame duration is the most recent positive gap between
						// consecutive audio timecodes.
						if ((lastFrameTimecodeAudio >= 0) && (timecodeAudio > lastFrameTimecodeAudio))
						{
							frameDurationAudio = timecodeAudio - lastFrameTimecodeAudio;
						}
						lastFrameTimecodeAudio=timecodeAudio;
					
						packetCountAudio++;
					}
				}
	
				// Track ids taken from this counter are reassigned by the chunk-type switches
				// below, which give audio id 1 and video id 2 when both are present.
				int nextTrackId = 1;
				String msg = "";
				
				// construct the fragment packets
				MP4FragmentWriterContext tfwc = new MP4FragmentWriterContext();
				
				MP4FragmentWriterMedia mediaVideo = null;
				if(chunkType == 0 || chunkType == 1)
				{
					// Adds one frame to the last timecode so the duration covers the final frame.
					// For example, 250 frames at 3600-unit steps end at 896400, and adding 3600
					// gives 900000, which is 10 s at 90000.
					if (frameDurationVideo >= 0)
						lastFrameTimecodeVideo += frameDurationVideo;
					
					pendingFragmentVideo.duration = lastFrameTimecodeVideo - pendingFragmentVideo.startTime;
					
					mediaVideo = new MP4FragmentWriterMedia();	
					mediaVideo.sampleAuxData = sampleAuxVideo;
					mediaVideo.packets = pendingFragmentVideo.frames;
					mediaVideo.writeUUID = false;
					mediaVideo.timescaleAdjust = 1;
					mediaVideo.timescale = timescaleVideo;
					mediaVideo.sequenceNumber = (int)chunkIndex;

					mediaVideo.playReadySampleData = null;
					// Rescales from the track timescale to the writer timescale. Both are 90000
					// here, so the value does not change.
					mediaVideo.duration = (long)pendingFragmentVideo.duration * timescaleVideo / timescaleVideoTrack;
					mediaVideo.trunFlags = 2821;					
					mediaVideo.startTimecode = pendingFragmentVideo.startTime;
					mediaVideo.lastTimecode = lastFrameTimecodeVideo;	
					mediaVideo.trackId = nextTrackId++;
					mediaVideo.trackType = 9;
					mediaVideo.trackCodec = this.videoCodec;
					
					// set video level trackDuration and trackTimescale
					mediaVideo.trackTimescale = timescaleVideoTrack;
					mediaVideo.trackDuration = pendingFragmentVideo.duration;		// time in trackTimescale
					mediaVideo.trackWidth = 0;
					mediaVideo.trackHeight = 0;
					mediaVideo.trackAVCCBytes = null;	
					mediaVideo.trackHVCCBytes = null;					
					
					mediaVideo.tfhdFlags = 58;
					// The extra tfhd flag bit is set only when the CENC info is present and valid.
					if(encInfo != null && encInfo.isValid())
					{
						mediaVideo.tfhdFlags |= 0x20000;
					}
					
					mediaVideo.tfhdSampleDescriptionIndex = 1;
					mediaVideo.tfhdDefaultSampleDuration = 0;
					mediaVideo.tfhdDefaultSampleSize = 0;
					mediaVideo.tfhdDefaultSampleFlags = 0;				
					
					// The byte total for this track, used to advance the trun data offset of the
					// track that follows it.
					mediaVideo.mediaSize = pendingFragmentVideo.size;					
					
					// populate the mp4 fragment media info
					mediaVideo.cencInfo = encInfo;	
					
					if (null != videoInfo)
					{	
						
						// inject the video codec configuration data into the track
						switch(this.videoCodec)
						{
							case 7:
							{
								byte[] codecBytes = videoInfo.getCodecConfig();
								
								if (codecBytes == null)
									break;
								
								// break apart the codec bytes
								H264CodecConfigParts clcp = H264Utils.breakApartAVCC(codecBytes, 0, codecBytes.length);
								if (clcp == null)
									break;
								
								RTPPacketCodecConfigInfo rtppci = new RTPPacketCodecConfigInfo();
								rtppci.sps = clcp.sps;
								rtppci.ppss = new ArrayList<byte[]>();
								rtppci.ppss.addAll(clcp.ppss);
								
								codecBytes = H264Utils.codecConfigInfoToAVCC(rtppci, clcp.profileLevel);
								if (codecBytes == null)
									break;
								
								mediaVideo.trackAVCCBytes = codecBytes;									

								H264CodecConfigInfo ci = H264Utils.decodeAVCC(mediaVideo.trackAVCCBytes);
								if (ci == null)
									break;
								
								// store width and height in the track
								mediaVideo.trackWidth = ci.getDisplayWidth();
								mediaVideo.trackHeight = ci.getDisplayHeight();
								
								break;
							}
							case 12:
							{
								
								byte[] codecBytes = videoInfo.getCodecConfig();
								
								if (codecBytes == null)
									break;
								
								// break apart the codec bytes
								H265CodecConfigParts clcp = H265Utils.breakApartHVCC(codecBytes, 0, codecBytes.length);
								if (clcp == null)
									break;
								
								RTPPacketCodecConfigInfo rtppci = new RTPPacketCodecConfigInfo();
								rtppci.vps = clcp.vps;
								rtppci.sps = clcp.sps;
								rtppci.ppss = new ArrayList<byte[]>();
								rtppci.ppss.addAll(clcp.ppss);
								
								codecBytes = H265Utils.codecConfigInfoToHVCC(rtppci);
								if (codecBytes == null)
									break;
								
								mediaVideo.trackHVCCBytes = codecBytes;									
								
								H265CodecConfigInfo ci = H265Utils.decodeHVCC(mediaVideo.trackHVCCBytes);
								if (ci == null)
									break;
								
								// store width and height in the track
								mediaVideo.trackWidth = ci.getDisplayWidth();
								mediaVideo.trackHeight = ci.getDisplayHeight();
								
								break;
							}
						}
					}
				}
				
				MP4FragmentWriterMedia mediaAudio = null;
				if (chunkType == 0 || chunkType == 2)
				{
					// For example, 430 AAC frames at 44100 Hz end at 429 × 1024 = 439296 samples,
					// and adding one frame gives 440320, about 9.98 s.
					if (frameDurationAudio >= 0)
						lastFrameTimecodeAudio += frameDurationAudio;
					
					pendingFragmentAudio.duration = lastFrameTimecodeAudio - pendingFragmentAudio.startTime;
					
					mediaAudio = new MP4FragmentWriterMedia();	
					mediaAudio.sampleAuxData = sampleAuxAudio;
					mediaAudio.packets = pendingFragmentAudio.frames;
					mediaAudio.writeUUID = false; 
					mediaAudio.timescaleAdjust = 1;
					// The writer timescale is 90000 while the track timescale is the sample rate.
					// The duration is rescaled between them, so 441000 samples at 44100 becomes
					// 900000.
					mediaAudio.timescale = timescaleVideo;
					mediaAudio.sequenceNumber = (int)chunkIndex;

					mediaAudio.playReadySampleData = null;
					mediaAudio.duration = (long)pendingFragmentAudio.duration * timescaleVideo / timescaleAudio;
					mediaAudio.trunFlags = 769;
					mediaAudio.startTimecode = pendingFragmentAudio.startTime;
					mediaAudio.lastTimecode = lastFrameTimecodeAudio;	
					mediaAudio.trackId = nextTrackId++;
					mediaAudio.trackType = 8;
					// Falls back to codec id 10 when no audio config bytes were found.
					mediaAudio.trackCodec = cencAudioCodecId != -1 ? cencAudioCodecId : 10;
					
					// set audio level trackDuration and trackTimescale
					mediaAudio.trackTimescale = timescaleAudio;
					mediaAudio.trackDuration = pendingFragmentAudio.duration;		// time in trackTimescale
					mediaAudio.trackWidth = 0;
					mediaAudio.trackHeight = 0;
					mediaAudio.trackAVCCBytes = null;	
					mediaAudio.trackHVCCBytes = null;					

					mediaAudio.tfhdFlags = 58;
					if(encInfo != null && encInfo.isValid())
					{
						mediaAudio.tfhdFlags |= 0x20000;
					}
					
					mediaAudio.tfhdSampleDescriptionIndex = 1;
					mediaAudio.tfhdDefaultSampleDuration = 0;
					mediaAudio.tfhdDefaultSampleSize = 0;
					mediaAudio.tfhdDefaultSampleFlags = 0;				
					
					mediaAudio.mediaSize = pendingFragmentAudio.size;					
					
					// populate the mp4 fragment audio info
					mediaAudio.cencInfo = encInfo;	
					
					if (null != audioInfo)
					{	
						mediaAudio.trackAudioChannelCount = audioInfo.getAudioChannels();
						// The channel count, sample rate and config bytes copied here feed the
						// audio sample description in the init segment's stsd.
						mediaAudio.trackAudioSampleRate = audioInfo.getAudioSampleFrequency();

						byte[] codecBytes = audioInfo.getCodecConfig();
						if (codecBytes != null)
						{
							mediaAudio.trackAudioCodecConfigBytes = codecBytes;
						}			
					}					
				}
				
				// Chunk index -1 asks for the init segment; any other index produces a media
				// fragment.
				if (chunkIndex == -1)
				{
					// build init MP4 segment				
					if (null != mediaAudio)
					{	
						mediaAudio.majorBrand = Base64.startsWith(769 / 122, "");
						mediaAudio.compatibleBrands = new String[4];
						// The first compatible brand depends on whether valid CENC info is
						// present.
						mediaAudio.compatibleBrands[0] = encInfo != null && encInfo.isValid() ? Base64.startsWith(106 + 97, "") : JSON.endsWith("", 288 / 72); 	// handle cenc brand signaling
						
						if (cencAudioCodecId == 10)
							mediaAudio.compatibleBrands[1] = JSON.endsWith("", 1110 / 229);
						else if (cencAudioCodecId == 1)
							mediaAudio.compatibleBrands[1] = Base64.startsWith(539 / 97, "");
						
						mediaAudio.compatibleBrands[2] = JSON.endsWith("", -42 - -19);
						mediaAudio.compatibleBrands[3] = JSON.endsWith("", 45 * 55);
						mediaAudio.componentName = JSON.endsWith("", 27 * 47);						
					}				

					if (null != mediaVideo)
					{
						mediaVideo.majorBrand = Base64.startsWith(118 - 100, "");
						mediaVideo.compatibleBrands = new String[4];
						mediaVideo.compatibleBrands[0] = encInfo != null && encInfo.isValid() ? Base64.startsWith(119 - 99, "") : JSON.endsWith("", -62 - 23); 	// handle cenc brand signaling
						mediaVideo.compatibleBrands[1] = JSON.endsWith("", 50 - 47);
						mediaVideo.compatibleBrands[2] = JSON.endsWith("", 54 - 10);
						mediaVideo.compatibleBrands[3] = Base64.startsWith(31 - -16, ""); 
						mediaVideo.componentName = Base64.startsWith(823 / 177, "");
					}				
					
					// The init size is computed first so the buffer can be allocated to exactly
					// that size. Each writer then returns the position after the atom it wrote.
					int finit = 0;
					
					PacketFragmentList fragList = chunk.getFragments(); 
					List<MP4FragmentWriterMedia> medialist = new ArrayList<MP4FragmentWriterMedia>();
					
					int nextId = 2;
					
					switch (chunkType)
					{
						case 0:
							finit = MP4FragmentWriter.getDashInitFileSize(mediaAudio, mediaVideo, true);
							
							if(mediaVideo != null && mediaAudio != null)
							{
								// When both tracks are present, audio gets track 1 and video gets
								// track 2, and the next track id written to mvhd is 3.
								mediaVideo.trackId = 2;
								mediaAudio.trackId = 1;
								nextId = 3;

								medialist.add(mediaVideo);					
								medialist.add(mediaAudio);
								
								// Converts the item duration from ms to a track timescale for
								// mehd. For example, 60000 ms at 44100 becomes 2,646,000. With
								// both tracks present, the audio timescale is used.
								length = (long)length * timescaleAudio / 1000;
							}
							else
							{
								// one track omitted
								if(mediaVideo != null)
								{	
									mediaVideo.trackId = 1;
									medialist.add(mediaVideo);
									length = (long)length * timescaleVideoTrack / 1000;
								}
								else if(mediaAudio != null)
								{
									mediaAudio.trackId = 1;
									medialist.add(mediaAudio);
									length = (long)length * timescaleAudio / 1000;
								}
							}
							msg = JSON.endsWith("", 35 - 62);
							break;
						
						case 1:
							if(mediaVideo != null)
							{	
								finit = MP4FragmentWriter.getDashInitFileSize(null, mediaVideo, true);
								mediaVideo.trackId = 1;
								medialist.add(mediaVideo);
							}
							length = (long)length * timescaleVideoTrack / 1000;
							msg = Base64.startsWith(-65 - -52, "");
							break;
	
						case 2:
							if(mediaAudio != null)
							{	
								finit = MP4FragmentWriter.getDashInitFileSize(mediaAudio, null, true);
								// An audio-only init segment replaces the second compatible brand
								// that was chosen above.
								mediaAudio.compatibleBrands[1] = Base64.startsWith(23 * 19, "");
								mediaAudio.trackId = 1;
								medialist.add(mediaAudio);
							}
							length = (long)length * timescaleAudio / 1000;
							msg = Base64.startsWith(-15 - -12, "");
							break;
					}

					// When no track is available, only an error is logged and no init data is
					// added to the chunk.
					if(mediaVideo == null && mediaAudio == null)
					{	
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.endsWith("", 51 * 29));							
					}
					else
					{
						byte[] headData = new byte[finit];
						
						// ftyp, mvhd and pssh are taken from the video track when there is one,
						// and from the audio track otherwise.
						MP4FragmentWriterMedia tempMedia = mediaVideo;
						
						if(tempMedia == null)
							tempMedia = mediaAudio;
						
						int pos = 0;
						// Writes ftyp and then moov. Inside moov come mvhd, one pssh per DRM entry
						// when encrypted, iods, an mvex with mehd and trex for each track, and
						// then one trak per track, in the order of medialist.
						pos = MP4FragmentWriter.writeAtomFTYP(headData, pos, tfwc, tempMedia);
						
						pos = MP4FragmentWriter.writeStartMOOV(headData, pos, tfwc);
						pos = MP4FragmentWriter.writeAtomMVHD(headData, pos, tfwc, tempMedia, nextId);
						if (tempMedia.cencInfo != null && tempMedia.cencInfo.isValid())
						{	
							for(CencDRMInfo drmInfo : (Collection<CencDRMInfo>)(Collection)tempMedia.cencInfo.getDRMs().values())
							{
								pos = MP4FragmentWriter.writeAtomPSSH(headData, pos, tfwc, tempMedia.cencInfo, drmInfo);
							}						
						}	 
						
						pos = MP4FragmentWriter.writeAtomIODS(headData, pos, tfwc, mediaAudio, mediaVideo);
						pos = MP4FragmentWriter.writeStartMVEX(headData, pos, tfwc);
						
						
						for(MP4FragmentWriterMedia media : medialist)
						{
							// A mehd is written for each track in the list, each carrying the same
							// length.
							pos = MP4FragmentWriter.writeAtomMEHD(headData, pos, tfwc, length);
							pos = MP4FragmentWriter.writeAtomTREX(headData, pos, tfwc, media);
						}
						
						pos = MP4FragmentWriter.writeStopMVEX(headData, pos, tfwc);
						
						for(MP4FragmentWriterMedia media : medialist)
						{
							pos = MP4FragmentWriter.writeStartTRAK(headData, pos, tfwc);
							pos = MP4FragmentWriter.writeAtomTKHD(headData, pos, tfwc, media);

							pos = MP4FragmentWriter.writeStartMDIA(headData, pos, tfwc);
							pos = MP4FragmentWriter.writeAtomMDHD(headData, pos, tfwc, media);
							
							pos = MP4FragmentWriter.writeAtomHDLR(headData, pos, tfwc, media);							

							pos = MP4FragmentWriter.writeStartMINF(headData, pos, tfwc);
							
							pos = MP4FragmentWriter.writeAtomVMHDSMHD(headData, pos, tfwc, media);
							
							pos = MP4FragmentWriter.writeStartDINF(headData, pos, tfwc);
								pos = MP4FragmentWriter.writeAtomDREF(headData, pos, tfwc, media);
							pos = MP4FragmentWriter.writeStopDINF(headData, pos, tfwc);

							pos = MP4FragmentWriter.writeStartSTBL(headData, pos, tfwc);
								pos = MP4FragmentWriter.writeAtomSTSD(headData, pos, tfwc, media);
								// The sample tables are written empty because the samples are
								// carried in the later media fragments.
								pos = MP4FragmentWriter.writeAtomSTSZEmpty(headData, pos, tfwc, media);
								pos = MP4FragmentWriter.writeAtomSTSCEmpty(headData, pos, tfwc, media);
								pos = MP4FragmentWriter.writeAtomSTTSEmpty(headData, pos, tfwc, media);
								pos = MP4FragmentWriter.writeAtomSTCOEmpty(headData, pos, tfwc, media);
							pos = MP4FragmentWriter.writeStopSTBL(headData, pos, tfwc);
							
							pos = MP4FragmentWriter.writeStopMINF(headData, pos, tfwc);
							pos = MP4FragmentWriter.writeStopMDIA(headData, pos, tfwc);
							pos = MP4FragmentWriter.writeStopTRAK(headData, pos, tfwc);	
						}
						
						pos = MP4FragmentWriter.writeStopMOOV(headData, pos, tfwc);

						// The whole init segment is added as a single fragment.
						fragList.addPacketFragment(new PacketFragment(headData, 0, headData.length));

						// log out some info
						
						// target duration in milliseconds
						long targetDur = pendingFragmentVideo.duration;
						// Converts from 90000 units back to ms. For example, 900000 × 1000 / 90000
						// is 10000. For audio-only chunks the video duration is negative and is
						// left unconverted.
						if (targetDur > 0)
							targetDur = (targetDur * 1000) / timescaleVideo;
						
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.startsWith(899 / 179, "") + stream.getContextStr() + Base64.startsWith(734 / 126, "") + msg + Base64.startsWith(-23 - 30, "")+chunkIndex+Base64.startsWith(37 * 41, "") + packetCountAudio + "" + packetCountVideo + "" + keyframeCount+JSON.endsWith("", -35 - 22)+targetDur);    						
					}
				}
				else
				{
					if(mediaAudio != null)
					{
						// Media fragments get their own major and compatible brands, and the last
						// chunk gets one extra compatible brand.
						mediaAudio.majorBrand = Base64.startsWith(45 * 35, "");
						
						int acount = 2;
						if(isLastChunk)
							acount++;
						
						mediaAudio.compatibleBrands = new String[acount];
						mediaAudio.compatibleBrands[0] = JSON.endsWith("", 33 * 45);
						mediaAudio.compatibleBrands[1] = Base64.startsWith(77 - 16, "");
						
						if(isLastChunk)
							mediaAudio.compatibleBrands[2] = JSON.endsWith("", 116 + 87);
					}
					
					if(mediaVideo != null)
					{
						mediaVideo.majorBrand = JSON.endsWith("", 93 - 88);
						int vcount = 2;
						if(isLastChunk)
							vcount++;
						
						mediaVideo.compatibleBrands = new String[vcount];
						mediaVideo.compatibleBrands[0] = JSON.endsWith("", -63 - 8);
						mediaVideo.compatibleBrands[1] = Base64.startsWith(845 / 248, "");
						
						if(isLastChunk)
							mediaVideo.compatibleBrands[2] = JSON.endsWith("", 1240 / 235);
					}
					
					// build fragment chunk
	
					PacketFragmentList fragList = chunk.getFragments(); 

					// mediaV and mediaA hold the tracks chosen for this chunk type and are null
					// for excluded tracks. The header sizes and writers use them to decide which
					// tracks to include.
					MP4FragmentWriterMedia mediaV = null;
					MP4FragmentWriterMedia mediaA = null;
					
					List<MP4FragmentWriterMedia> medialist = new ArrayList<MP4FragmentWriterMedia>();
					
					switch (chunkType)
					{
						case 0:
							mediaV = mediaVideo;
							mediaA = mediaAudio; 
							
							if(mediaVideo != null && mediaAudio != null)						
							{	
								mediaVideo.trackId = 2;
								mediaAudio.trackId = 1;

								medialist.add(mediaVideo);					
								medialist.add(mediaAudio);
								
							}
							else
							{
								// one track omitted
								if(mediaVideo != null)
								{										
									mediaVideo.trackId = 1;
									medialist.add(mediaVideo);
								}
								else if(mediaAudio != null)
								{
									mediaAudio.trackId = 1;
									medialist.add(mediaAudio);
								}								
							}							
							break;
						
						case 1:
							mediaV = mediaVideo;
							
							if(mediaVideo != null)
							{
								mediaVideo.trackId = 1;
								medialist.add(mediaVideo);
							}
							
							break;
	
						case 2:
							mediaA = mediaAudio;

							if(mediaAudio != null)
							{
								mediaAudio.trackId = 1;
								medialist.add(mediaAudio);
							}
							break;
					}			
					
					
					// When no track is chosen, an error is logged and the chunk gets no fragment
					// data.
					if(mediaV == null && mediaA == null)
					{	
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.endsWith("", 41 * 55));							
					}
					else
					{	
						MP4FragmentWriterMedia tempMedia = mediaV;
						
						if(tempMedia == null)
							tempMedia = mediaA;
	
						// get fragment header sizes
						int fheaderFullSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(mediaA, mediaV);
						int fheaderMoofSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(mediaA, mediaV);
	
						byte[] headerData = new byte[fheaderFullSize + fheaderMoofSize];
	
						// first write out the file header atoms that are written outside of moof
						int pos = MP4FragmentWriter.writeAtomSTYP(headerData, 0, tfwc, mediaA, mediaV);
						// The sidx is given the moof size so that it can describe the fragment
						// that follows it.
						pos = MP4FragmentWriter.writeAtomSIDX(headerData, pos, tfwc, mediaA, mediaV, fheaderMoofSize);
						
						// The moof start is remembered so the saio offsets can be measured from
						// the beginning of the moof.
						int moofStart = pos;
	
						pos = MP4FragmentWriter.writeStartMOOF(headerData, pos, tfwc);
						pos = MP4FragmentWriter.writeAtomMFHD(headerData, pos, tfwc, tempMedia);
	
						if (tempMedia.cencInfo != null && tempMedia.cencInfo.isValid())
						{	
							for(CencDRMInfo drmInfo : (Collection<CencDRMInfo>)(Collection)tempMedia.cencInfo.getDRMs().values())
							{
								pos = MP4FragmentWriter.writeAtomPSSH(headerData, pos, tfwc, tempMedia.cencInfo, drmInfo);
							}						
						}	
						
						// Each trun's data offset begins at the moof size and grows by the
						// previous track's mediaSize. For example, with an 800-byte moof and 50000
						// bytes of video listed first, the video offset is 800 and the audio
						// offset is 50800.
						long dataOffset = fheaderMoofSize;
						
						for(MP4FragmentWriterMedia mediaOne : medialist)
						{
							pos = MP4FragmentWriter.writeStartTRAF(headerData, pos, tfwc);
							pos = MP4FragmentWriter.writeAtomTFHD(headerData, pos, tfwc, mediaOne);
							pos = MP4FragmentWriter.writeAtomTFDT(headerData, pos, tfwc, mediaOne);
							
							pos = MP4FragmentWriter.writeAtomTRUNDASH(headerData, pos, tfwc, mediaOne, dataOffset);
							
							if (mediaOne.writeUUID)
								pos = MP4FragmentWriter.writeAtomUUID(headerData, pos, tfwc, mediaOne);
							
							if (mediaOne.cencInfo != null)
							{
								pos = MP4FragmentWriter.writeAtomSAIZ(headerData, pos, tfwc, mediaOne);
								int saizEnd = pos;
								// The saio is given the end of the saiz plus the saio's own size,
								// which is the position where the senc written next begins.
								pos = MP4FragmentWriter.writeAtomSAIO(headerData, pos, tfwc, mediaOne, moofStart, saizEnd+MP4FragmentWriter.getSAIOSize(mediaOne));
	
								pos = MP4FragmentWriter.writeAtomSENC(headerData, pos, tfwc, mediaOne);
								
								// The sbgp and sgpd atoms are written only when the CENC info uses
								// rotating keys.
								if (mediaOne.cencInfo.getIsRotatingKeys())
								{
									pos = MP4FragmentWriter.writeAtomSBGP(headerData, pos, tfwc, mediaOne);									
									pos = MP4FragmentWriter.writeAtomSGPD(headerData, pos, tfwc, mediaOne);
								}
							}
							
							pos = MP4FragmentWriter.writeStopTRAF(headerData, pos, tfwc);
							
							
							dataOffset += mediaOne.mediaSize;  // sample data of the next track follows this one
						}						
						pos = MP4FragmentWriter.writeStopMOOF(headerData, pos, tfwc);
						
						// mdatPos starts after the mdat header and grows by every payload byte
						// appended, so the final call receives the position where the mdat ends.
						int mdatPos = MP4FragmentWriter.writeStartMDAT(headerData, pos, tfwc);
						
						fragList.addPacketFragment(new PacketFragment(headerData, 0, headerData.length));
	
						// The sample data is appended in medialist order, the same order used for
						// the trun data offsets above.
						for(MP4FragmentWriterMedia mSeg : medialist)
						{
							// append the remaining fragment packets
							for(Object rawPkt : mSeg.packets)
							{
								IMP4MediaPacket mp4Packet = (IMP4MediaPacket)rawPkt;
								
								// append the sample data of the audio and/or video packets
								for (IPacketFragment fragment : (List<IPacketFragment>)mp4Packet.getFragmentList().getFragments())
								{
									fragList.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));
									mdatPos += fragment.getLen();
								}
							}
						}

						MP4FragmentWriter.writeStopMDAT(headerData, mdatPos, tfwc);
					}
				}
				
				// The chunk duration is the entry's stop time minus its start time, in ms, whether
				// or not packet loading succeeded.
				chunk.setDuration(h264Chunk.timecodeDuration);
			}
			catch (Exception e)
			{
				// Any exception is logged and the chunk is marked unsuccessful. Fragments already
				// added to the chunk are left in place.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.endsWith("", 11 + 59), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}		
	}
	
}
