/*
 * Builds the Smooth Streaming index for an MP4 file and serves its fragments. indexEntry walks the
 * file's audio samples and video key frames once and fills two sorted maps on the index entry.
 * Each map is keyed by a time offset in ten-millionths of a second, and each value records where a
 * fragment starts. It also fills the media info and bitrates. getAudioFragment and
 * getVideoFragment later look up one map entry, read the packets up to the next entry, and
 * optionally apply PlayReady encryption. createAudioFragment and createVideoFragment then pack
 * those packets into a moof/mdat byte layout. Index building and packet reading run under the
 * shared base-class lock; box assembly runs after the lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.stream.MediaReaderEncInfo;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Relies on state inherited from the base reader: the lock, container, cursor, file streams, track
 * indexes and codec ids. All of it must be set by open before indexEntry or either fragment getter
 * is called.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	/**
	 * Class-wide defaults; each instance copies them into its own fields below, so changing one of
	 * those fields affects only that reader.
	 */
	public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10000;
	public static final int ENCODINGSLOP = 100;
	public static final int BITRATESAMPLES = 1000;
	public static final int PLAYREADY_BUFFERSIZE = 2048;
	
	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	private int playlistMinChunkCount = PLAYLISTCHUNKCOUNT;
	
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Allowed gap, in milliseconds, between the requested play start and the first key frame at or
	 * after it; a larger gap makes the index also start one key frame earlier.
	 */
	protected int playStartTolerance = 500;
	
	/**
	 * Stays true until init has read its properties once; it is cleared only when an application
	 * context was available.
	 */
	protected boolean init = true;
	
	/**
	 * Extends the base crypto holder with the sample description index, a key-frame flag and the
	 * Smooth Streaming packet the bytes belong to.
	 */
	class HTTPCryptoHolderSmooth extends HTTPCryptoHolder
	{
		/**
		 * Starts at -1 and is overwritten by the constructor.
		 */
		public long sampleDesc = -1;
		public SmoothStreamingMediaPacket pendingFrame = null;
		public boolean isKey = false;
		
		public HTTPCryptoHolderSmooth(long offset, long sampleDesc, boolean isKey, int size, byte content[], int offsetWithinContent, int lengthWithinContent, SmoothStreamingMediaPacket pendingFrame)
		{
			super(offset, size, content, offsetWithinContent, lengthWithinContent);
			this.sampleDesc = sampleDesc;
			this.isKey = isKey;
			this.pendingFrame = pendingFrame;
		}
	}
	
	/**
	 * The track-open flags must be set before super.open, so the base reader opens only the tracks
	 * this Smooth Streaming reader was asked to serve.
	 */
	@Override
	public void open(String appName, String streamName) 
	{
		openVideoTrack = isSmoothVideo;
		openAudioTrack = isSmoothAudio;
		
		setCursorType(0);
		
		super.open(appName, streamName);
	}

	/**
	 * Reads the file-read tuning settings at most once per reader. If the index has no application
	 * context, the method returns with init still true, so a later call tries again.
	 */
	public void init(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		if (!init)
			return;
		
		IHTTPStreamerSmoothStreamerIndex streamerIndex = indexEntry.getStreamerIndex();
		IHTTPStreamerApplicationContext applicationContext = streamerIndex.getAppContext();
		if (applicationContext == null)
			return;
		
		WMSProperties appProperties = applicationContext.getProperties();
		WMSProperties httpProps = applicationContext.getAppInstance().getHTTPStreamerProperties();
		
		// Each lookup passes the current value as its default, so the value read last wins.
		// Application properties are read first and the HTTP streamer properties second, so the
		// latter override the former.
		optimizeFileReads = appProperties.getPropertyBoolean(Base64.startsWith(780 / 162, ""), optimizeFileReads);
		optimizeFileReads = httpProps.getPropertyBoolean(Base64.startsWith(9 + 109, ""), optimizeFileReads);
		optimizeFileReads = appProperties.getPropertyBoolean(JSON.endsWith("", 114 - 43), optimizeFileReads);
		optimizeFileReads = httpProps.getPropertyBoolean(Base64.startsWith(1479 / 213, ""), optimizeFileReads);
		optimizeFileReadsBufferSize = appProperties.getPropertyInt(Base64.startsWith(-12 - -27, ""), optimizeFileReadsBufferSize);
		optimizeFileReadsBufferSize = httpProps.getPropertyInt(JSON.endsWith("", 3 - -23), optimizeFileReadsBufferSize);
	
		init = false;
	}
	
	/**
	 * Fills the index entry in a single pass: audio fragments and audio media info first, then
	 * video fragments and video media info. Any exception is logged and leaves the entry partly
	 * filled.
	 */
	@Override
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		init(indexEntry);
		
		synchronized(lock)
		{
			try
			{
				long playStart = indexEntry.getPlayStart();
				long playDuration = indexEntry.getPlayDuration();
				
				@SuppressWarnings("unused")
				long seekFrom = indexEntry.getPlaySeek();
				
				QTAtommoov moovAtom = container.getMoovAtom();

				// The PlayReady info comes straight from the moov box, so it is recorded even when
				// neither track is indexed.
				indexEntry.setPlayReadyMediaInfo(moovAtom.getPlayReadyInfo());
				
				QTAtomtrak audioTrackAtom = moovAtom.getAudioTrack(trackIndexAudio);
				
				// Audio is indexed only when the file has the selected audio track and the entry
				// asks for audio; otherwise the entry is marked as having no audio.
				if (audioTrackAtom != null && indexEntry.isAudio())
				{
					SmoothStreamingMediaInfoAudio mediaInfo = indexEntry.getMediaInfoAudio();
					
					double durationSec = 0;
					long trackTimeScale = 0;
					long trackDuration = 0;
					int entryBitrate = 0;

					trackTimeScale = audioTrackAtom.getMdiaAtom().getTimescale();
					trackDuration = audioTrackAtom.getMdiaAtom().getDuration();

					durationSec = (double) trackDuration / (double) trackTimeScale;

					if (durationSec >= 0)
					{
						// Average bitrate is total track bytes times 8, divided by the track
						// length in seconds. For example, 1,500,000 bytes over a 60-second track
						// gives 200,000 bits per second.
						entryBitrate = (int) Math.round((cursor.audioGetTotalTrackSize() * 8) / durationSec);
						mediaInfo.setAudioBitrate(entryBitrate);
						indexEntry.setEntryBitrateAudio(entryBitrate);

					}

					// Recording whether the track carries PlayReady sample info must happen before
					// isPlayReadyDecryptRequired is consulted, because the entry's decrypt flag is
					// taken from it.
					isPlayReadyEncryptedAudio = audioTrackAtom.isPlayReadySampleInfo();
					indexEntry.setPlayReadyDecrypt(isPlayReadyDecryptRequired());

					extractCodecInfoAudio(audioTrackAtom, indexEntry.getCodecInfoAudio());
					
					// Track duration is stored in ten-millionths of a second; a fragment getter
					// uses it as the end of the last fragment when no explicit end was set.
					mediaInfo.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(trackDuration));

					// Map keys are offsets from the first indexed timecode, so the first fragment
					// is always key 0. Values keep the absolute timecode and the sample number.
					SortedMap<Long, Object> sortedMap = new TreeMap<Long, Object>();
					indexEntry.setAudioFrags(sortedMap);

					long sampleCount = cursor.getAudioSampleCount();
					long firstTimecode = -1;
					// With no play start, an entry at time 0, sample 0 is added up front and
					// firstTimecode is fixed at 0. With a play start, the start time is taken from
					// the shared streamer index instead.
					if (sampleCount >= 0)
					{
						long fragStartTimecode = 0;
						long playStartTimecode = 0;
						if (playStart > 0)
						{
							playStartTimecode = indexEntry.getStreamerIndex().getIndexVideoStartTimecode();
						}
						else
						{
							firstTimecode = 0;
							sortedMap.put(0L, new SmoothStreamerIndexAudioFrag(0L, 0L));
						}

						boolean isStarted = false;
						long sampleNumber = 0;
						long audioTimeScale = cursor.getAudioTimescale();

						long audioTimecode = 0;
						long audioTimecodeSL = 0;
						long audioTimeMillis = 0;

						// last sample before the play start
						long lastSampleNumber = 0;
						long lastTimecode = 0;
						long lastTimeMillis = 0;

						// used to recalculate timecodes of AAC tracks whose timescale
						// differs from the sample rate of the codec config
						long timeScaleBase = -1; // sample rate the sample position is counted in
						// Together with timeScaleBase, this counts sample positions in the codec's
						// own sample rate, so AAC timecodes can be rebuilt exactly when the track
						// timescale differs.
						long timeScale = -1; // sample position of the current sample
						long prevAudioSampleDesc = -1;
						long cursorTimescale = -1; // sample rate from the codec config
						long sampleCountInSampleDescription = -1; // samples per frame from the codec config

						// Visits every sample except the last one.
						for (sampleNumber = 0; sampleNumber < sampleCount - 1; sampleNumber += 1)
						{
							audioTimecode = cursor.audioSampleToTimecode(sampleNumber);
							audioTimeMillis = cursor.audioTimecodeToTimeMillis(audioTimecode);
							audioTimecodeSL = cursor.audioTimecodeToTimeSL(audioTimecode);
							
							long audioSampleDesc = cursor.getSampleDesc();
							
							// The AAC config is decoded again only when the sample description
							// changes, which gives the codec sample rate and the number of samples
							// per frame.
							if (audioCodec == 10 && prevAudioSampleDesc != audioSampleDesc)
							{
								byte[] codecConfig = getAudioCodecConfig(audioSampleDesc);
								if (codecConfig != null)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										cursorTimescale = aacFrame.getSampleRate();
										sampleCountInSampleDescription = aacFrame.getSampleCount();
									}
								}
								prevAudioSampleDesc = audioSampleDesc;
							}
							
							// Rebuilding applies only to codec 10 when a decoded sample rate
							// exists and differs from the track timescale.
							if (audioCodec == 10 && (cursorTimescale > 0 && audioTimeScale != cursorTimescale))
							{
								
								// On the first sample, or after the codec sample rate changes, the
								// position is reset from the millisecond time. For example, 1000
								// ms at 48000 Hz gives position 48000.
								if (timeScaleBase == -1 || timeScaleBase != cursorTimescale)
								{
									timeScaleBase = cursorTimescale;
									timeScale = (long)Math.round(audioTimeMillis * timeScaleBase / 1000.0);
								}
								else
								{
									// Each later sample advances by one frame. If the rebuilt time
									// drifts more than 1 ms from the track's millisecond time, the
									// position is reset. Otherwise the rebuilt position sets the
									// timecode. For example, 48000 + 1024 = 49024 gives 1021 ms,
									// and 49024 * 10000000 / 48000 = 10213333.
									timeScale += sampleCountInSampleDescription;
									long playTime = (int) Math.abs(Math.round(timeScale * 1000.00 / timeScaleBase ) - audioTimeMillis);
									if (playTime > 1)
									{
										timeScale = (long)Math.round(audioTimeMillis * timeScaleBase / 1000.0);
									}
									else
									{
										audioTimecodeSL = timeScale * 10000000 / timeScaleBase;
									}
								}
							}
							
							// With a play start set, samples before it only record the last sample
							// seen, until the first sample at or after the start appears. That
							// first sample opens the index.
							if (!isStarted && playStart > 0)
							{
								if (audioTimeMillis < playStartTimecode)
								{
									lastSampleNumber = sampleNumber;
									lastTimecode = audioTimecode;
									lastTimeMillis = audioTimeMillis;
									continue;
								}

								long delta = Math.abs(audioTimeMillis - playStartTimecode);

								// Whichever of the two samples lies nearer the start is used. For
								// a start of 10000 ms, a previous sample at 9990 and a current one
								// at 10013, the previous sample is nearer (10 < 13), so its sample
								// number and time are used.
								if (Math.abs(lastTimeMillis - playStartTimecode) < delta)
								{
									sampleNumber = lastSampleNumber;
									audioTimecode = lastTimecode;
									audioTimeMillis = lastTimeMillis;
								}

								if (firstTimecode < 0)
									firstTimecode = audioTimecodeSL;

								sortedMap.put(audioTimecodeSL - firstTimecode, new SmoothStreamerIndexAudioFrag(audioTimecodeSL, sampleNumber));
								fragStartTimecode = audioTimeMillis;
							}
							// From here on, the play-start branch is skipped and samples are
							// handled only by the duration and fragment-length checks.
							isStarted = true;

							// Past the play window, the last fragment gets an explicit end,
							// converted from milliseconds by multiplying by 10000. For example, a
							// start of 10000 ms and a duration of 30000 ms give 400,000,000.
							if (playDuration > 0 && audioTimeMillis >= (playStart + playDuration))
							{
								if (sortedMap.size() > 0)
								{
									SmoothStreamerIndexBaseFrag avf = (SmoothStreamerIndexBaseFrag) sortedMap.get(sortedMap.lastKey());
									avf.endTimecode = (playStart + playDuration) * 10000L;
								}

								break;
							}

							// A new fragment begins once at least audioFragmentDuration
							// milliseconds have passed since the last one began. At the 2000 ms
							// default, with frames about 23 ms apart, the next entry lands on the
							// first sample at or after 2000 ms.
							if ((audioTimeMillis - fragStartTimecode) >= audioFragmentDuration)
							{
								if (firstTimecode < 0)
									firstTimecode = audioTimecodeSL;

								sortedMap.put(audioTimecodeSL - firstTimecode, new SmoothStreamerIndexAudioFrag(audioTimecodeSL, sampleNumber));
								fragStartTimecode = audioTimeMillis;
							}
						}
					}

					// Stays null when the codec matches no branch below or its config cannot be
					// read; it is stored on the media info either way.
					byte waveFormatEx[] = null;

					// Stream-level audio info is taken from the config of sample description 0
					// only, even when the per-sample loop saw other descriptions.
					if (audioCodec == 10)
					{
						byte codecConfig[] = getAudioCodecConfig(0);
						if (codecConfig != null)
						{
							waveFormatEx = AACUtils.codecConfigToWaveFormatEX(codecConfig, 0, codecConfig.length);
							AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (frame != null)
							{
								mediaInfo.setAudioSamplingRate(frame.getSampleRate());
								mediaInfo.setAudioChannels(frame.getChannels());
								mediaInfo.setAudioBitsPerSample(16);
								// Packet size is channels times 2 bytes, matching the fixed 16
								// bits per sample; stereo gives 4.
								mediaInfo.setAudioPacketSize(frame.getChannels() << 1);
							}
							mediaInfo.setAudioFourCC(Base64.startsWith(76 + 42, ""));
							mediaInfo.setAudioTag(JSON.endsWith("", 37 - -59));
						}
					}
					else if (audioCodec == 1)
					{
						QTAtomstbl stblAtom = (audioTrackAtom == null) ? null : audioTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
						if (stblAtom != null)
						{
							boolean isDEC3 = false;
							// The dac3 box is tried first; only when it is absent is the dec3 box
							// used. The dec3 case is then flagged for the frame parser and for the
							// FourCC choice.
							byte codecConfig[] = stblAtom.getDAC3Data();
							if (codecConfig == null)
							{
								codecConfig = stblAtom.getDEC3Data();
								isDEC3 = true;
							}

							if (codecConfig != null)
							{
								AC3Frame frame = AC3Utils.boxToAC3Frame(codecConfig, 0, codecConfig.length, isDEC3);
								if (frame != null)
								{
									waveFormatEx = AC3Utils.ac3FrameToSmoothPrivateData(frame, codecConfig);
									// A separate cursor is created for this track, so the shared
									// cursor's position is left alone while the size is read.
									QTMediaCursor ac3Cursor = new QTMediaCursor(audioTrackAtom);
									mediaInfo.setAudioSamplingRate(frame.getSampleRate());
									mediaInfo.setAudioChannels(frame.getChannels());
									mediaInfo.setAudioBitsPerSample(16);
									mediaInfo.setAudioPacketSize((int) ac3Cursor.getSize());
									mediaInfo.setAudioFourCC(isDEC3 ? JSON.endsWith("", 7 - -8) : Base64.startsWith(11 - 37, ""));
									mediaInfo.setAudioTag(Base64.startsWith(462 / 124, ""));
								}
							}
						}
					}
					else if (audioCodec == 2)
					{
						// For codec 2, media info comes from the first audio sample (type 8) of at
						// least 4 bytes that can be read in full. Those 4 bytes are parsed as a
						// frame header.
						boolean isFrameSet = false;
						while (true)
						{
							int type = cursor.getCurrentType();
							cursor.getSample();
							if (type == 8)
							{
								long sampleFileLoc = 0;
								int sampleSize = 0;
								byte[] sampleData = null;

								sampleFileLoc = cursor.getFileLoc();
								sampleSize = (int) cursor.getSize();
								if (sampleSize >= 4)
								{
									sampleData = new byte[sampleSize];
									int readBytes = 0;
									// The shared file stream is locked for the seek and the read
									// together, so no other thread can move the stream between the
									// two calls.
									synchronized (videoFileStream)
									{
										videoFileStream.seek(sampleFileLoc);
										readBytes = videoFileStream.read(sampleData, 0, sampleSize);
									}
									// A short read discards the sample, and the loop moves on to
									// the next one.
									if (readBytes != sampleSize)
										sampleData = null;
								}

								if (sampleData != null)
								{
									byte[] headerData = new byte[4];
									System.arraycopy(sampleData, 0, headerData, 0, headerData.length);

									waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(headerData);

									MP3HeaderData mp3Header = new MP3HeaderData();
									// A zero sync word means the header was not recognised. In
									// that case sampling rate, channels and packet size are left
									// unset, but the FourCC, tag and the found flag are still set.
									int syncWord = MP3BufferedDecoder.syncHeader((byte) 0, headerData, mp3Header);
									if (syncWord != 0)
									{
										int channels = 2;
										MP3BufferedDecoder.decodeHeader(syncWord, 0, mp3Header);
										int samplingRate = MP3BufferedDecoder.frequency(mp3Header);
										// Header mode 3 gives one channel; modes 0, 1 and 2 keep
										// the default of two.
										switch (mp3Header.h_mode)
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

										mediaInfo.setAudioSamplingRate(samplingRate);
										mediaInfo.setAudioChannels(channels);
										mediaInfo.setAudioBitsPerSample(16);
										mediaInfo.setAudioPacketSize(channels << 1);
									}

									mediaInfo.setAudioFourCC(Base64.startsWith(93 - 25, ""));
									// The tag depends on the header's layer field: one value below
									// 3, another otherwise.
									mediaInfo.setAudioTag(mp3Header.h_layer < 3 ? JSON.endsWith("", 81 + 113) : Base64.startsWith(20 - 1, ""));
									isFrameSet = true;
								}
							}

							// The loop ends after the first usable sample or at the end of the
							// track. In both cases rewind() runs, so later reads start from the
							// beginning again.
							cursor.moveNextSample();
							if (isFrameSet || cursor.isAtEnd())
							{
								rewind();
								break;
							}
						}
					}
					mediaInfo.setAudioWaveFormatEx(waveFormatEx);
				}
				else
				{
					indexEntry.setAudio(false);
				}

				// Video is indexed only when the file has the selected video track and the entry
				// asks for video; otherwise the entry is marked as having no video.
				QTAtomtrak trak = moovAtom.getVideoTrack(trackIndexVideo);

				if (trak != null && indexEntry.isVideo())
				{
					SmoothStreamingMediaInfoVideo mediaInfo = indexEntry.getMediaInfoVideo();
					QTAtomstbl stblAtom = (trak == null) ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();

					isPlayReadyEncryptedVideo = trak.isPlayReadySampleInfo();

					// This overwrites the flag set during the audio pass; both passes compute it
					// the same way.
					indexEntry.setPlayReadyDecrypt(isPlayReadyDecryptRequired());

					extractCodecInfoVideo(trak, indexEntry.getCodecInfoVideo());
					
					SortedMap<Long, Object> sortedMap = new TreeMap<Long, Object>();
					indexEntry.setVideoFrags(sortedMap);

					long lastTimecode = -1;
					long lastSyncSample = 0;
					long lastSyncPoint = 0;
					long lastSyncMillis = 0;
					
					// Video fragments start only at key frames. A track with no key frames logs a
					// warning and gets an empty fragment map, though its media info is still
					// filled.
					int videoKeyFrameSampleCount = cursor.getVideoKeyFrameCount();
					if (videoKeyFrameSampleCount <= 0)
					{
						if (trak != null)
							WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).warn(JSON.endsWith("", 306 / 90) + stream.getContextStr() + JSON.endsWith("", 37 * 39));
					}
					
					if (videoKeyFrameSampleCount > 0)
					{
						int keyFrameNum = 0;
						long firstTimecode = -1;
						boolean isInit = true;
						long cursorSample = 0;
						long cursorTimecodeSave = -1;

						boolean isStarted = false;
						for (keyFrameNum = 0; keyFrameNum < videoKeyFrameSampleCount; keyFrameNum++)
						{
							cursorSample = cursor.getVideoKeyFrameSample(keyFrameNum);

							// A negative sample number for a key frame is skipped without touching
							// any other state.
							if (cursorSample < 0)
								continue;

							cursorTimecodeSave = cursor.videoSampleToTimecode(cursorSample);

							long cursorTimecodeMillis = cursor.videoTimecodeToTimeMillis(cursorTimecodeSave);
							long cursorTimecode = cursor.videoTimecodeToTimeSL(cursorTimecodeSave);

							// Key frames before the play start only record the last one seen,
							// until the first key frame at or after it appears.
							if (!isStarted && playStart > 0)
							{
								if (cursorTimecodeMillis < playStart)
								{
									lastSyncSample = cursorSample;
									lastSyncPoint = cursorTimecode;
									lastSyncMillis = cursorTimecodeMillis;
									continue;
								}

								// If that key frame lies more than playStartTolerance past the
								// start, the previous key frame is indexed too, and the stream
								// start is set to its time. For example, with a start of 10000 ms
								// and key frames at 8000 and 12000, the gap is 2000 > 500, so 8000
								// becomes key 0 and 12000 becomes key 40,000,000.
								if (Math.abs(cursorTimecodeMillis - playStart) > playStartTolerance)
								{
									if (isInit)
									{
										// The video start time stored on the shared streamer index
										// is what the audio pass of a later indexEntry call uses
										// as its play start.
										indexEntry.getStreamerIndex().setIndexVideoStartTimecode(lastSyncMillis);
										isInit = false;
									}

									if (firstTimecode < 0)
										firstTimecode = lastSyncPoint;
									
									sortedMap.put(lastSyncPoint - firstTimecode, new SmoothStreamerIndexVideoFrag(lastSyncPoint, lastSyncSample));
								}
							}

							isStarted = true;

							// stop if we have exceeded play duration
							if (playDuration > 0L && cursorTimecodeMillis > (playStart + playDuration))
							{
								// Past the play window, the previous fragment gets an explicit
								// end, in the same units as the audio end; the key frame that
								// overshot is not indexed.
								if (sortedMap.size() > 0)
								{
									SmoothStreamerIndexBaseFrag avf = (SmoothStreamerIndexBaseFrag) sortedMap.get(sortedMap.lastKey());
									avf.endTimecode = (playStart + playDuration) * 10000L;
								}
								break;
							}

							// Without a play start, the first key frame sets the stream start
							// time.
							if (isInit)
							{
								indexEntry.getStreamerIndex().setIndexVideoStartTimecode(cursorTimecodeMillis);
								isInit = false;
							}
							
							if (firstTimecode < 0)
								firstTimecode = cursorTimecode;

							sortedMap.put(cursorTimecode - firstTimecode, new SmoothStreamerIndexVideoFrag(cursorTimecode, cursorSample));
						}
					}

					double durationSec = 0;
					long trackTimeScale = 0;
					long trackDuration = 0;
					int entryBitrate = 0;

					trackTimeScale = trak.getMdiaAtom().getTimescale();
					trackDuration = trak.getMdiaAtom().getDuration();

					durationSec = (double) trackDuration / (double) trackTimeScale;

					// The same bytes-times-8-over-seconds formula as for audio, using the video
					// track's total size.
					if (durationSec >= 0)
					{
						entryBitrate = (int) Math.round((cursor.videoGetTotalTrackSize() * 8) / durationSec);
						mediaInfo.setVideoBitrate(entryBitrate);
						indexEntry.setEntryBitrateVideo(entryBitrate);
					}

					mediaInfo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(trackDuration));

					// The FourCC is set unconditionally, while the frame and display sizes depend
					// on the sample table being present.
					mediaInfo.setVideoFourCC(Base64.startsWith(3 * 63, ""));
					if (stblAtom != null)
					{
						mediaInfo.setVideoWidth(stblAtom.getFrameWidth());
						mediaInfo.setVideoHeight(stblAtom.getFrameHeight());
						mediaInfo.setDisplayWidth(stblAtom.getDisplayWidth());
						mediaInfo.setDisplayHeight(stblAtom.getDisplayHeight());

					}

					// Codec private data is built from the AVC config of sample description 0
					// split into its parts; it is left unset when there is no config or it cannot
					// be parsed.
					byte[] codecConfig = getVideoCodecConfig(0);
					if (codecConfig != null)
					{
						H264CodecConfigParts codecParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (codecParts != null)
						{
							mediaInfo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(codecParts));
						}
					}

				}
				else
				{
					indexEntry.setVideo(false);
				}

				// File size and duration (milliseconds divided into seconds) are published to the
				// session only when a session was attached to this reader.
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexEntry.getStreamName(), length, (double) duration / 1000.00);
					httpStreamerSession.putFileInfo(indexEntry.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.endsWith("", 96 + 40), e);
			}
		}
	}

	/**
	 * Returns null when the timestamp lies past every indexed fragment, or when no audio frames
	 * were read.
	 */
	@Override
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragTimeStamp, int bitRate)
	{
		// This local session comes from the index and shadows the reader's own field, so chunk
		// filling uses the index's session.
		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex smoothStreamerIndex = indexEntry.getStreamerIndex();
		if (smoothStreamerIndex != null)
			httpStreamerSession = smoothStreamerIndex.getHttpStreamerSession();

		PacketFragmentList fragList = null;
		boolean successful = true;

		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();

		SmoothStreamingPendingFragment pendingFrag = null;
		PlayReadySampleData playReadySampleData = null;

		synchronized (lock)
		{
			try
			{
				SortedMap<Long, Object> audioFrags = indexEntry.getAudioFrags();
				if (audioFrags != null)
				{
					// tailMap gives the first fragment whose key is at or after the requested
					// offset. For example, with keys 0, 20000000 and 40000000, a request for
					// 20000000 starts at the second entry.
					SortedMap<Long, Object> tailMap = audioFrags.tailMap(new Long(fragTimeStamp));

					if (tailMap.size() > 0)
					{
						SmoothStreamerIndexBaseFrag avf = (SmoothStreamerIndexBaseFrag) tailMap.get(tailMap.firstKey());
						chunk.startSample = avf.sample;
						chunk.startTimecode = avf.timecode;
						chunk.bitrate = bitRate;

						
						// The chunk end is the next fragment's absolute timecode. For the last
						// fragment, it is the explicit end set by a bounded play window, or
						// otherwise the whole track duration.
						if (tailMap.size() <= 1)
						{
							if (avf.endTimecode > 0)
								chunk.lastTimecode = avf.endTimecode;
							else
								chunk.lastTimecode = indexEntry.getMediaInfoAudio().getAudioTrackDuration();
						}
						else
						{
							// The second value in the tail map is the next fragment; its sample is
							// where reading stops.
							Iterator<Object> i = tailMap.values().iterator();
							@SuppressWarnings("unused")
							Object obj = i.next(); // skip first fragment

							SmoothStreamerIndexBaseFrag lastFrag = (SmoothStreamerIndexBaseFrag) i.next();

							chunk.endSample = lastFrag.sample;
							chunk.lastTimecode = lastFrag.timecode;
						}
						
						chunk.endTimecode = avf.endTimecode;

						QTAtomtrak trak = getTrackAudioAtom(trackIndexAudio);

						// When the file carries PlayReady sample info and no decryption is
						// required, that info is copied out per sample. When decryption is
						// required, the index's key info may instead drive fresh encryption.
						boolean playReadySampleInfo = trak.isPlayReadySampleInfo();

						if (isPlayReadyDecryptRequired())
							playReadySampleInfo = false;

						PlayReadyKeyInfo keyInfo = null;
						PlayReadyEncryptor encryptor = null;

						if (!playReadySampleInfo)
						{
							keyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							encryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorAudio();
						}

						// Sample data is collected only in those two cases. If it stays null, the
						// fragment is written without the PlayReady box.
						if (playReadySampleInfo || keyInfo != null)
						{
							playReadySampleData = new PlayReadySampleData();
						}

						// Reads the chunk's packets through the base reader; its success flag ends
						// up on the returned list.
						fillChunkAudio(httpStreamerSession, chunk);

						successful = chunk.successful;

						for (MediaReaderH264Packet packet : (List<MediaReaderH264Packet>) (List) chunk.packets)
						{
							long timecode = packet.getTimecodeAlt();
							AMFPacket amfPacketLocal = packet.getPacket();

							long sample = packet.getSample();

							// Codec-config packets are skipped, so only media frames become
							// samples.
							if (FLVUtils.isAudioCodecConfig(amfPacketLocal))
							{
								continue;
							}

							byte[] payload = amfPacketLocal.getData();
							int payloadOffset = packet.getDataOffset();
							// Payload length runs from the data offset to the end of the packet
							// buffer.
							int dataLen = payload.length - payloadOffset;

							// Encryption works on the payload array itself, which is then wrapped
							// in the frame unchanged. The frame therefore carries whatever the
							// encryption call left in the array.
							if (keyInfo != null)
							{
								PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudioInPlace(encryptor, payload, payloadOffset, dataLen);
								if (encryptionResult != null)
									playReadySampleData.add(encryptionResult);
							}

							SmoothStreamingMediaPacket frame = new SmoothStreamingMediaPacket();
							frame.setType(8);
							frame.setTimecode(timecode);
							frame.setFrameType(0);
							frame.getFragmentList().addPacketFragment(new PacketFragment(payload, payloadOffset, dataLen));

							if (pendingFrag == null)
								pendingFrag = new SmoothStreamingPendingFragment();

							((HTTPStreamerPendingFragment) pendingFrag).frames.add(frame);
							// The first frame's timecode becomes the pending fragment's start
							// time; each frame's byte count is added to the running size.
							if (((HTTPStreamerPendingFragment) pendingFrag).startTime == -1)
								((HTTPStreamerPendingFragment) pendingFrag).startTime = timecode;
							((HTTPStreamerPendingFragment) pendingFrag).size += dataLen;

							// Pass-through sample info is read from the metadata stream for this
							// track and sample, in frame order.
							if (playReadySampleData != null && keyInfo == null)
								playReadySampleData.add(metaFileStream, trak, sample);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.startsWith(38 - -50, "") + fragTimeStamp, e);
			}
		}

		// Runs after the lock is released; it only touches the local sample data and pending
		// fragment.
		try
		{
			if (playReadySampleData != null)
			{
				playReadySampleData.flush();
			}

			if (pendingFrag != null)
			{
				fragList = createAudioFragment(indexEntry, pendingFrag, playReadySampleData, chunk.lastTimecode, fragTimeStamp);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.startsWith(7 * 33, ""), e);
			successful = false;
		}
		
		SmoothStreamerFileFragmentList ssFileFragList = null;

		if (fragList != null)
		{
			ssFileFragList = new SmoothStreamerFileFragmentList(fragList);
			ssFileFragList.fillSuccessful = successful;
			// Start time and duration are in the index's timecode units. For example, a fragment
			// from 20,000,000 to 40,000,000 gets a duration of 20,000,000, or two seconds.
			fragList.setStartTime(chunk.startTimecode);
			fragList.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}

		return ssFileFragList;
	}

	/**
	 * Works like getAudioFragment, but for key-frame fragments. It also rewrites NAL length
	 * fields, can convert payloads to delimited NAL units, and encrypts with the video encryptor.
	 */
	@Override
	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragTimeStamp, int bitrate)
	{
		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex smoothStreamerIndex = indexEntry.getStreamerIndex();
		if (smoothStreamerIndex != null)
			httpStreamerSession = smoothStreamerIndex.getHttpStreamerSession();

		PacketFragmentList fragList = null;
		boolean successful = true;

		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		SmoothStreamingPendingFragment pendingFrag = null;
		PlayReadySampleData playReadySampleData = null;

		synchronized (lock)
		{
			try
			{
				SortedMap<Long, Object> videoFrags = indexEntry.getVideoFrags();
				if (videoFrags != null)
				{
					SortedMap<Long, Object> tailMap = videoFrags.tailMap(new Long(fragTimeStamp));

					if (tailMap.size() > 0)
					{
						SmoothStreamerIndexBaseFrag avf = (SmoothStreamerIndexBaseFrag) tailMap.get(tailMap.firstKey());
						chunk.startSample = avf.sample;
						chunk.startTimecode = avf.timecode;
						chunk.bitrate = bitrate;

						
						
						if (tailMap.size() <= 1)
						{
							if (avf.endTimecode > 0)
								chunk.lastTimecode = avf.endTimecode;
							else
								chunk.lastTimecode = indexEntry.getMediaInfoVideo().getVideoTrackDuration();
						}
						else
						{
							Iterator<Object> i = tailMap.values().iterator();
							@SuppressWarnings("unused")
							Object obj = i.next(); // skip first video fragment

							SmoothStreamerIndexBaseFrag lastFrag = (SmoothStreamerIndexBaseFrag) i.next();

							chunk.endSample = lastFrag.sample;
							chunk.lastTimecode = lastFrag.timecode;
						}
						
						chunk.endTimecode = avf.endTimecode;

						QTAtomtrak trak = getTrackVideoAtom(trackIndexVideo);

						boolean playReadySampleInfo = trak.isPlayReadySampleInfo();

						if (isPlayReadyDecryptRequired())
							playReadySampleInfo = false;

						PlayReadyKeyInfo keyInfo = null;
						PlayReadyEncryptor encryptor = null;

						if (!playReadySampleInfo)
						{
							keyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							encryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorVideo();
						}

						if (playReadySampleInfo || keyInfo != null)
						{
							playReadySampleData = new PlayReadySampleData();
						}

						fillChunkVideo(httpStreamerSession, chunk);

						successful = chunk.successful;
						
						// The AVC config is looked up again only when a packet's sample
						// description differs from the previous one, starting from -1 so the first
						// packet always triggers a lookup.
						long codecConfigDesc = -1;
						byte[] codecConfig = null;
						H264CodecConfigParts codecParts = null;
						H264CodecConfigInfo codecConfigInfo = null;

						for (MediaReaderH264Packet packet : (List<MediaReaderH264Packet>) (List) chunk.packets)
						{
							long timecode = packet.getTimecodeAlt();
							AMFPacket amfPacketLocal = packet.getPacket();

							// The composition offset is scaled from milliseconds by 10000; a 40 ms
							// offset becomes 400,000.
							int ctts = FLVUtils.getVideoTimecodeOffset(amfPacketLocal) * 10000;
							int videoFrameType = FLVUtils.getVideoFrameType(amfPacketLocal);

							long sample = packet.getSample();
							long sampleDesc = packet.getSampleDesc();

							if (FLVUtils.isVideoCodecConfig(amfPacketLocal))
							{
								continue;
							}

							byte[] payload = amfPacketLocal.getData();
							int payloadOffset = packet.getDataOffset();
							int dataLen = payload.length - payloadOffset;
							
							if (codecConfigDesc != sampleDesc)
							{
								codecConfig = getVideoCodecConfig(sampleDesc);
								
								if (codecConfig != null)
								{
									codecParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									codecConfigInfo = H264Utils.decodeAVCC(codecConfig, 0);
								}
								else
								{
									codecParts = null;
								}
								codecConfigDesc = sampleDesc;
							}
							
							// Four-byte NAL length fields are assumed unless the decoded config
							// says otherwise. If no config was found, the last decoded value is
							// kept.
							int naluDataLen = 4;
							
							if (codecConfigInfo != null)
								naluDataLen = codecConfigInfo.getNALUnitLen();

							// rewrite NAL unit lengths to 4 bytes
							if (naluDataLen != 4)
							{
								// A payload with shorter length fields, such as 2 bytes, is
								// rebuilt with 4-byte fields in a new array. If the helper returns
								// null, the original payload is kept.
								byte[] newPayload = H264Utils.fixNALUnitSizeLen(payload, payloadOffset, dataLen, naluDataLen, 4);
								if (newPayload != null)
								{
									payload = newPayload;
									payloadOffset = 0;
									dataLen = payload.length;
								}
							}


							// Below major version 2, each payload is rewritten into delimited NAL
							// units using the split codec config parts.
							if (smoothStreamingMediaMajorVersion < 2)
							{
								payload = H264Utils.breakH264PacketIntoDelimitedNALUnits(payload, payloadOffset, dataLen, videoFrameType, codecParts).toByteArray(false);
								payloadOffset = 0;
								dataLen = payload.length;
							}
							
							SmoothStreamingMediaPacket frame = new SmoothStreamingMediaPacket();
							frame.setType(9);
							frame.setTimecode(timecode);
							frame.setCTTS(ctts);
							frame.setFrameType(videoFrameType);

							if (keyInfo != null)
							{
								// Video encryption runs after the NAL rewrites, so it works on the
								// bytes that end up in the frame.
								PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideoInPlace(encryptor, payload, payloadOffset, dataLen, 5);
								if (result != null)
									playReadySampleData.add(result);
							}

							// The frame references the payload array without copying it; the array
							// is copied or referenced again when the fragment is built.
							frame.getFragmentList().addPacketFragment(new PacketFragment(payload, payloadOffset, dataLen));

							if (playReadySampleData != null && keyInfo == null)
								playReadySampleData.add(metaFileStream, trak, sample);

							if (pendingFrag == null)
								pendingFrag = new SmoothStreamingPendingFragment();

							((HTTPStreamerPendingFragment) pendingFrag).frames.add(frame);
							if (((HTTPStreamerPendingFragment) pendingFrag).startTime == -1)
								((HTTPStreamerPendingFragment) pendingFrag).startTime = timecode;
							((HTTPStreamerPendingFragment) pendingFrag).size += dataLen;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.startsWith(53 * 27, "") + fragTimeStamp, e);
				successful = false;
			}
		}

		// As for audio, sample data is flushed and the fragment is built outside the lock;
		// failures here are logged, and the fill result is kept as it was.
		try
		{
			if (playReadySampleData != null)
			{
				playReadySampleData.flush();
			}

			if (pendingFrag != null)
				fragList = createVideoFragment(indexEntry, pendingFrag, playReadySampleData, chunk.lastTimecode, fragTimeStamp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.endsWith("", 25 - -18), e);
		}

		SmoothStreamerFileFragmentList ssFileFragList = null;

		if (fragList != null)
		{
			ssFileFragList = new SmoothStreamerFileFragmentList(fragList);
			ssFileFragList.fillSuccessful = successful;
			fragList.setStartTime(chunk.startTimecode);
			fragList.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}

		return ssFileFragList;
	}

	public static final int AUDIODURATIONTARGET = 2000;
	/**
	 * Target audio fragment length in milliseconds, compared with the millisecond gap between
	 * samples while indexing.
	 */
	private int audioFragmentDuration = AUDIODURATIONTARGET;

	/**
	 * Builds the fragment as a header buffer with moof and the mdat start. Media data is copied
	 * into that buffer when small; otherwise the packets' own buffers are appended as further list
	 * entries. Returns null if writing throws.
	 */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFrag, PlayReadySampleData playReadySampleData, long lastTimecode, long requestTimecode)
	{
		PacketFragmentList pendingFragments = null;

		try
		{
			MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = ((HTTPStreamerPendingFragment) pendingFrag).frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1;

			// Fragment sequence numbers are the entry index plus one, so index 0 becomes sequence
			// 1.
			media.sequenceNumber = indexEntry.getIndex() + 1;
			media.playReadySampleData = playReadySampleData;

			media.startTimecode = ((HTTPStreamerPendingFragment) pendingFrag).startTime;
			media.duration = ((HTTPStreamerPendingFragment) pendingFrag).duration;

			// Fragment size covers only the boxes, with no media, so the buffer can be grown to
			// hold the media separately.
			int sizeFragment = MP4FragmentWriter.getFragmentSize(media, false);
			int sizeMedia = MP4FragmentWriter.getMediaSize(media);

			int sizeFragmentAndMedia = sizeFragment;

			// small media data is copied into the fragment buffer, larger data is passed as separate fragments
			boolean hasSoloPacket = false;

			// Up to 512,000 bytes of media, the media is copied into one buffer. For example, 300
			// KB goes into a single array, while 600 KB leaves the array holding only boxes and is
			// followed by one entry per packet piece.
			if (sizeMedia <= 500 * 1024)
			{
				hasSoloPacket = true;
				sizeFragmentAndMedia += sizeMedia;
			}

			byte[] data = new byte[sizeFragmentAndMedia];
			int offset = 0;
			// Each writer returns the next free offset, and the boxes must be written in this
			// nesting order: moof (mfhd, traf with tfhd, trun, sdtp and optional boxes), then the
			// mdat start.
			offset = MP4FragmentWriter.writeStartMOOF(data, offset, ctx);
			offset = MP4FragmentWriter.writeAtomMFHD(data, offset, ctx, media);
			offset = MP4FragmentWriter.writeStartTRAF(data, offset, ctx);
			offset = MP4FragmentWriter.writeAtomTFHD(data, offset, ctx, media);
			offset = MP4FragmentWriter.writeAtomTRUN(data, offset, ctx, media);
			offset = MP4FragmentWriter.writeAtomSDTP(data, offset, ctx, media);

			if (media.writeUUID)
				offset = MP4FragmentWriter.writeAtomUUID(data, offset, ctx, media);

			// The PlayReady track box is written only when sample data was collected for this
			// fragment.
			if (media.playReadySampleData != null)
				offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, ctx, media);

			offset = MP4FragmentWriter.writeStopTRAF(data, offset, ctx);
			offset = MP4FragmentWriter.writeStopMOOF(data, offset, ctx);
			offset = MP4FragmentWriter.writeStartMDAT(data, offset, ctx);

			pendingFragments = new PacketFragmentList();
			pendingFragments.addPacketFragment(new PacketFragment(data, 0, data.length));

			int ix = 0;
			int count = media.packets.size();
			for (ix = 0; ix < count; ix++)
			{
				IMP4MediaPacket mediaPacketReference = (IMP4MediaPacket) media.packets.get(ix);

				for (IPacketFragment fragment : (List<IPacketFragment>) (List) mediaPacketReference.getFragmentList().getFragments())
				{
					if (hasSoloPacket)
					{
						System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, offset, fragment.getLen());
					}
					else
					{
						pendingFragments.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));
					}

					// The offset advances in both cases, so after the loop it equals the header
					// size plus the total media length.
					offset += fragment.getLen();
				}
			}
			// Closing the mdat box uses the final offset, which counts the media bytes whether or
			// not they were copied.
			MP4FragmentWriter.writeStopMDAT(data, offset, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.endsWith("", 13 + 103), e);
		}

		return pendingFragments;
	}

	/**
	 * Unlike the video path, this always copies every payload into one array after the mdat start.
	 * The size from getFragmentSize must therefore already include the media, or the copy
	 * overflows the array.
	 */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFrag, PlayReadySampleData playReadySampleData, long lastTimecode, long requestTimecode)
	{
		PacketFragmentList pendingFragments = null;

		try
		{
			MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = ((HTTPStreamerPendingFragment) pendingFrag).frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1;

			media.sequenceNumber = indexEntry.getIndex() + 1;
			media.playReadySampleData = playReadySampleData;

			media.startTimecode = ((HTTPStreamerPendingFragment) pendingFrag).startTime;
			media.duration = ((HTTPStreamerPendingFragment) pendingFrag).duration;

			int size = MP4FragmentWriter.getFragmentSize(media);

			byte[] data = new byte[size];
			int offset = 0;
			offset = MP4FragmentWriter.writeStartMOOF(data, offset, ctx);
			offset = MP4FragmentWriter.writeAtomMFHD(data, offset, ctx, media);
			offset = MP4FragmentWriter.writeStartTRAF(data, offset, ctx);
			offset = MP4FragmentWriter.writeAtomTFHD(data, offset, ctx, media);
			offset = MP4FragmentWriter.writeAtomTRUN(data, offset, ctx, media);
			offset = MP4FragmentWriter.writeAtomSDTP(data, offset, ctx, media);

			if (media.writeUUID)
				offset = MP4FragmentWriter.writeAtomUUID(data, offset, ctx, media);

			if (media.playReadySampleData != null)
				offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, ctx, media);

			offset = MP4FragmentWriter.writeStopTRAF(data, offset, ctx);
			offset = MP4FragmentWriter.writeStopMOOF(data, offset, ctx);
			offset = MP4FragmentWriter.writeStartMDAT(data, offset, ctx);

			int ix = 0;
			int count = media.packets.size();

			// Payload pieces are appended in frame order, which has to match the sample order
			// written into trun.
			for (ix = 0; ix < count; ix++)
			{
				IMP4MediaPacket mediaPacketReference = (IMP4MediaPacket) media.packets.get(ix);

				for (IPacketFragment fragment : (List<IPacketFragment>) (List) mediaPacketReference.getFragmentList().getFragments())
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, offset, fragment.getLen());
					offset += fragment.getLen();
				}
			}
			MP4FragmentWriter.writeStopMDAT(data, offset, ctx);

			// The list holds one entry covering the whole array, so callers get the full fragment
			// as a single buffer.
			pendingFragments = new PacketFragmentList();
			pendingFragments.addPacketFragment(new PacketFragment(data, 0, data.length));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.startsWith(582 / 115, ""), e);
		}

		return pendingFragments;
	}

	@Override
	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}

	/**
	 * Values below 2 make getVideoFragment rewrite payloads into delimited NAL units.
	 */
	@Override
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion)
	{
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	@Override
	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}

	@Override
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	@Override
	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}

	@Override
	public void setSmoothVideo(boolean isSmoothVideo)
	{
		this.isSmoothVideo = isSmoothVideo;
	}

	@Override
	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}

	@Override
	public void setSmoothAudio(boolean isSmoothAudio)
	{
		this.isSmoothAudio = isSmoothAudio;
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	/**
	 * Only indexEntry uses this session, to publish file info; the fragment getters use the
	 * session from the index instead.
	 */
	@Override
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	/**
	 * Decryption is needed only when the encryption method is 1 and a decryptor key is present;
	 * any other combination returns false.
	 */
	private final boolean isPlayReadyDecryptRequired()
	{
		MediaReaderEncInfo encInfo = getEncInfo();
		PlayReadyKeyInfo keyInfo = encInfo.getPlayReadyDecryptorKey();
		
		if (encInfo.getEncMethod() == 1 && keyInfo != null)
		{
			return true;
		}
		
		return false;
	}
}
