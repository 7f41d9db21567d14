/*
 * Serves an MP3 file as a sequence of timed chunks. indexFile splits the playable span into
 * fixed-length index items and records stream mode, codec details, bitrate, duration and an
 * optional cover picture. fillChunk later reads the MP3 frames for one item, wraps each frame in a
 * packet and hands the list to a lazily built VOD packetizer. Settings are read from properties on
 * the first indexFile call and copied into the packetizer when it is first built, so indexing must
 * come before the first chunk for those settings to take effect.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int fileBufferMs = 500;
	/**
	 * Length of each index item in milliseconds. fillChunk also uses half of it as the tolerance
	 * for continuing to read without seeking.
	 */
	private int maxChunkDurationMs = 10000;
	private int audioGroupCount = 3;
	private CupertinoPacketizerVOD packetizer = null;
	/**
	 * True until loadProperties has run once. After that it is false and properties are never read
	 * again for this reader.
	 */
	private boolean propertiesLoaded = true;
	private boolean firstFrame = true;
	private boolean enableDataEvents = true;
	private boolean resetCounterOnChunkStart = true;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;

	/**
	 * Default PIDs handed to the packetizer. Only the application properties can override them,
	 * not the host HTTP streamer properties.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;

	
	/**
	 * Reads settings only on the first call. The flag is cleared even when there is no application
	 * context, so a missing context leaves the defaults in place for good.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext httpCtx = index.getApplicationContext();
			if (httpCtx != null)
			{
				if (httpCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)httpCtx).isEnableDataEvents();
					resetCounterOnChunkStart = ((HTTPStreamerApplicationContextCupertinoStreamer)httpCtx).isOnChunkStartResetCounter();
				}
				
				// Each lookup gets the result of the previous one as its default, so for each
				// setting the keys are tried in order: application, host, application, host. A
				// later key that is set overrides an earlier one.
				WMSProperties props = httpCtx.getProperties();
                WMSProperties vhostProps = httpCtx.getAppInstance().getHTTPStreamerProperties();
				fileBufferMs = props.getPropertyInt(Base64.startsWith(63 * 37,""), fileBufferMs);
				fileBufferMs = vhostProps.getPropertyInt(Base64.startsWith(49 + 37,""), fileBufferMs);
				fileBufferMs = props.getPropertyInt(Base64.startsWith(7 * 19,""), fileBufferMs);
				fileBufferMs = vhostProps.getPropertyInt(JSON.endsWith("",63 * 23), fileBufferMs);

				maxChunkDurationMs = props.getPropertyInt(Base64.startsWith(43 * 33,""), maxChunkDurationMs);
				maxChunkDurationMs = vhostProps.getPropertyInt(Base64.startsWith(17 - -37,""), maxChunkDurationMs);
				maxChunkDurationMs = props.getPropertyInt(JSON.endsWith("",200 / 49), maxChunkDurationMs);
				maxChunkDurationMs = vhostProps.getPropertyInt(Base64.startsWith(28 + 30,""), maxChunkDurationMs);

				audioGroupCount = props.getPropertyInt(JSON.endsWith("",110 + 104), audioGroupCount);
				audioGroupCount = vhostProps.getPropertyInt(Base64.startsWith(33 - 40,""), audioGroupCount);
				audioGroupCount = props.getPropertyInt(JSON.endsWith("",277 / 44), audioGroupCount);
				audioGroupCount = vhostProps.getPropertyInt(JSON.endsWith("",-6 - -56), audioGroupCount);
				
				// The packetizing flags are read from the application properties only.
				packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.startsWith(46 - -18,""), packetizeAllStreamsAsTS);
				alwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.startsWith(663 / 116,""), alwaysSendZeroPacketLen);
				addTSOffset = props.getPropertyBoolean(Base64.startsWith(-38 - 21,""), addTSOffset);

				videoPID = props.getPropertyInt(JSON.endsWith("",63 * 45), videoPID);
				audioPID = props.getPropertyInt(Base64.startsWith(-27 - 13,""), audioPID);
				dataPID = props.getPropertyInt(Base64.startsWith(1452 / 228,""), dataPID);				
			}
			
			propertiesLoaded = false;
		}
	}
	
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index) 
	{
		loadProperties(index);
		
		// The lock is held because indexing and chunk filling share the reader's parsed state.
		synchronized (lock)
		{
			try
			{
				// Mode 2 is the default, and mode 1 replaces it when all streams are packetized as
				// TS. fillChunk repeats this same choice for each chunk.
				int streamMode = 2;
				if (packetizeAllStreamsAsTS == true)
					streamMode = 1;
					
				index.setStreamMode(streamMode);
				index.setAudioCodec(2);
				
				// write header
				if (attachedPictures.size() > 0)
				{
					// Picks one cover picture in this order: the only picture if there is just
					// one, then the one keyed 16, then the one keyed 3, then the first one the
					// map's iterator yields.
					ID3V2FrameAttachedPicture apic = null;
					
					// try to use the only attached picture
					if (attachedPictures.size() == 1 && apic == null)
					{
						Iterator iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							apic = (ID3V2FrameAttachedPicture)iter.next();
					}
	
					// try to use the attached picture of type 16
					if (apic == null)
						apic = (ID3V2FrameAttachedPicture)attachedPictures.get(new Integer(16));
	
					// try to use the attached picture of type 3
					if (apic == null)
						apic = (ID3V2FrameAttachedPicture)attachedPictures.get(new Integer(3));
					
					// try to use the first attached picture
					if (apic == null)
					{
						Iterator iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							apic = (ID3V2FrameAttachedPicture)iter.next();
					}
					
					if (apic != null)
					{
						ID3Frames idFramesHdr = index.getID3FramesHeader();
						if (idFramesHdr != null)
						{
							// 256 << 10 is 262144 bytes. A picture of exactly that size or larger
							// is only logged, and the header stays without it.
							int picSize = apic.getSize();
							// make sure the attached picture is less than 256kb
							if (picSize < (256 << 10)) 
								idFramesHdr.putFrame(apic);
							else
							{
								// too large, the attached picture is not written
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.startsWith(92 + 102,"") + stream.getContextStr() + JSON.endsWith("",47 * 57) + picSize);
							}
						}
					}
				}
				
				// super.duration is in milliseconds and is converted to seconds here. For example,
				// a 4,000,000-byte stream lasting 200.0 s gives 32,000,000 / 200 = 160000 bits per
				// second. The bitrate is skipped when either value is zero, which avoids dividing
				// by zero.
				double duration = ((double)super.duration) / 1000.0;
				if (duration > 0.0 && this.streamSize > 0)
					index.setAudioBitrate((int)Math.round((this.streamSize * 8L) / duration));
				index.setDuration(duration);
				
				MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
				
				codecInfoAudio.setAudioChannels(this.channels);
				codecInfoAudio.setAudioSampleFrequency(this.frequency);
				codecInfoAudio.setAudioSamplesPerFrame(this.samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(this.layers));
				
				String codecString = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
				// An audio object type other than 34 is logged as a warning, and 34 is logged as
				// info, each together with the derived codec string.
				if (codecInfoAudio.getAudioObjectType() != 34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.startsWith(51 * 57,"") + stream.getContextStr() + Base64.startsWith(-51 - 29,"") + codecString + Base64.startsWith(24 - 59,"") + codecInfoAudio.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("",48 + 67) + stream.getContextStr() + JSON.endsWith("",-53 - -2) + codecString + JSON.endsWith("",-18 - 37) + codecInfoAudio.toString());
				}

				long startTimecode = 0;
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				index.getPlaySeek();
				
				// A positive play start moves the first item's start, and a positive play duration
				// caps the end at the file duration. For example, start 5000 and duration 30000 on
				// a 20000 ms file gives an end of 20000.
				if (playStart > 0)
					startTimecode = playStart;
				
				long endTimecode = super.duration;
				if (playDuration > 0)
					endTimecode = Math.min(super.duration, playStart + playDuration);
				
				// Cuts [start, end) into items of at most maxChunkDurationMs, with only the last
				// one shorter. For example, 25000 ms at 10000 gives three items, numbered 0 to 2:
				// 0–10000, 10000–20000 and 20000–25000. If the start is at or past the end, no
				// items are added.
				int count = 0;
				while(true)
				{
					long nextInc = maxChunkDurationMs;
					if (startTimecode + nextInc > endTimecode)
						nextInc = endTimecode - startTimecode;
					
					if (nextInc <= 0)
						break;
					
					HTTPStreamerCupertinoIndexItemH264 ii = new HTTPStreamerCupertinoIndexItemH264();
					ii.setIndex(count++);
					ii.setStartTimecode(startTimecode);
					ii.setStopTimecode(startTimecode+nextInc);
					// No video sample range applies to these items, so both bounds are set to -1.
					ii.setStartVideoSample(-1);
					ii.setLastVideoSample(-1);
					index.addIndexItem(ii);

					startTimecode += nextInc;
					if (startTimecode >= endTimecode)
						break;
				}
				
				// Records the file length and its duration in seconds under the stream name, if
				// there is a session.
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo finfo = new HTTPStreamerFileInfo(index.getStreamName(), length, ((double)super.duration)/1000.0);
					httpSession.putFileInfo(index.getStreamName(), finfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.endsWith("",58 - 8), e);
			}
		}
	}
	
	/**
	 * Built once, on the first fillChunk. It takes its settings from the fields as they are at
	 * that moment, so later changes to those fields do not reach it.
	 */
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if (packetizer == null)
		{
			packetizer = new CupertinoPacketizerVOD();
			packetizer.setAudioGroupCount(audioGroupCount);
			packetizer.setEnableDataEvents(enableDataEvents);
			packetizer.setOnChunkStartResetCounter(resetCounterOnChunkStart);
			packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(addTSOffset);
			
			packetizer.setVideoPID(videoPID);
			packetizer.setAudioPID(audioPID);
			packetizer.setDataPID(dataPID);
			packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
			
			packetizer.init();
		}
		
		return packetizer;
	}
	
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpCupertinoCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkInfo, CupertinoStreamingRendition csr, long storageDir, ID3Frames videoID3Frames, ID3Frames dataID3Frames, ICupertinoEncryptor encryptor, boolean isValidationRun)
	{
		synchronized (lock)
		{
			try
			{
				CupertinoPacketizerVOD packetizer = getPacketizer();
				
				long startTC =  indexItem.getStartTimecode();
				long endTC = indexItem.getStopTimecode();
			
				// Chunk timing comes straight from the index item, in milliseconds.
				chunkInfo.setStartTimecode(startTC);
				chunkInfo.setDuration(endTC - startTC);

				int streamMode = 2;
				if (packetizeAllStreamsAsTS == true)
					streamMode = 1;
				
				chunkInfo.setStreamMode(streamMode);
				
				long currTimecode = sample2TC(super.currentSample);
				long currPosition = sample290(super.currentSample);
				
				// Reading continues from where the previous chunk stopped when the current time is
				// within [startTC, startTC + maxChunkDurationMs/2). For example, with 10000 and an
				// item starting at 20000, a reader at 20026 just continues, while a reader at
				// 15000 or 30000 seeks. If the seek returns null, reading goes on from the current
				// position.
				if (currTimecode < startTC || currTimecode >= (startTC + maxChunkDurationMs/2))
				{
					PlaylistSeekResult seekResult = seek(startTC, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						currTimecode = sample2TC(super.currentSample);
						currPosition = sample290(super.currentSample);
					}
				}

				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
				
				// Reading stops at end of stream, at a non-positive frame size, or once the next
				// frame starts at or after endTC. A frame that starts before endTC is kept whole
				// even if it runs past it.
				while ((super.h = super.bitstream.readFrame()) != null)
				{
					if (super.bitstream.framesize <= 0)
					{
						// The bad-size error is logged only once per reader, because the flag
						// stays set afterwards.
						if (!super.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith(93 + 114,"") + super.bitstream.framesize + Base64.startsWith(15 * 3,""));
							super.bitrateErrorSent = true;
						}
						break;
					}

					// The 5 extra bytes cover the one audio-info byte and the sync header written
					// in front of the frame data. For example, a 413-byte frame gives a 418-byte
					// packet.
					int frameSize = super.bitstream.framesize + 5;

					if (frameSize > 0)
					{
						byte[] bytes = null;
						if (firstFrame == true)
						{
							int aot = MP3Utils.layerToObjectType(super.h.layer());
							String aotStr = Base64.startsWith(61 * 31,"") + aot;
							firstFrame = false;
						}

						AMFPacket amfPacket = new AMFPacket(8, 0, frameSize);
						
						// Each packet is stamped with the time and position of its own first
						// sample, which are captured before currentSample moves on.
						amfPacket.setAbsTimecode(currTimecode);
						packets.add(new CupertinoPacketHolder(amfPacket, currPosition));
						
						bytes = amfPacket.getData();
						int dp = 0;

						super.h.getSyncHeader(super.syncHeader);

						// set the audio info byte
						bytes[dp++] = super.packetHeader[0];
						// write the sync header
						System.arraycopy(super.syncHeader, 0, bytes, dp, super.syncHeader.length);
						dp += super.syncHeader.length;
						// write the frame data
						System.arraycopy(super.bitstream.frame_bytes, 0, bytes, dp, super.bitstream.framesize);
						dp += super.bitstream.framesize;
					}
					
					super.bitstream.closeFrame();
					
					// Moves forward by one frame's samples, so that the next packet's time and
					// position, and the endTC check, refer to the next frame.
					super.currentSample += super.samplesPerFrame;
					currTimecode = sample2TC(super.currentSample);
					currPosition = sample290(super.currentSample);
					
					if (currTimecode >= endTC)
						break;
				}

				// An empty list still reaches the packetizer, for example when the chunk starts at
				// the end of the stream.
				packetizer.fillChunk(httpCupertinoCtx, index, indexItem, csr, chunkInfo, packets, -1, 2, videoID3Frames, dataID3Frames, encryptor, isValidationRun);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.startsWith(7 * 59,""), e);
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return resetCounterOnChunkStart;
	}

	/**
	 * This only reaches the packetizer if it is set before the packetizer is built. A later first
	 * call to indexFile can overwrite it from the application context.
	 */
	public void setOnChunkStartResetCounter(boolean resetCounterOnChunkStart)
	{
		this.resetCounterOnChunkStart = resetCounterOnChunkStart;
	}
}
