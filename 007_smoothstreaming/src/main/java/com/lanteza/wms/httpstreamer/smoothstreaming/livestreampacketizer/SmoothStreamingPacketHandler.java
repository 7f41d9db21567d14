/*
 * Turns live FLV-style audio, video and data packets into Smooth Streaming fragments. Each
 * packet's millisecond timecode becomes 100-nanosecond units (hns), and the payload is appended to
 * one open fragment per track. A track's fragment closes when a boundary rule fires: a video
 * keyframe, an audio duration limit, or alignment with video. Closed fragments wait in per-track
 * lists until readAheadSize later fragments exist; then an MP4 moof/mdat header carrying those
 * later start times is built and handed to the owning LiveStreamPacketizerSmoothStreaming. init
 * must run before startStream, because the reset it performs calls into the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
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
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler {
	/**
	 * Parts of the H.264 decoder configuration, taken from a type-0 video packet or from the
	 * stream's stored config packet; video frames are dropped while this is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded H.264 config, giving picture sizes and the NAL length-field size used when rewriting
	 * frames.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Audio format details filled from codec config or the first decodable frame; audio packets
	 * are dropped until its wave-format bytes are set.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples in one audio frame as reported by the codec decoder; -1 until known, which turns off
	 * sample-exact audio timecodes.
	 */
	protected int audioSamplesPerFrame = -1;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * Video fragment currently collecting frames, or null between a fragment closing and the next
	 * accepted frame.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;

	/**
	 * Closed fragments waiting for enough successors to supply read-ahead data before their
	 * headers can be built.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * True until the first video keyframe arrives; earlier non-key frames are discarded.
	 */
	protected boolean waitingForKeyFrame = true;

	/**
	 * Timecode in hns of the last accepted audio packet; -1 means none yet, so the next packet is
	 * accepted whatever its time.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * One-shot flags that limit each backward-timecode warning to a single log line until the next
	 * reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	/**
	 * Count of consecutive packets dropped for going backwards; above 10 on either track, timing
	 * state is reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	/**
	 * Set by the first video frame; while false, audio fragments use their own target duration
	 * instead of following video.
	 */
	protected boolean videoExists = false;
	/**
	 * Raised by a video keyframe and cleared when an audio fragment closes, so in aligned mode
	 * audio breaks once per video keyframe.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Consecutive keyframe breaks suppressed by the minimum video fragment duration; the fourth
	 * one in a row is allowed through.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Durations of the first three closed video fragments, logged once when the third one closes.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;

	/**
	 * Reorders packets by timecode when the packetizer's packetSortTime is positive.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Millisecond timecode of the last data-track callback, used to space callbacks by
	 * dataEventFrequency.
	 */
	protected long lastLiveDataRequestTimecode = -1;
	
	
	/**
	 * Sample rate that the audio sample counter was last synced to; a change forces a resync.
	 */
	protected long lastAudioAdjSampleRate = -1;
	protected BigInteger lastAudioAdjSampleRateObj = null;
	/**
	 * Running audio position counted in samples, advanced by audioSamplesPerFrame per accepted
	 * frame.
	 */
	protected long lastAudioAdjTimecode = -1;
	protected boolean debugAudioAdjTimecodes = false;
	/**
	 * Multiplier used in the BigInteger form of the samples-to-hns conversion.
	 */
	protected BigInteger audioAdjFactor = new BigInteger(Base64.startsWith(123 - 66,"(*+,-./p"));
	
	/**
	 * Must be called before startStream or any packet handling, since every other method reads the
	 * packetizer's settings.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	/**
	 * Full reset for a new stream: clears timing, pending fragments and the packetizer's fragment
	 * caches, then logs the start.
	 */
	public void startStream(IMediaStream stream)
	{
		// reset
		clearStreamState(); 
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.startsWith(60 - -30,"")+smoothStreamingPacketizer.getContextStr()+"");
	}

	/**
	 * Lighter reset than clearStreamState: only timing and sort state is cleared, so pending
	 * fragments, codec info and the keyframe wait survive. After this the next packet on each
	 * track is accepted whatever its timecode.
	 */
	public void resetStream(IMediaStream stream)
	{
 		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();  
	}

	/**
	 * Restores every per-stream field to its start value; fragments not yet closed are discarded,
	 * not emitted.
	 */
	private final void clearStreamState()
	{
		waitingForKeyFrame = true;

		// reset
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;

		videoExists = false;             //false for audio-only streams
		videoHitKeyFrame = false;        //flag to hit first keyframe in live stream

		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
		
		// clear pending fragments
		pendingAudioFragment = null;
		pendingVideoFragment = null;

		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();

		// make sure the fragment cache is empty
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Rebuilds a fragment's duration from its frames when end minus start came out negative. It
	 * sums the gaps between consecutive frame timecodes, reusing the last non-negative gap
	 * whenever a gap is negative, then adds the gap from the final frame to duration. Example:
	 * frames 0, 400, 300, 700 with end 1100 give 400+400+400+400 = 1600. An empty frame list
	 * returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long duration)
	{
		long recalcDuration = 0;
		long timecode = -1;
		long lastDur = 0;
		// The frame list is viewed as media packets through a raw-type cast; no check is made on
		// the element types.
		for(IMP4MediaPacket packet : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
		{
			long newTimecode = packet.getTimecode();
			if(timecode >= 0)
			{
				long dur = newTimecode-timecode;
				if(dur < 0)
					dur = lastDur;
				else
					lastDur = dur;
				recalcDuration += dur;
			}
			timecode = newTimecode;
		}
		if(timecode >= 0)
		{
			long dur = duration-timecode;
			if(dur < 0)
				dur = lastDur;
			recalcDuration += dur;
		}
		return recalcDuration;
	}

	/**
	 * Without a sort window each packet is processed at once; otherwise it is buffered and only
	 * the packets the sorter releases for this timecode are processed, possibly none or several.
	 */
	public void handlePacket(long absTimecode, IMediaStream stream, AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(absTimecode,stream,packet);
		}
		else
		{
			packetSorter.addPacket(packet, absTimecode);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(absTimecode, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
					handlePacketSorted(absTimecode,stream,sortedPacket);
			}
		}
	}

	/**
	 * Dispatches on the FLV tag type: 8 is audio, 9 is video, and 18 or 15 goes to the data
	 * handler. Any exception is logged and swallowed, so one bad packet does not stop the stream.
	 * The backward-timecode check at the end still runs after an exception.
	 */
	public void handlePacketSorted(long recordTimecode, IMediaStream stream, AMFPacket packet)
	{
		int pktType = packet.getType();
		int pktSize = packet.getSize();

		// timecodes are in milliseconds, and we need to convert to 100-NS units
		long pktTimecode = packet.getAbsTimecode();
		// Example: 1500 ms becomes 15,000,000 hns.
		long scTimecodeHns = pktTimecode * 10000L;

		try
		{
			// With dataEventFrequency 1000, callbacks fire at the first packet and then at the
			// first packet at or after 1000 ms past the previous callback.
			if (smoothStreamingPacketizer.enableDataEvents && (lastLiveDataRequestTimecode == -1 || pktTimecode >= (lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency)))
			{
				performDataTrackCallbacks(pktTimecode);
				lastLiveDataRequestTimecode = pktTimecode;
			}

			if (pktType == 8)
			{
				// At least the codec byte and the packet-type byte are needed below.
				if (pktSize < 2)
					return;
				
				byte pkt[] = packet.getData();
				int pktFirstByte = pkt[0] & 0xff;
				int pktAudioPacketType = pkt[1] & 0xff;
				int pktAudioTag = FLVUtils.getAudioCodec(pktFirstByte);
				// Only audio codec tags 10, 2 and 1 are handled; any other audio packet is
				// dropped.
				if (pktAudioTag != 10
					&& pktAudioTag != 2
					&& pktAudioTag != 1)
					return;

				// verify the audio format
				if (pktAudioTag == 10 && pktAudioPacketType != 1)
				{
					if (pktAudioPacketType == 0)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(pkt, 2);
						if (aacFrame != null)
						{
							mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
							mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
							mediaInfoAudio.setAudioBitsPerSample(16);
							// Packet size is channels times 2 bytes, matching the fixed 16 bits
							// per sample set above.
							mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() * 2);
							audioSamplesPerFrame = aacFrame.getSampleCount();
						}
						mediaInfoAudio.setAudioFourCC(JSON.endsWith("",35 - -55));
						mediaInfoAudio.setAudioTag(Base64.startsWith(39 * 31,""));

						byte[] aacWaveFormat = AACUtils.codecConfigToWaveFormatEX(pkt, 2, pktSize-2);
						mediaInfoAudio.setAudioWaveFormatEx(aacWaveFormat);
					}
					return;
				}
				else if (pktAudioTag == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
				{
					if (pktSize < 5)
						return;
					
					byte mp3HeaderBytes[] = new byte[4];
					// The four bytes after the FLV codec byte are the MP3 frame header.
					System.arraycopy(pkt, 1, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					byte mp3WaveFormat[] = MP3Utils.mp3FrameToWaveFormatEX(mp3HeaderBytes);
					if (mp3WaveFormat != null)
					{
						mediaInfoAudio.setAudioWaveFormatEx(mp3WaveFormat);
					}
		
					MP3HeaderData header = new MP3HeaderData();
					int syncBits = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBytes,header);
					// syncHeader returning 0 means no header was found, so the rate, channels and
					// samples-per-frame stay unset.
					if(syncBits != 0)
					{
						MP3BufferedDecoder.decodeHeader(syncBits, 0, header);

						int channels = 2;

						int sampleRate = MP3BufferedDecoder.frequency(header);
						
						//channels
						switch (header.h_mode)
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
						
						mediaInfoAudio.setAudioSamplingRate(sampleRate);
						mediaInfoAudio.setAudioChannels(channels);
						mediaInfoAudio.setAudioBitsPerSample(16);
						mediaInfoAudio.setAudioPacketSize(channels * 2);
						audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(header);
					}
					
					mediaInfoAudio.setAudioFourCC(JSON.endsWith("",-2 - 29));

					// Layers below 3 get a different tag and a single warning per stream start.
					if(header.h_layer < 3)
						mediaInfoAudio.setAudioTag(JSON.endsWith("",293 / 48));
					else
						mediaInfoAudio.setAudioTag(JSON.endsWith("",745 / 150));

					if(header.h_layer < 3)
					{
						String layerStr = Base64.startsWith(6 - -27,"")+MP3Utils.layerToObjectType(header.h_layer);
						if(lastAudioCodecWarning)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("",1478 / 252)+stream.getContextStr()+Base64.startsWith(-15 - -51,"")+layerStr+Base64.startsWith(884 / 218,""));
							lastAudioCodecWarning = false;
						}
					}
				}
				else if (pktAudioTag == 1 && mediaInfoAudio.getAudioWaveFormatEx() == null)
				{
					// AC-3 handling starts at byte 1 and runs to the end of the data array, not to
					// pktSize.
					if (pktSize > 8)
					{
						int audioOffset = 1;
						int audioLen = pkt.length - audioOffset; 
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(pkt,audioOffset,audioLen);
						if(ac3Frame != null)
						{
							boolean isEAC3 = ac3Frame.isEAC3();
							byte[] box = AC3Utils.ac3FrameToBox(ac3Frame);
							if(box != null)
							{
								byte[] ac3WaveFormat = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, box);
								if(ac3WaveFormat != null)
								{
									mediaInfoAudio.setAudioWaveFormatEx(ac3WaveFormat);
									
									mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
									mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									// Unlike the other codecs, the packet size recorded here is
									// the whole first frame's byte length.
									mediaInfoAudio.setAudioPacketSize(audioLen);
									mediaInfoAudio.setAudioFourCC(isEAC3 ? JSON.endsWith("",57 - -45):JSON.endsWith("",27 * 37));
									mediaInfoAudio.setAudioTag(Base64.startsWith(35 - -52,""));
									audioSamplesPerFrame = ac3Frame.getSamplesPerFrame();
								}
							}
						}
					}
				}

				// get out if we don't have wave HEX data
				if (mediaInfoAudio.getAudioWaveFormatEx() == null)
					return;

				// Sample-exact timecodes: a sample counter is kept, and each frame's hns time
				// comes from it while it stays within 1 ms of the packet clock. Example at 44100
				// Hz with 1024-sample frames: a packet at 1000 ms sets the counter to 44100. The
				// next packet at 1023 ms predicts 45124 samples, which is 1023 ms, so its timecode
				// becomes 45124*10^7/44100 = 10,232,199 hns instead of 10,230,000.
				if (mediaInfoAudio.getAudioSamplingRate() > 0 && audioSamplesPerFrame > 0)
				{
					if (lastAudioAdjSampleRate == -1 || lastAudioAdjSampleRate != mediaInfoAudio.getAudioSamplingRate())
					{
						lastAudioAdjSampleRate = mediaInfoAudio.getAudioSamplingRate();
						lastAudioAdjSampleRateObj = new BigInteger(lastAudioAdjSampleRate+"");
						lastAudioAdjTimecode = Math.round(pktTimecode * lastAudioAdjSampleRate / 1000.0);
					}
					else
					{
						long newAdjTimecode = lastAudioAdjTimecode+audioSamplesPerFrame;
						long adjTimecode = Math.round((newAdjTimecode * 1000.0)/(double)lastAudioAdjSampleRate);
						
						int timecodeOffset = (int)Math.abs(adjTimecode-pktTimecode); 
						if(debugAudioAdjTimecodes)
						{
							System.out.println(JSON.endsWith("",678 / 112)+timecodeOffset+Base64.startsWith(25*63,"")+adjTimecode+""+pktTimecode+""+lastAudioAdjSampleRate);
						}
						
						if(timecodeOffset <= 1)
						{
							// 922337203685 times 10,000,000 is close to Long.MAX_VALUE, so larger
							// counters are multiplied as BigInteger to avoid long overflow.
							if(newAdjTimecode >= 922337203685L)
								scTimecodeHns = new BigInteger(newAdjTimecode+"").multiply(audioAdjFactor).divide(lastAudioAdjSampleRateObj).longValue();
							else
								scTimecodeHns = (newAdjTimecode*10000000L)/(long)lastAudioAdjSampleRate;
							lastAudioAdjTimecode = newAdjTimecode;
						}
						else
						{
							// Drift over 1 ms: the counter is resynced to the packet clock and
							// this packet keeps its millisecond-based timecode.
							lastAudioAdjTimecode = Math.round(pktTimecode * lastAudioAdjSampleRate / 1000.0);
							if(debugAudioAdjTimecodes)
								System.out.println(Base64.startsWith(90 + 92,"")+lastAudioAdjTimecode);
						}
					}
				}
				
				
				if (pendingAudioFragment != null)
				{
					boolean startNewFragment = false;
					// In aligned mode, a fragment that already holds frames closes on the first
					// audio packet after a video keyframe, or when its accumulated duration
					// exceeds the maximum audio duration (ms times 10000).
					if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
					{
						if (pendingAudioFragment.startTime >= 0
							&& pendingAudioFragment.frames.size() > 0)
						{
							if (videoHitKeyFrame)
								startNewFragment = true;
							else if (pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000)
								startNewFragment = true;
						}
					}
					else
					{
						// Without video alignment, a fragment closes when a packet is earlier than
						// its start or lies more than the target audio duration past it.
						if (pendingAudioFragment.startTime >= 0 && ((scTimecodeHns < pendingAudioFragment.startTime) || ((scTimecodeHns - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000))))
							startNewFragment = true;
					}

					if (startNewFragment)
					{
						// videoHitKeyFrame is shared with the video path; clearing it here makes
						// each keyframe trigger at most one audio break.
						videoHitKeyFrame = false; //reset hit keyframe flag for new fragment

						// The current packet's time becomes the closed fragment's end; the packet
						// itself opens the next fragment below.
						pendingAudioFragment.duration = scTimecodeHns - pendingAudioFragment.startTime;
						if(pendingAudioFragment.duration < 0)
							pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment,scTimecodeHns);
						pendingAudioFragments.add(pendingAudioFragment);

						smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, scTimecodeHns);

						// Emits headers only for queued fragments with at least readAheadSize
						// successors; the rest stay queued for later closes.
						Map<Long, SmoothStreamingFragmentHeader> audioHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
						Iterator<Long> it = audioHeaders.keySet().iterator();
						while (it.hasNext())
						{
							Long startTime = it.next();
							SmoothStreamingFragmentHeader fragmentHeader = audioHeaders.get(startTime);
							smoothStreamingPacketizer.setFragmentAudioHeader(startTime, fragmentHeader, mediaInfoAudio);
						}
						audioHeaders.clear();
						pendingAudioFragment = null;
					}
				}

				if (pendingAudioFragment == null)
				{
					// The new fragment takes this packet's timecode as its start when its start
					// time is still -1.
					pendingAudioFragment = new SmoothStreamingPendingFragment();
					if (pendingAudioFragment.startTime == -1)
						pendingAudioFragment.startTime = scTimecodeHns;

					smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
					if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
						pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
				}

				// skip timecodes that go backwards
				if (lastAdjAudioTimecode >= 0 && scTimecodeHns < lastAdjAudioTimecode)
				{
					if (lastAdjAudioTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("",35 * 61)+smoothStreamingPacketizer.getContextStr()+Base64.startsWith(11 * 55,"")+scTimecodeHns+""+lastAdjAudioTimecode);
						lastAdjAudioTimecodeWarning = false;
					}
					lastAdjAudioTimecodeBackwardsCount++;
				}
				else
				{
					if (lastAdjAudioTimecode >= 0)
					{
						long deltaTimecode = scTimecodeHns - lastAdjAudioTimecode;
						// Equal timecodes would add no duration, so a fallback of sample rate
						// divided by samples per frame is added instead, e.g. 44100/1024 = 43.
						if (deltaTimecode <= 0)
						{
							int sampleRate = 48000;
							if (mediaInfoAudio != null)
								sampleRate = mediaInfoAudio.getAudioSamplingRate();
							deltaTimecode = (long)sampleRate / (long)(audioSamplesPerFrame > 0 ? audioSamplesPerFrame : 1024);
						}
						pendingAudioFragment.durationAccum += deltaTimecode;
					}

					lastAdjAudioTimecode = scTimecodeHns;
					lastAdjAudioTimecodeBackwardsCount = 0;

					// skip FLV audio header bytes
					int offset = 1;
					if (pktAudioTag == 10)
					{
						offset = 2;
					}

					SmoothStreamingMediaPacket audioMediaPacket = new SmoothStreamingMediaPacket();
					audioMediaPacket.setType(8);
					audioMediaPacket.setTimecode(scTimecodeHns);
					// With encryption on, the packet holds the encrypted fragments and the
					// fragment's sample data records the result; the unencrypted path references
					// the source array slice directly.
					if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
					{
						PlayReadyEncryptionResult ret = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, pkt, offset, pktSize-offset);
						if(ret != null)
						{
							audioMediaPacket.setFragmentList(ret.getFragments());
							pendingAudioFragment.playReadySampleData.add(ret);
						}
					}
					else
					{
						audioMediaPacket.getFragmentList().addPacketFragment(new PacketFragment(pkt, offset, pktSize-offset));
					}

					// Each frame is registered with the packetizer under its fragment's start time
					// and also kept locally for header building.
					smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, audioMediaPacket);

					pendingAudioFragment.frames.add(audioMediaPacket);
					pendingAudioFragment.size += audioMediaPacket.getSize();
				}
			}
			else if (pktType == 9)
			{
				// Video packets need the 5-byte FLV video header: codec/frame byte, packet type
				// and a 3-byte composition offset.
				if (pktSize >= 5)
				{
					byte pkt[] = packet.getData();
					int pktSize2 = pktSize-5;
					int pktOffset = 5;

					int pktFirstByte = pkt[0] & 0xff;
					int pktVideoPacketType = pkt[1] & 0xff;
					int pktVideoTag = FLVUtils.getVideoCodec(pktFirstByte);
					// Only codec 7 (H.264) is processed; other video codecs are ignored.
					if (pktVideoTag == 7)
					{
						if (pktVideoTag == 7 && pktVideoPacketType != 1)
						{
							if (pktVideoPacketType == 0)
							{
								// Packet type 0 is the decoder config; it sets codec private data,
								// sizes and the FourCC for later headers.
								h264CodecConfigPart = H264Utils.breakApartAVCC(pkt, pktOffset, pktSize2);
								h264CodecConfigInfo = H264Utils.decodeAVCC(pkt, pktOffset);
								if (h264CodecConfigPart != null)
								{
									byte codecPrivateData[] = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
								}

								mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								mediaInfoVideo.setVideoFourCC(Base64.startsWith(32 + 99,""));				
							}
						}
						else
						{
							int frameType = FLVUtils.getFrameType(pktFirstByte);

							videoExists = true;

							int timecodeOffsetHNS = 0;
							// The FLV composition offset in ms is kept as the frame's CTTS in hns;
							// e.g. 40 ms becomes 400,000.
							if (pktVideoTag == 7 && pktSize >= 5)
							{
								int timecodeOffsetMS = FLVUtils.getVideoTimecodeOffset(pkt);
								// timecode offset is in milliseconds, and we need to convert to 100-NS units
								timecodeOffsetHNS = timecodeOffsetMS * 10000;
							}

							// skip all frames until we find a key frame
							if (waitingForKeyFrame && frameType != 1)
								return;
							else if (frameType == 1)
							{
								videoHitKeyFrame = true; //set videoHitKeyFrame for new fragment
							}
							waitingForKeyFrame = false;

							// If no config packet arrived in-band, the stream's stored config
							// packet for this timecode is used, skipping its own 5-byte header.
							if (h264CodecConfigPart == null)
							{
								AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(pktTimecode);
								if (videoCodecConfigPacket != null)
								{
									h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecConfigPacket.getData(), 5, videoCodecConfigPacket.getSize()-5);
								}
							}

							if (h264CodecConfigPart == null)
								return;

							if(pendingVideoFragment != null)
							{
								// Video fragments break only on keyframes and never leave an empty
								// fragment.
								boolean startNewFragment = frameType == 1 && pendingVideoFragment.frames.size() > 0;
								// A keyframe that comes less than the minimum duration after the
								// fragment start is skipped as a break point up to three times in
								// a row. Example: minimum 2000 ms is 20,000,000 hns; a keyframe
								// 15,000,000 hns in does not split unless three such skips already
								// happened.
								if(startNewFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
								{
									long ts = scTimecodeHns - pendingVideoFragment.startTime;
									if(ts > 0 && ts < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000))
									{
										videoMinDurationSkipBreakCount += 1;
										if(videoMinDurationSkipBreakCount < 4)
											startNewFragment = false;
									}
								}

								if (startNewFragment)
								{
									pendingVideoFragment.duration = scTimecodeHns - pendingVideoFragment.startTime;
									if(pendingVideoFragment.duration < 0)
										pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment,scTimecodeHns);
									pendingVideoFragments.add(pendingVideoFragment);
	
									smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, scTimecodeHns);

									videoMinDurationSkipBreakCount = 0;
	
									// Ring of three durations; the index is not reset by
									// resetStream, so the check below fires only once per stream
									// start.
									fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
									fragmentDurationIndex++;
	
									if (fragmentDurationIndex == fragmentDurations.length)
									{
										String durationsStr = "";
										boolean durationAllowed = true;
										for (int i = 0; i < fragmentDurations.length; i++)
										{
											if (i > 0)
												durationsStr += "";
	
											// hns to seconds with one decimal, truncated:
											// 20,450,000 gives 20 tenths, so 2.0 s; any value of
											// 4.1 s or more switches the log to a warning.
											double durationSeconds = fragmentDurations[i] / 1000000L / 10.0;
											if (durationSeconds >= 4.1)
												durationAllowed = false;
	
											durationsStr += durationSeconds + "";
										}
		
										if(durationAllowed)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.endsWith("",-8 - 55)+smoothStreamingPacketizer.getContextStr()+Base64.startsWith(-46 - 29,"")+durationsStr+"");
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.startsWith(10 - 47,"")+smoothStreamingPacketizer.getContextStr()+Base64.startsWith(43 + 19,"")+durationsStr+"");

									}

									// Same read-ahead rule as audio: only fragments with enough
									// closed successors get headers now.
									Map<Long, SmoothStreamingFragmentHeader> videoHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
									Iterator<Long> it = videoHeaders.keySet().iterator();
									while (it.hasNext())
									{
										Long startTime = it.next();
										SmoothStreamingFragmentHeader fragmentHeader = videoHeaders.get(startTime);
										smoothStreamingPacketizer.setFragmentVideoHeader(startTime, fragmentHeader, mediaInfoVideo);
									}
									videoHeaders.clear();
									
									pendingVideoFragment = null;
								}
							}
							
							if (pendingVideoFragment == null)
							{
								pendingVideoFragment = new SmoothStreamingPendingFragment();
								if (pendingVideoFragment.startTime == -1)
									pendingVideoFragment.startTime = scTimecodeHns;

								// The packetizer gets the packet timecode directly; it equals the
								// fragment's start when that was unset.
								smoothStreamingPacketizer.startFragmentVideo(scTimecodeHns);
								if(smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
							}

							// skip timecodes that go backwards
							if (lastAdjVideoTimecode >= 0 && scTimecodeHns < lastAdjVideoTimecode)
							{
								if (lastAdjVideoTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("",99 - 50)+smoothStreamingPacketizer.getContextStr()+JSON.endsWith("",44 + 115)+scTimecodeHns+""+lastAdjVideoTimecode);
									lastAdjVideoTimecodeWarning = false;
								}
								lastAdjVideoTimecodeBackwardsCount++;
							}
							else
							{
								lastAdjVideoTimecode = scTimecodeHns;
								lastAdjVideoTimecodeBackwardsCount = 0;

								// NAL unit length size from the codec config
								int nalOffset = 4;
								if (h264CodecConfigInfo != null)
									nalOffset = h264CodecConfigInfo.getNALUnitLen();
								
								int destNALOffset = 4; //dest nal size, always 4
								if(nalOffset != destNALOffset)
								{
									// On success the rewritten frame is a new array, so offset and
									// size now refer to it from 0.
									byte[] tempPkt = H264Utils.fixNALUnitSizeLen(pkt, pktOffset, pktSize2, nalOffset, destNALOffset);
									if(tempPkt != null)
									{
										pkt = tempPkt;
										pktOffset = 0;
										pktSize2 = pkt.length;
									}
								}
								
								PacketFragmentList nalPackets = null;
								// From media major version 2 the length-prefixed frame is kept
								// whole, encrypted when PlayReady video is on. Older versions
								// split it into delimited NAL units using the config parts.
								if(smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
								{
									if(smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									{
										PlayReadyEncryptionResult ret = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, pkt, pktOffset, pktSize2, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
										if(ret != null)
										{
											nalPackets = ret.getFragments();
											pendingVideoFragment.playReadySampleData.add(ret);
										}
									}
									else
									{
										nalPackets = new PacketFragmentList();
										nalPackets.addPacketFragment(new PacketFragment(pkt, pktOffset, pktSize2));
									}
								}
								else
									nalPackets = H264Utils.breakH264PacketIntoDelimitedNALUnits(pkt, pktOffset, pktSize2, frameType, h264CodecConfigPart);
								
								// A null result, e.g. a failed encryption, drops the frame without
								// adding it to the fragment.
								if(nalPackets != null)
								{
									SmoothStreamingMediaPacket videoMediaPacket = new SmoothStreamingMediaPacket();
									videoMediaPacket.setType(9);
									videoMediaPacket.getFragmentList().addPacketFragments(nalPackets);
									videoMediaPacket.setTimecode(scTimecodeHns);
									videoMediaPacket.setCTTS(timecodeOffsetHNS);
									videoMediaPacket.setFrameType(frameType);

									smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, videoMediaPacket);
	
									pendingVideoFragment.frames.add(videoMediaPacket);
									pendingVideoFragment.size += nalPackets.size();
								}
							}
						}
					}
				}
			}
			else if (pktType == 18 || pktType == 15)
			{
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					// allow the implementor to modify the data packet
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
					{
						dataHandler.onFillChunkDataPacket(packet);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.endsWith("",49 + 102), e);
		}

		// More than 10 consecutive backward packets on either track means the clock has jumped
		// back, so timing state is reset and the next packets are accepted from the new time.
		if(lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.startsWith(47 * 59,"")+smoothStreamingPacketizer.getContextStr()+Base64.startsWith(46 + 93,"")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.startsWith(82 + 35,""));

			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Bits per second over all queued fragments: bytes times 8 times 10^7 divided by total hns.
	 * Example: 500,000 bytes over 20,000,000 hns (2 s) is 2,000,000. Returns 0 when the total
	 * duration is not positive.
	 */
	private final int calculateAverageBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		long totalBytes = 0;
		long durationTotalNS = 0;
		for (SmoothStreamingPendingFragment f : pendingFragments)
		{
			durationTotalNS += f.duration;
			totalBytes += f.size;
		}

		int averageBitrate = 0;
		if (durationTotalNS > 0)
			averageBitrate = (int)(totalBytes * 8 * 10000000L / durationTotalNS);

		return averageBitrate;
	}

	/**
	 * Removes and builds headers for the oldest video fragments while more than readAheadSize
	 * remain queued, so each built fragment has readAheadSize successors. Returns start time to
	 * header; a fragment whose build throws is logged and lost, since it was already removed.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		SmoothStreamingPendingFragment pendingFragment = null;
		SmoothStreamingFragmentHeader fragmentHeader = null;
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();
		long nextStartTime = -1;
		byte buff[] = null;
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// Bitrate is estimated once from the queued fragments, and only while no bitrate is
			// set.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int averageBitrate = calculateAverageBitrate(pendingFragments);
				if (averageBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.startsWith(60 + 126,"")+smoothStreamingPacketizer.getContextStr()+JSON.endsWith("",707 / 124)+averageBitrate);
					mediaInfoVideo.setVideoBitrate(averageBitrate);
				}
			}

			try
			{
				pendingFragment = pendingFragments.remove(0);
				// The next fragment's start time is passed as lastTimecode for the fragment being
				// written.
				nextStartTime = pendingFragments.get(0).startTime; // get next start time

				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = nextStartTime;
				media.timescaleAdjust = 1;

				media.playReadySampleData = pendingFragment.playReadySampleData;
				if(media.playReadySampleData != null)
					media.playReadySampleData.flush();
				
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;
				// Read-ahead arrays list the start times and durations of the following
				// readAheadSize fragments; each start time is also registered with the packetizer.
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				int fragSize = 0;
				for (int j = 0; j < smoothStreamingPacketizer.readAheadSize; j++)
				{
					media.readAheadStartTimes[j] = pendingFragments.get(j).startTime;
					media.readAheadDurations[j] = pendingFragments.get(j).duration;

					smoothStreamingPacketizer.addReadAheadTimecodeVideo(pendingFragments.get(j).startTime);
				}
				
				// Box writes must follow this order, each returning the next position; the buffer
				// is sized in advance from the same media description.
				fragSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);

				buff = new byte[fragSize];
				int pos = 0;

				pos = MP4FragmentWriter.writeStartMOOF(buff, pos, context);

				pos = MP4FragmentWriter.writeAtomMFHD(buff, pos, context, media);
				pos = MP4FragmentWriter.writeStartTRAF(buff, pos, context);
				pos = MP4FragmentWriter.writeAtomTFHD(buff, pos, context, media);
				pos = MP4FragmentWriter.writeAtomTRUN(buff, pos, context, media);

				pos = MP4FragmentWriter.writeAtomSDTP(buff, pos, context, media);
				
				// The PlayReady track box is written only for fragments that collected encryption
				// data.
				if(media.playReadySampleData != null)
				{
					pos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buff, pos, context, media);
				}
				
				pos = MP4FragmentWriter.writeAtomUUID(buff, pos, context, media);
				pos = MP4FragmentWriter.writeStopTRAF(buff, pos, context);
				pos = MP4FragmentWriter.writeStopMOOF(buff, pos, context);

				pos = MP4FragmentWriter.writeStartMDAT(buff, pos, context);
				// The mdat size is passed so its length field covers the media bytes, which were
				// given to the packetizer frame by frame.
				pos = MP4FragmentWriter.writeStopMDAT(buff, pos, context, mdatSize);

				fragmentHeader = new SmoothStreamingFragmentHeader();

				fragmentHeader.setHeaderData(new PacketFragment(buff, 0, fragSize));

				// save the pending fragment header along with the associated data
				headers.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.startsWith(100 - 84,""), e);
			}
		}

		return headers;
	}

	/**
	 * Audio counterpart of buildVideoFragmentHeaders with the same read-ahead rule, bitrate
	 * estimate and box order, registering read-ahead times on the audio side.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		SmoothStreamingPendingFragment pendingFragment = null;
		SmoothStreamingFragmentHeader fragmentHeader = null;
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();
		long nextStartTime = -1;
		byte buff[] = null;
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int averageBitrate = calculateAverageBitrate(pendingFragments);
				if (averageBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.endsWith("",12 - -45)+smoothStreamingPacketizer.getContextStr()+Base64.startsWith(200 / 37,"")+averageBitrate);
					mediaInfoAudio.setAudioBitrate(averageBitrate);
				}
			}

			try
			{
				pendingFragment = pendingFragments.remove(0);
				nextStartTime = pendingFragments.get(0).startTime; // get next start time

				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = nextStartTime;
				media.timescaleAdjust = 1;

				media.playReadySampleData = pendingFragment.playReadySampleData;
				if(media.playReadySampleData != null)
					media.playReadySampleData.flush();

				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				int fragSize = 0;
				for (int j = 0; j < smoothStreamingPacketizer.readAheadSize; j++)
				{
					media.readAheadStartTimes[j] = pendingFragments.get(j).startTime;
					media.readAheadDurations[j] = pendingFragments.get(j).duration;
					
					smoothStreamingPacketizer.addReadAheadTimecodeAudio(pendingFragments.get(j).startTime);
				}
				fragSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);

				buff = new byte[fragSize];
				int pos = 0;

				pos = MP4FragmentWriter.writeStartMOOF(buff, pos, context);

				pos = MP4FragmentWriter.writeAtomMFHD(buff, pos, context, media);
				pos = MP4FragmentWriter.writeStartTRAF(buff, pos, context);
				pos = MP4FragmentWriter.writeAtomTFHD(buff, pos, context, media);
				pos = MP4FragmentWriter.writeAtomTRUN(buff, pos, context, media);
				pos = MP4FragmentWriter.writeAtomSDTP(buff, pos, context, media);
				
				if(media.playReadySampleData != null)
				{
					pos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buff, pos, context, media);
				}

				pos = MP4FragmentWriter.writeAtomUUID(buff, pos, context, media);
				pos = MP4FragmentWriter.writeStopTRAF(buff, pos, context);
				pos = MP4FragmentWriter.writeStopMOOF(buff, pos, context);

				pos = MP4FragmentWriter.writeStartMDAT(buff, pos, context);
				pos = MP4FragmentWriter.writeStopMDAT(buff, pos, context, mdatSize);

				fragmentHeader = new SmoothStreamingFragmentHeader();

				fragmentHeader.setHeaderData(new PacketFragment(buff, 0, fragSize));

				// save the pending fragment header along with the associated data
				headers.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.endsWith("",43 + 70), e);
			}
		}

		return headers;
	}

	/**
	 * Builds text-track fragments for queued data payloads with the same read-ahead rule; unlike
	 * audio and video, the payload bytes are placed inside the header buffer after the box
	 * structure. A null payload becomes an empty string.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingDataFragments)
	{
		SmoothStreamingPendingDataFragment pendingDataFragment = null;
		SmoothStreamingFragmentHeader fragmentHeader = null;
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();
		byte buff[] = null;
		while (pendingDataFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				pendingDataFragment = pendingDataFragments.remove(0);
				String dataPayload = pendingDataFragment.dataPayload;
				if(dataPayload == null)
					dataPayload = "";
				
				long startTime = pendingDataFragment.startTime;
				long duration = pendingDataFragment.duration;

				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.timescaleAdjust = 1;

				media.startTimecode = startTime;
				media.duration = duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				int fragSize = 0;
				for (int j = 0; j < smoothStreamingPacketizer.readAheadSize; j++)
				{
					media.readAheadStartTimes[j] = pendingDataFragments.get(j).startTime;
					media.readAheadDurations[j] = pendingDataFragments.get(j).duration;
				}
				// getBytes uses the platform default charset, so the byte length, not the string
				// length, sizes the buffer.
				byte mdatPayload[] = dataPayload.getBytes();
				int payloadLen = mdatPayload.length;
				// Room is added for the payload on top of the box sizes, since it is copied into
				// this buffer.
				fragSize = MP4TextTrackFragmentWriter.getFragmentSize(media) + payloadLen;

				buff = new byte[fragSize];
				int pos = 0;

				pos = MP4TextTrackFragmentWriter.writeStartMOOF(buff, pos, context);
				pos = MP4TextTrackFragmentWriter.writeAtomMFHD(buff, pos, context, media);
				
			    pos = MP4TextTrackFragmentWriter.writeStartTRAF(buff, pos, context);
			    pos = MP4TextTrackFragmentWriter.writeAtomTFHD(buff, pos, context, media);
			    pos = MP4TextTrackFragmentWriter.writeAtomTRUN(buff, pos, context, media);
			    pos = MP4TextTrackFragmentWriter.writeAtomSDTP(buff, pos, context, media);
			    pos = MP4TextTrackFragmentWriter.writeAtomUUID(buff, pos, context, media);
			    pos = MP4TextTrackFragmentWriter.writeStopTRAF(buff, pos, context);

				pos = MP4TextTrackFragmentWriter.writeStopMOOF(buff, pos, context);
				
				pos = MP4TextTrackFragmentWriter.writeStartMDAT(buff, pos, context);
				MP4TextTrackFragmentWriter.writeStopMDAT(buff, pos, context, payloadLen);
				
				System.arraycopy(mdatPayload, 0, buff, pos, payloadLen);

				fragmentHeader = new SmoothStreamingFragmentHeader();

				fragmentHeader.setHeaderData(new PacketFragment(buff, 0, fragSize));

				// save the pending fragment header along with the associated data
				headers.put(new Long(pendingDataFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.endsWith("",15 * 63), e);
			}
		}

		return headers;
	}

	/**
	 * Called from handlePacketSorted at dataEventFrequency intervals. It asks the handler for data
	 * at this ms time and queues a fragment starting there and lasting one interval in hns.
	 * Headers for older queued fragments are then published. Nothing happens without a data-track
	 * handler.
	 */
	public void performDataTrackCallbacks(long clientElapsedTC)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if(dataTrackHandler == null)
			return;

		// allow the implementor to supply data track data
		String data = dataTrackHandler.getTrackData(clientElapsedTC);

		long timecodeNS = clientElapsedTC * 10000L;
		long durationNS = smoothStreamingPacketizer.dataEventFrequency * 10000;
		
		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
		pendingDataFragment.startTime = timecodeNS;
		pendingDataFragment.duration = durationNS;
		pendingDataFragment.dataPayload = data;
		
		pendingDataFragments.add(pendingDataFragment);
		Map<Long, SmoothStreamingFragmentHeader> dataHeaders = buildDataFragmentHeaders(pendingDataFragments);
		Iterator<Long> it = dataHeaders.keySet().iterator();
		while (it.hasNext())
		{
			Long startTime = it.next();
			SmoothStreamingFragmentHeader fragmentHeader = dataHeaders.get(startTime);
			// Every published data fragment is given this call's interval as its duration.
			smoothStreamingPacketizer.addDataFragment(startTime, durationNS, fragmentHeader);
		}
		dataHeaders.clear();

	}

}
