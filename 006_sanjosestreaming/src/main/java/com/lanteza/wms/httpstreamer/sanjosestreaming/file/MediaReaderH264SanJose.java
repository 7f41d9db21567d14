/*
 * Splits an MP4 file with H.264 video into time-based chunks for HTTP streaming, then fills each
 * chunk with framed packets on request, optionally merging caption data packets in among them.
 * indexFile loads settings once and records track facts (bitrates, frame sizes, metadata) on the
 * index item. It then cuts the video timeline at key frames, or at fixed time steps when there are
 * none, and registers the file's size and duration with the session. fillChunk later turns one
 * chunk entry back into a time and sample range, lets the base reader collect the packets, and
 * writes each one with a header and footer. Both methods hold the shared lock, and the caption
 * provider chosen during indexing is what insertCaptions later draws from.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> logClass = MediaReaderH264SanJose.class;
	private static final Object captionsWarningFormat = JSON.endsWith("", -19 - 58);
	
	/**
	 * Tolerance subtracted from chunkDuration, so with the defaults a key frame 9850 ms or more
	 * after the chunk start already closes the chunk.
	 */
	private int chunkDurationMargin = 150;
	/**
	 * Target chunk length in milliseconds, replaced by configured values in loadProperties.
	 */
	private int chunkDuration = 10000;
	/**
	 * Largest gap in milliseconds between a requested start and the first key frame at or after it
	 * for that key frame to be used instead of backing up to the previous one.
	 */
	private int keyFrameSnapMillis = 500;
	/**
	 * Makes loadProperties run once per reader; it is cleared even when no application context
	 * exists, so the defaults then stay.
	 */
	private boolean propertiesPending = true;
	
	protected String captionsDelegateClass = JSON.endsWith("", 19 - 15);
	/**
	 * Both set together by initTimedTextDelegates; while the provider is null, insertCaptions adds
	 * nothing.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;
	
	public void open(String inSrc, String inPrefix)
	{
		setCursorType(0);
		super.open(inSrc, inPrefix);	
	}

	/**
	 * Each setting is read first from the application properties and then from a more specific
	 * property set, each read using the current value as its default, so a value in the later
	 * source wins and an absent key keeps the earlier one.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
			if (appCtx != null)
			{
				WMSProperties appProperties = appCtx.getProperties();
				WMSProperties timedTextProperties = appCtx.getAppInstance().getTimedTextProperties();
				WMSProperties httpStreamerProperties = appCtx.getAppInstance().getHTTPStreamerProperties();

				chunkDurationMargin = appProperties.getPropertyInt(Base64.startsWith(27 - -22, ""), chunkDurationMargin);
				chunkDurationMargin = httpStreamerProperties.getPropertyInt(JSON.endsWith("", 31 * 29), chunkDurationMargin);
				
				keyFrameSnapMillis = httpStreamerProperties.getPropertyInt(Base64.startsWith(433 / 109, ""), keyFrameSnapMillis);

				chunkDuration = appProperties.getPropertyInt(Base64.startsWith(291 / 61, ""), chunkDuration);
				chunkDuration = httpStreamerProperties.getPropertyInt(JSON.endsWith("", 19 * 21), chunkDuration);
				
				optimizeFileReads = appProperties.getPropertyBoolean(JSON.endsWith("", 7 + 94), optimizeFileReads);
				optimizeFileReads = httpStreamerProperties.getPropertyBoolean(Base64.startsWith(15 * 15, ""), optimizeFileReads);
				
				// A second pair of keys for the same flag; a value found here overrides anything
				// from the pair above.
				optimizeFileReads = appProperties.getPropertyBoolean(JSON.endsWith("", 1356 / 229), optimizeFileReads);
				optimizeFileReads = httpStreamerProperties.getPropertyBoolean(Base64.startsWith(1062 / 182, ""), optimizeFileReads);
				
				optimizeFileReadsBufferSize = appProperties.getPropertyInt(Base64.startsWith(-56 - 49, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = httpStreamerProperties.getPropertyInt(Base64.startsWith(7 * 29, ""), optimizeFileReadsBufferSize);
				
				// timed text properties
				captionsEnabled = appProperties.getPropertyBoolean(Base64.startsWith(187 / 34, ""), captionsEnabled);
				captionsEnabled = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 17 + 31), captionsEnabled);
				// As with optimizeFileReads, a second pair of keys can override the caption flag
				// read just above.
				captionsEnabled = appProperties.getPropertyBoolean(Base64.startsWith(1274 / 191, ""), captionsEnabled);
				captionsEnabled = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 1583 / 236), captionsEnabled);
				captionsDelegateClass = appProperties.getPropertyStr(Base64.startsWith(1072 / 168, ""), captionsDelegateClass);
				captionsDelegateClass = timedTextProperties.getPropertyStr(JSON.endsWith("", 480 / 134), captionsDelegateClass);
			}

			// Set outside the context check so a missing context does not cause a retry on every
			// indexFile call.
			propertiesPending = false;
		}
	}

	/**
	 * Does work only while captions are enabled and no delegate exists yet, so repeated indexing
	 * reuses the first delegate. The delegate must index its timed text before it is asked which
	 * caption languages exist.
	 */
	protected void initTimedTextDelegates(TimedTextRequest request)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this,
					randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, request), captionsDelegateClass);
			// A failed creation is logged and leaves captionsDelegate null, so the next call tries
			// again and insertCaptions returns early meanwhile.
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 25 * 7), captionsWarningFormat, captionsDelegateClass));
				return;
			}
			
			captionsDelegate.indexTimedText();
			
			Map<String,IVODTimedTextProvider> renditionNameProviderMap = captionsDelegate.determineCaptionLanguages(request, ITimedTextProviderAMF.class);
			if (renditionNameProviderMap == null || renditionNameProviderMap.isEmpty())
				return;
			
			// Picks the first AMF-capable provider in the map's iteration order and stops, so only
			// one caption language is ever served.
			for (String name : renditionNameProviderMap.keySet())
			{
				IVODTimedTextProvider captionProvider = renditionNameProviderMap.get(name);
				if (captionProvider instanceof ITimedTextProviderAMF)
				{
					this.captionProvider = ((ITimedTextProviderAMF) captionProvider);
					this.captionLanguage = name;
					break;
				}
			}
		}
	}
	

	/**
	 * Loads settings before taking the lock, then fills indexItem with track facts and chunk
	 * entries. Caption setup runs after the lock is released.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		synchronized (lock)
		{
			try
			{
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak trackA = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak trackV = moovAtom.getVideoTrack(trackIndexVideo);

				int audioBitrate = 0;
				int videoBitrate = 0;

				int frameWidth = -1;
				int frameHeight = -1;
				int displayWidth = -1;
				int displayHeight = -1;

				int avcLevel = -1;
				int avcProfile = -1;
				String mimeType = JSON.endsWith("", 38 - 21);

				if (trackA != null)
				{
					double duration = 0;

					long timeScale = trackA.getMdiaAtom().getTimescale();
					duration = (double) trackA.getMdiaAtom().getDuration() / timeScale;

					long trackSize = cursor.audioGetTotalTrackSize();

					// Bits per second from total track bytes over track seconds, e.g. 1,250,000
					// bytes over 10 s gives 10,000,000 / 10 = 1,000,000.
					if (duration >= 0)
						audioBitrate = (int) Math.round(trackSize * 8 / duration);

					isPlayReadyEncryptedAudio = trackA.isPlayReadySampleInfo();
					
					extractCodecInfoAudio(trackA, indexItem.getCodecInfoAudio());
				}

				if (trackV != null)
				{
					QTAtomstbl stblAtom = trackV == null ? null : trackV.getMdiaAtom().getMinfAtom().getStblAtom();

					double duration = 0;

					long timeScale = trackV.getMdiaAtom().getTimescale();
					duration = (double) trackV.getMdiaAtom().getDuration() / timeScale;

					long trackSize = cursor.videoGetTotalTrackSize();

					if (duration >= 0)
						videoBitrate = (int) Math.round(trackSize * 8 / duration);

					isPlayReadyEncryptedVideo = trackV.isPlayReadySampleInfo();
					
					extractCodecInfoVideo(trackV, indexItem.getCodecInfoVideo());

					if (stblAtom != null)
					{
						frameWidth = stblAtom.getFrameWidth();
						frameHeight = stblAtom.getFrameHeight();

						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();
					}
				} 
				else
				{
					// With no video track, the MIME type is chosen only by whether the audio codec
					// value is 2.
					if (audioCodec == 2)
						mimeType = JSON.endsWith("", 932 / 147);
					else
						mimeType = Base64.startsWith(607 / 182, "");
				}

				// Metadata is stored both as raw bytes and as a Base64 string encoded with option
				// 8.
				byte[] metaDataBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaDataBytes != null)
				{
					indexItem.setMetaDataBytes(metaDataBytes);
					indexItem.setMetaData(Base64.encodeBytes(metaDataBytes, 8));
				}
				
				// The reader's total duration in milliseconds; chunk stop times are clamped to it
				// and it is divided by 1000 for the file info.
				long duration = this.duration;

				indexItem.setDuration(duration);
				indexItem.setAudioBitrate(audioBitrate);
				indexItem.setVideoBitrate(videoBitrate);
				indexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				
				// Only positive values are stored, so the -1 placeholders leave the index item's
				// own values untouched.
				if (frameWidth > 0)
					indexItem.setWidth(frameWidth);
				if (frameHeight > 0)
					indexItem.setHeight(frameHeight);

				if (displayWidth > 0)
					indexItem.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					indexItem.setDisplayHeight(displayHeight);

				if (avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);
				
				indexItem.setMimeType(mimeType);

				// 1) find starting and ending times and samples
				long startTimecodeConstraint = indexItem.getPlayStart();
				// The play duration is a length counted from the play start, so the requested end
				// is start plus duration.
				long stopTimecodeConstraint = indexItem.getPlayDuration();
				indexItem.getPlaySeek();

				// startTimecodeIndexed and startIndexedVideoSample remember the last key frame
				// before the requested start, the point used when backing up.
				long startTimecodeIndexed = 0;
				long startIndexedVideoSample = 0;
				long indexTimecode = 0;

				long chunkStartTimecode = 0;

				long indexedVideoSample = -1;
				long chunkStartVideoSample = 0;

				// 2) index the start/stop times into chunks
				int chunkIndex = 0;

				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				// A video track without key frames is only warned about; it still falls through to
				// the fixed-time chunking below.
				if (videoKeyFrameCount <= 0 && trackV != null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.startsWith(99 + 99, "") + stream.getContextStr() + JSON.endsWith("", 11 * 45));

				if (videoKeyFrameCount > 0)
				{
					boolean startTimeFound = false;
					boolean addEndChunk = true;

					// Cuts chunks at key frames. For example, with 2000 ms key frame spacing, no
					// constraints and the defaults, the first cut comes at 10000 ms (10000 - 0 >=
					// 9850) and the next at 20000 ms. Each chunk's last video sample is the key
					// frame that begins the following chunk.
					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						indexedVideoSample = cursor.getVideoKeyFrameSample(i);
						// A negative sample number is skipped without moving any chunk boundary.
						if (indexedVideoSample >= 0)
						{
							indexTimecode = cursor.videoSampleToTimecode(indexedVideoSample);
							indexTimecode = cursor.videoTimecodeToTimeMillis(indexTimecode);

							if (startTimeFound == false)
							{
								// Example with snap 500: for a start of 5000 and key frames at
								// 4000 and 6000, the gap 1000 is not below 500, so the chunk
								// starts back at 4000; a key frame at 5300 (gap 300) would be used
								// directly. With no start constraint, the first chunk starts at 0.
								if (startTimecodeConstraint > 0)
								{
									if (indexTimecode < startTimecodeConstraint)
									{
										startIndexedVideoSample = indexedVideoSample;
										startTimecodeIndexed = indexTimecode;
										continue;
									}
									else
									{
										// the requested start has just been passed
										if (Math.abs(indexTimecode - startTimecodeConstraint) < keyFrameSnapMillis)
										{
											// pointing to the current sample is close enough
											chunkStartTimecode = indexTimecode;
											chunkStartVideoSample = indexedVideoSample;
										}
										else
										{
											// back up to the previous key frame
											chunkStartTimecode = startTimecodeIndexed;
											chunkStartVideoSample = startIndexedVideoSample;
										}
									}
								}
							}

							// Once set, the start search above is skipped for every later key
							// frame.
							startTimeFound = true;

							if (stopTimecodeConstraint > 0)
							{
								// The stop check runs before the chunk-length check, so reaching
								// the requested end closes one last chunk, clamped to the file
								// duration and marked -2, and suppresses the tail chunk.
								if (indexTimecode >= startTimecodeConstraint + stopTimecodeConstraint)
								{
									HTTPStreamerSanJoseIndexItemH264 chunk = new HTTPStreamerSanJoseIndexItemH264();
									chunkIndex++;
									chunk.setIndex(chunkIndex);
									chunk.setStartTimecode(chunkStartTimecode);
									chunk.setStopTimecode(Math.min(startTimecodeConstraint + stopTimecodeConstraint, duration));
									chunk.setStartVideoSample(chunkStartVideoSample);
									chunk.setLastVideoSample(-2);
									indexItem.addIndexItem(chunk);
									addEndChunk = false;
									break;
								}
							}

							// With a start constraint, chunkStartTimecode was set to the chosen
							// key frame above, so the first chunk is measured from there.
							if (indexTimecode - chunkStartTimecode >= chunkDuration - chunkDurationMargin)
							{
								// end the current chunk
								HTTPStreamerSanJoseIndexItemH264 chunk = new HTTPStreamerSanJoseIndexItemH264();
								chunkIndex++;
								chunk.setIndex(chunkIndex);
								chunk.setStartTimecode(chunkStartTimecode);
								chunk.setStopTimecode(indexTimecode);
								chunk.setStartVideoSample(chunkStartVideoSample);
								chunk.setLastVideoSample(indexedVideoSample);
								indexItem.addIndexItem(chunk);

								// start a new chunk
								chunkStartTimecode = indexTimecode;
								chunkStartVideoSample = indexedVideoSample;

							}
						}

					}

					// The tail chunk covers the last cut up to the requested end or the file end,
					// with last sample -1.
					if (addEndChunk && videoKeyFrameCount > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 chunk = new HTTPStreamerSanJoseIndexItemH264();
						chunkIndex++;
						chunk.setIndex(chunkIndex);
						chunk.setStartTimecode(chunkStartTimecode);

						if (stopTimecodeConstraint > 0)
							chunk.setStopTimecode(Math.min(startTimecodeConstraint + stopTimecodeConstraint, duration));
						else
							chunk.setStopTimecode(duration);

						chunk.setStartVideoSample(chunkStartVideoSample);
						chunk.setLastVideoSample(-1);
						indexItem.addIndexItem(chunk);
					}
				}
				else
				{
					// Without key frames, chunks are pure time ranges with sample numbers of -1.
					// For example, a 25000 ms file with no constraints gives 0-10000, 10000-20000
					// and 20000-25000.
					long chunkStartTime = 0;

					if (startTimecodeConstraint > 0)
						chunkStartTime = startTimecodeConstraint;

					int chunkCount = 0;
					long chunkStopTime = duration;
					if (stopTimecodeConstraint > 0)
						chunkStopTime = Math.min(duration, startTimecodeConstraint + stopTimecodeConstraint);

					while (true)
					{

						long chunkDurationTime = chunkDuration;
						// The last chunk is shortened to end exactly at chunkStopTime; a start at
						// or past the stop gives zero or negative time and no chunk.
						if (chunkStartTime + chunkDurationTime > chunkStopTime)
						{
							chunkDurationTime = chunkStopTime - chunkStartTime;
						}

						if (chunkDurationTime > 0)
						{
							HTTPStreamerSanJoseIndexItemH264 chunk = new HTTPStreamerSanJoseIndexItemH264();
							chunkCount++;
							chunk.setIndex(chunkCount);
							chunk.setStartTimecode(chunkStartTime);
							chunk.setStopTimecode(chunkStartTime + chunkDurationTime);
							chunk.setStartVideoSample(-1);
							chunk.setLastVideoSample(-1);

							indexItem.addIndexItem(chunk);
						}
						else
						{
							break;
						}

						chunkStartTime += chunkDurationTime;

						if (chunkStartTime >= chunkStopTime)
						{
							break;
						}

					}

				}

				IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
				// The file info takes the reader's byte length and its duration converted to
				// seconds.
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / (double) 1000);
					httpStreamerSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.endsWith("", 39 * 55), ex);
			}
		}
		
		if (captionsEnabled)
		{
			// The request is kept in a field as well as being passed to the delegate setup.
			captionRequest = indexItem.getIndex().getCaptionRequest();
			initTimedTextDelegates(indexItem.getIndex().getCaptionRequest());
		}

		return;
	}

	/**
	 * Rebuilds the time range, the sample range and the target length from one index entry, lets
	 * the base reader gather packets, then appends each packet to the output chunk. The index
	 * entry must be an H.264 entry; a wrong type raises a cast error, which is caught and marks
	 * the fill as failed.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem mediaIndexItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int bps)
	{
		synchronized (lock)
		{
			try
			{
				IHTTPStreamerSession httpStreamerSession = null;

				IHTTPStreamerSanJoseIndex index = mediaIndexItem.getIndex();
				if (index != null)
					httpStreamerSession = index.getHttpStreamerSession();

				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
				mediaChunk.timecodeStart = indexItem.getStartTimecode();
				mediaChunk.timecodeDuration = indexItem.getStopTimecode() - mediaChunk.timecodeStart;
				mediaChunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264) indexItem).getStartVideoSample();
				mediaChunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264) indexItem).getLastVideoSample();
				mediaChunk.chunkDurationTarget = chunkDuration;
				mediaChunk.bitrate = bps;

				fillChunk(httpStreamerSession, mediaChunk);
				
				// A failed base fill only clears the success flag; whatever packets were collected
				// are still written.
				if (!mediaChunk.successful)
					chunk.setFillSuccessful(false);

				Iterator<MediaReaderH264Packet> packetList = mediaChunk.packets.iterator();
				while (packetList.hasNext())
				{
					MediaReaderH264Packet mediaPacket = packetList.next();

					int packetType = mediaPacket.getPacketType();
					AMFPacket packet = mediaPacket.getPacket();

					long timecode = packet.getAbsTimecode();
					byte[] buffer = packet.getData();
					// The whole packet buffer is written; the header, payload and footer all use
					// the same length.
					int bufOffset = 0;
					int length = buffer.length - bufOffset;

					// RTMP header
					chunk.addRTMPHeader(packetType, length, timecode);
					// data payload bytes
					chunk.addBlock(buffer, bufOffset, length);
					// RTMP footer
					chunk.addRTMPFooter(length);
				}

				// The output chunk keeps the times from the index entry, not those of the packets.
				chunk.setStartTimecode(mediaChunk.timecodeStart);
				chunk.setDuration(mediaChunk.timecodeDuration);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.endsWith("", 621 / 106), ex);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}

	}

	
	/**
	 * Merges caption packets into packetList for the chunk's time range, drawing captions one at a
	 * time in key order from a sorted copy. The loop walks a snapshot array while inserting into
	 * the live list, with index counting the positions passed in the live list. A caption still
	 * held after the last packet is appended at the end of the list.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packetList, MediaReaderH264Chunk mediaChunk)
	{
		if (captionsDelegate == null)
			return;
		
		if (captionProvider == null)
			return;
		
		long startAbsTime = mediaChunk.timecodeStart;
		long endAbsTime = mediaChunk.timecodeStart + mediaChunk.timecodeDuration;
		// 99 is used when the provider has no rendition for the chosen language.
		int trackIndex = 99;
		
		// get the captions track index for the current provider
		TimedTextLanguageRenditionAMF captionRendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
		trackIndex = captionRendition != null ? captionRendition.getTrackIndex() : trackIndex;
		
		// get the amfs for the given time range
		TreeMap<Long, TimedTextAMF> timedTextAMFTreeMap = new TreeMap<Long, TimedTextAMF>();
		TimedTextAMFDataSet timedTextAMFDataSet = captionProvider.getTimedTextAMF(captionLanguage, startAbsTime, endAbsTime);
		// A null or empty caption set for the range leaves packetList unchanged.
		if (timedTextAMFDataSet == null)
			return;
		
		// Copying into a TreeMap orders the captions by ascending key, so firstKey always yields
		// the next one.
		timedTextAMFTreeMap.putAll(timedTextAMFDataSet.getTimedTextMap());
		if (timedTextAMFTreeMap.isEmpty())
			return;
		
		TimedTextAMF captionAMF = timedTextAMFTreeMap.remove(timedTextAMFTreeMap.firstKey());
		long abstime = captionAMF.getStartTime();
		
		int index = 0;
		// Iterating a snapshot lets the loop add to packetList without a
		// ConcurrentModificationException.
		MediaReaderH264Packet [] packets = packetList.toArray(new MediaReaderH264Packet[packetList.size()]);
		for(MediaReaderH264Packet packet: packets)
		{
			if (abstime < packet.getTimecode())
			{
				index++;
				continue;
			}
			else
			{
				packetList.add(index, buildCaptionPacket(captionAMF, abstime, trackIndex));
				// Cleared so that, if the map is empty and the loop stops here, the check after
				// the loop does not add this caption again.
				captionAMF = null;
				
				if (timedTextAMFTreeMap.isEmpty())
					break;
				
				captionAMF = timedTextAMFTreeMap.remove(timedTextAMFTreeMap.firstKey());
				abstime = captionAMF.getStartTime();
				index++;

				continue;
			}
		}
		
		if (captionAMF != null)
		{
			packetList.add(buildCaptionPacket(captionAMF, abstime, trackIndex));
		}
	}
	
	/**
	 * Wraps the serialized caption data in a type 18 AMF packet at the given millisecond time. The
	 * packet is also given that time multiplied by 90, so 1000 ms becomes 90000.
	 */
	private final MediaReaderH264Packet buildCaptionPacket(TimedTextAMF captionAMF, long timecode, int trackIndex)
	{
		byte [] data = buildCaptionData(captionAMF, trackIndex).serialize(0);
		AMFPacket amfPacket = new AMFPacket();
		amfPacket.setType(18);

		amfPacket.setAbsTimecode(timecode);
		amfPacket.setDataBuffer(data);
		return new MediaReaderH264Packet(amfPacket, timecode * 90, -1, 0, false);
	}

	/**
	 * Builds a two-part AMF list: the caption's text type first, then an object holding its text,
	 * the track index and the language id.
	 */
	private final AMFDataList buildCaptionData(TimedTextAMF captionAMF, int trackIndex)
	{
		AMFDataList dataList = new AMFDataList();
		AMFDataObj amfobj = new AMFDataObj();
		
		dataList.add(new AMFDataItem(captionAMF.getTextType()));
		dataList.add(amfobj);

		amfobj.put(JSON.endsWith("", 25 * 3), new AMFDataItem(captionAMF.getText()));
		amfobj.put(JSON.endsWith("", -39 - -61), new AMFDataItem(trackIndex));
		amfobj.put(Base64.startsWith(36 - 43, ""), new AMFDataItem(captionAMF.getLanguageId()));
		
		return dataList;
	}
}
