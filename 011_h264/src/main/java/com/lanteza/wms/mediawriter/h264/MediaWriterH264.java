/*
 * Writes an IMediaStream's audio, video and data packets into a QuickTime-style file, one batch
 * per writePackets call. When a batch starts a segment, the writer first prepares the destination
 * file: it appends to the existing file, versions it or deletes it. The first batches that carry
 * each media type build that track's codec configuration from the packets' header bytes. Each
 * batch is then interleaved, filtered and rebased to a common time zero. It is written to the
 * audio, video and data tracks of one shared QTWriterContext, and the destination and a temporary
 * file are reopened at their ends on every call. A batch that completes the segment flushes the
 * context, writes the moov atom, deletes the temporary file and notifies the application instance.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds per-recording state across calls: the pending flags, first-packet flags, time base and
 * track references all persist, so the order of batches and segment flags matters.
 */
public class MediaWriterH264 implements IMediaWriter
{
	public static final boolean DEFAULT_RECORDONMETADATA = false;
	public static final boolean DEFAULT_RECORDDATA = true;

	private IMediaStream parent = null;
	private MediaWriterItem mediaWriterItem = null;
	/**
	 * Filled by putMetaData and exposed through getExtraMetadata and setExtraMetadata.
	 */
	private Map extraMetadata = new HashMap();

	/**
	 * When true, an existing stream file is versioned through FileUtils instead of deleted when a
	 * new segment is not appended.
	 */
	private boolean versionFile = false;

	/**
	 * Each pending flag is cleared once its track configuration is built and is never set back, so
	 * configuration happens once per writer instance, not once per segment.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;
	/**
	 * These force the first audio and first video packet to timecode 0, and make a time-coordinate
	 * packet precede the first data packet.
	 */
	private boolean firstAudioFlag = true;
	private boolean firstVideoFlag = true;
	private boolean firstCuePointFlag = true;

	private int audioCodecType = -1;
	private int videoCodecType = -1;
	/**
	 * Header bytes skipped before each video and audio payload: 5 and 2 once H.264 and AAC are
	 * detected, otherwise 1.
	 */
	private int videoNalLength = 1;
	private int audioHeaderLength = 1;
	private int unusedInt = 1;
	private QTWriterContext qtContext = new QTWriterContext();

	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * Passed to FLVUtils.interleavePackets on every call so interleaving state carries over
	 * between batches.
	 */
	private long[] interleaveState = new long[3];

	/**
	 * One-shot flags, so an unsupported codec is logged once rather than for every packet.
	 */
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	/**
	 * With waitForVideoKeyFrame set, video is dropped until the first key frame and skipPackets
	 * drops audio until then; keyFrameFound is only ever set, never cleared.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipPackets = false;
	private boolean keyFrameFound = false;

	/**
	 * Absolute timecode of the first written packet; every later packet's timecode is measured
	 * from it.
	 */
	private long timeOffset = 0;
	private boolean timeBaseSet = false;
	private double unusedValue = 0.0;
	/**
	 * Largest relative timecode written to any track, returned by getDuration.
	 */
	private long duration = 0;
	private boolean debugLogging = false;
	/**
	 * Length of the existing file when appending, read after loadForAppend and added to cue point
	 * times.
	 */
	private long appendDurationMillis = 0;
	private boolean recordData = DEFAULT_RECORDDATA;
	private boolean recordOnMetaData = DEFAULT_RECORDONMETADATA;
	
	/**
	 * Set at each new segment and cleared after notifying, so the write-complete notification
	 * fires once per segment.
	 */
	protected boolean notifyWriteComplete = true;
	
	/**
	 * True until the stream properties have been read; the first writePacketsInternal call reads
	 * two flags from them and clears it.
	 */
	private boolean propertiesLoaded = true;	

	public MediaWriterH264() 
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.startsWith(0x603, ""));
	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 0x31) + getClientLabel() + Base64.startsWith(0x35, "") + mediaWriterItem);
		
		this.mediaWriterItem = mediaWriterItem;
	}
	
	public void setParent(IMediaStream stream) 
	{
		this.parent = stream;
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 0x4fb) + getClientLabel() + Base64.startsWith(0x3, "") + stream);
	}

	/**
	 * Writes the batch, then clears every input list (aRemaining only if non-null) so the caller
	 * can refill them for the next batch.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes,
			List dataTimecodes, List aRemaining, boolean newSegment, boolean completeSegment) 
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.startsWith(0xbc, "") + getClientLabel() + Base64.startsWith(-0x3f, "") + newSegment + JSON.endsWith("", 0x26d) + newSegment);
		
		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, aRemaining, newSegment, completeSegment);
		
		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if(aRemaining!=null)
			aRemaining.clear();		
	}
	
	/**
	 * Returns the parent stream's client id for log messages, or a fixed default label when there
	 * is no parent or no client.
	 */
	private final String getClientLabel()
	{
		String clientLabel = JSON.endsWith("", 0xd5);
		IClient client = null;
		if (parent != null)
		{
			client = parent.getClient();
			if (client != null)
				clientLabel = client.getClientId() + "";
		}	
		return clientLabel;
	}	

	/**
	 * Needs parent to be set and each timecode list to line up index by index with its packet
	 * list; the same files are reopened on every call, so batches accumulate at the end.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets,
			List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes,
			List<Long> dataTimecodes, List aRemaining, boolean newSegment,
			boolean completeSegment) 
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.startsWith(0x3, "") + getClientLabel() + JSON.endsWith("", 0x483) + newSegment + JSON.endsWith("", 0x6) + newSegment + Base64.startsWith(0x4c, "") + parent.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.endsWith("", 0x5) + newSegment + JSON.endsWith("", 0x18f) + completeSegment + Base64.startsWith(0x87, "") + audioPackets.size() + JSON.endsWith("", 0x681) + videoPackets.size() + JSON.endsWith("", 0x7a1) + dataPackets.size());

		File streamFile = parent.getStreamFileForWrite();
		// The temporary file's path is the stream file's path plus a fixed suffix; it becomes the
		// context's secondary output and is deleted when the segment completes.
		File tmpFile = new File(streamFile.getAbsolutePath() + Base64.startsWith(0x35, ""));

		// Values set through setRecordData or setRecordOnMetaData before the first call act only
		// as defaults, and any value present in the stream properties overrides them.
		if (propertiesLoaded)
		{
			IMediaStream stream = parent;
			if (stream != null)
			{
				WMSProperties producerProps = stream.getProperties();
				recordData = producerProps.getPropertyBoolean(JSON.endsWith("", 0x8e7), recordData);		
				recordOnMetaData = producerProps.getPropertyBoolean(JSON.endsWith("", 0x197), recordOnMetaData);		
			}
			propertiesLoaded = false;
		}
		
		boolean appending = false;
		if (newSegment)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.startsWith(0x3, "") + streamFile.getAbsolutePath() + Base64.startsWith(0x5, "") + tmpFile.getAbsolutePath());

			// Starts from versionFile but is forced on when an append load fails, so a file that
			// cannot be appended to is kept as a version rather than deleted.
			boolean versionOnNew = versionFile;
			appending = parent.isAppend();
			
			notifyWriteComplete = true;

			qtContext.setOutPath(streamFile.getAbsolutePath());

			// A leftover temporary file is removed so the new segment starts with an empty one;
			// delete failures are ignored.
			if (tmpFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 0x37) + getClientLabel() + Base64.startsWith(0x5b, ""));
				
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}

			if (streamFile.exists())
			{
				// To append, both files are opened and QTWriterUtils.loadForAppend reads the
				// existing file into qtContext; if it returns false, the segment is written as a
				// fresh file.
				if (appending)
				{
					RandomAccessFile dstFile = null;
					RandomAccessFile tmpRAFile = null;

					try
					{
						dstFile = new LantezaRandomAccessFile(streamFile, JSON.endsWith("", 0x5));
					}
					catch (Exception e)
					{
					}
					if (dstFile != null)
					{
						try
						{
							tmpRAFile = new LantezaRandomAccessFile(tmpFile, JSON.endsWith("", 0x4));
						}
						catch (Exception e)
						{
						}
						if (tmpRAFile != null)
						{
							if (!QTWriterUtils.loadForAppend(dstFile, tmpRAFile, qtContext))
							{
								appending = false;
								versionOnNew = true;
							}
							appendDurationMillis = qtContext.getAppendDurationMillis();
						}
					}

					// Both handles are closed here whatever the outcome, because the files are
					// reopened for writing further down.
					if (tmpRAFile != null)
					{
						try
						{
							tmpRAFile.close();
						}
						catch (Exception e)
						{
						}
					}
					tmpRAFile = null;
					if (dstFile != null)
					{
						try
						{
							dstFile.close();
						}
						catch (Exception e)
						{
						}
					}
					dstFile = null;
				}

				// When not appending (not requested, or the load failed), the old file is
				// versioned or deleted so the header written below starts a new file.
				if (!appending)
				{
					if (versionOnNew)
						FileUtils.versionFile(streamFile);
					else
					{
						try
						{
							streamFile.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
			{
				// With no existing file there is nothing to append to, even if the stream asks for
				// append.
				appending = false;
			}
		}

		// Scans the batch for an AAC sequence header (codec 0x0A, second byte 0x00) to hand to the
		// AAC config; packet stays null if none is found.
		if (audioConfigPending && audioPackets.size() > 0)
		{
			AMFPacket packet = null;
			for (int p = 0, size = audioPackets.size(); p < size; p++)
			{
				ByteBuffer testPacket = (ByteBuffer) audioPackets.get(p);
				if (testPacket.limit() < 2)
					continue;

				int firstByte = testPacket.get(0);
				int secondByte = testPacket.get(1);

				int codec = FLVUtils.getAudioCodec(firstByte);
				boolean config = secondByte == 0x00;
				if (codec == 0x0A && config)
				{
					packet = new AMFPacket();
					packet.setType(0x08);
					packet.setTimecode(0);
					packet.setAbsTimecode(0);
					packet.setDataBuffer(testPacket);
					break;
				}
			}

			// The codec comes from the batch's first packet, not from the config packet found
			// above; audioTimecodes must hold at least one entry.
			long audioTimecode = ((Long) audioTimecodes.get(0)).longValue();
			ByteBuffer pkt = (ByteBuffer) audioPackets.get(0);

			// An empty first packet leaves audioConfigPending set, so detection is retried on the
			// next batch.
			if (pkt.limit() > 0)
			{
				// The codec is the high nibble of the first byte, and get returns a signed byte,
				// so the mask is needed: 0xAF reads as -81, shifts to -6, and & 0x0F gives 0x0A.
				audioCodecType = (pkt.get(0) >> 4) & 0x0F;
				String acName = MediaUtils.audioCodecTypeToString(audioCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.endsWith("", -0x7) + audioTimecode + JSON.endsWith("", 0x5) + Integer.toHexString(audioCodecType) + Base64.startsWith(0x13b, "") + acName + Base64.startsWith(-0x1b, "") + audioHeaderLength);

				if (audioCodecType == 0x0A)
				{
					// The AAC payload starts after the tag byte and the AAC packet-type byte.
					audioHeaderLength = 2;
					if (audioTrack == null)
						audioTrack = qtContext.getAudioTrack();

					QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(parent, audioTrack, audioTimecode, packet);
				}
				else if (audioCodecType == 0x02)
				{
					byte[] packet2 = ((ByteBuffer) audioPackets.get(0)).array();
					if (audioTrack == null)
						audioTrack = qtContext.getAudioTrack();

					QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packet2, audioTrack);
				}
				else if (audioCodecType == 0x0B)
				{
					byte[] packet2 = ((ByteBuffer) audioPackets.get(0)).array();
					if (audioTrack == null)
						audioTrack = qtContext.getAudioTrack();

					QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(packet2, audioTrack);
				}
				else
				{
					// No track configuration is built for other codecs, yet configuration is still
					// marked done, so the codec is not examined again.
					if (warnAudioCodec)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.startsWith(0x38, "") + acName);
						warnAudioCodec = false;
					}
				}
				audioConfigPending = false;
			}
		}

		// Same scan for video: a packet with codec 0x07 or 0x0c and second byte 0x00 is taken as
		// the configuration record.
		if (videoConfigPending && videoPackets.size() > 0)
		{
			AMFPacket packet = null;

			for (int p = 0, size = videoPackets.size(); p < size; p++)
			{
				ByteBuffer testPacket = (ByteBuffer) videoPackets.get(p);
				if (testPacket.limit() < 2)
					continue;

				int firstByte = testPacket.get(0);
				int secondByte = testPacket.get(1);

				int codec = FLVUtils.getVideoCodec(firstByte);
				boolean config = secondByte == 0x00;

				if ((codec == 0x07 || codec == 0x0c) && config)
				{
					packet = new AMFPacket();
					packet.setType(0x09);
					packet.setTimecode(0);
					packet.setAbsTimecode(0);
					packet.setDataBuffer(testPacket);
					break;
				}
			}

			long videoTimecode = ((Long) videoTimecodes.get(0)).longValue();
			ByteBuffer pkt = (ByteBuffer) videoPackets.get(0);

			if (pkt.limit() > 0)
			{
				// The codec is the low nibble; for example, first byte 0x17 gives 7.
				videoCodecType = pkt.get(0) & 0x0F;
				String vcName = MediaUtils.videoCodecTypeToString(videoCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.startsWith(0x8c, "") + videoTimecode + Base64.startsWith(0x42f, "") + Integer.toHexString(videoCodecType) + Base64.startsWith(0x3, "") + vcName + JSON.endsWith("", 0x17) + videoNalLength);
				if (videoCodecType == 0x07)
				{
					// The H.264 payload follows the five-byte FLV video header: tag byte,
					// packet-type byte and a three-byte composition time offset.
					videoNalLength = 5;
					if (videoTrack == null)
						videoTrack = qtContext.getVideoTrack();
					QTWriterCodecConfigH264.extractH264CodecInfoFromStream(parent, videoTrack, videoTimecode, packet);
				}
				else
				{
					if (warnVideoCodec)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.endsWith("", 0x6) + vcName);
						warnVideoCodec = false;
					}
				}
				videoConfigPending = false;
			}
		}

		// If the context returns no data track, configuration stays pending and is retried on the
		// next call.
		if (dataConfigPending && dataPackets.size() > 0)
		{
			if (dataTrack == null)
				dataTrack = qtContext.getDataTrack();
			
			if (dataTrack != null)
			{
				QTWriterTrackCodecConfigData dataCodecConfig = new QTWriterTrackCodecConfigData();
				dataCodecConfig.addDataType(Base64.startsWith(0x79, ""));
				dataCodecConfig.addDataType(Base64.startsWith(0x5, ""));

				dataTrack.addCodecConfig(dataCodecConfig, true);
				dataTrack.setSampleType(0x03);
				dataTrack.setTimescale(1000);
				dataConfigPending = false;
			}
		}

		// At a new segment with key-frame waiting, audio is held back only if the batch has more
		// than two video packets; with two or fewer, audio before the key frame is written.
		if (newSegment && waitForVideoKeyFrame)
		{
			if (videoPackets.size() > 2)
				skipPackets = true;
			else
				skipPackets = false;
		}

		RandomAccessFile dstFile = null;
		RandomAccessFile tmpRAFile = null;

		try
		{
			// Opened on every call and positioned at the end, so each batch lands after the
			// earlier ones.
			dstFile = new LantezaRandomAccessFile(streamFile, Base64.startsWith(-0x36, ""));
			dstFile.seek(dstFile.length());

			tmpRAFile = new LantezaRandomAccessFile(tmpFile, Base64.startsWith(0x3f, ""));
			tmpRAFile.seek(tmpRAFile.length());

			qtContext.setTmpOut(tmpRAFile);

			// When appending, no header is written here.
			if (newSegment && !appending)
				QTWriterUtils.writeNewFileHeader(dstFile, qtContext);

			// Merges the three streams into one AMFPacket list; aRemaining and interleaveState go
			// to interleavePackets for this call.
			List packets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes,
					dataTimecodes, aRemaining, interleaveState);

			for (int p = 0, size = packets.size(); p < size; p++)
			{
				AMFPacket packet = (AMFPacket) packets.get(p);
				// Example: a first packet at absolute 5000 sets timeOffset to 5000, so a packet at
				// 5040 is written at 40; anything earlier than the base is clamped to 0.
				long timecode = packet.getAbsTimecode() - timeOffset;
				if (timecode < 0)
					timecode = 0;

				int packetType = packet.getType();

				// Data packets (types 0x12 and 0x0f) are dropped when recordData is off;
				// onMetaData packets are also dropped when recordOnMetaData is off.
				if ((packetType == 0x12 || packetType == 0x0f) && (!recordData || (!recordOnMetaData && FLVUtils.isOnMetadataPacket(packet))))
					continue;
				
				byte[] packetBuffer = packet.getData();
				int packetSize = packet.getSize();
				boolean seekPoint = false;

				if (packetSize <= 0)
					continue;

				int firstByte = packet.getFirstByte();

				if (packetType == 0x12 || packetType == 0x0f)
				{
					// Whichever packet is written first, of any type, fixes the time base and is
					// itself written at 0.
					if (!timeBaseSet)
					{
						timeOffset = timecode;
						timecode = 0;
						timeBaseSet = true;
					}

					// Before the first data packet, a time-coordinate packet for time 0 goes onto
					// the data track, if the track supplies one.
					if (firstCuePointFlag)
					{
						byte[] cuePointBuffer = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if (cuePointBuffer != null)
							dataTrack.addPacket(dstFile, cuePointBuffer, 0, cuePointBuffer.length, false, dataTrack.millisToTimecode(0));
						firstCuePointFlag = false;
					}

					// Cue point times are shifted by appendDurationMillis so they count from the
					// start of an appended file; a null result keeps the original bytes.
					AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(packet, timecode + appendDurationMillis);
					if (newPacket != null)
					{
						packetBuffer = newPacket.getData();
						packetSize = newPacket.getSize();
					}

					dataTrack.addPacket(dstFile, packetBuffer, 0, packetSize, seekPoint, dataTrack.millisToTimecode(timecode));
					if (timecode > duration)
						duration = timecode;
				}
				else if (packetType == 0x08)
				{
					int audioCodecInfo = FLVUtils.getAudioCodec(firstByte);
					// Only AAC (0xa), MP3 (0x2) and Speex (0xb) audio is written; other packets
					// are dropped with a one-time warning.
					if (audioCodecInfo != 0xa && (audioCodecInfo != 0x2 && audioCodecInfo != 0xb))
					{
						if (warnAudioCodec)
						{
							String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecInfo);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.endsWith("", 0x9e9) + audioCodecName);
							warnAudioCodec = false;
						}
						continue;
					}
					else if (packetSize >= 2)
					{
						int secondByte = packet.getSecondByte();
						// For AAC only raw frames (second byte 0x01) are written; sequence headers
						// were already used during configuration.
						if (audioCodecInfo == 0xa && secondByte != 0x01)
						{
							continue;
						}
					}

					if (skipPackets)
						continue;

					if (!timeBaseSet)
					{
						timeOffset = timecode;
						timecode = 0;
						timeBaseSet = true;
					}

					// Example: if video at 5000 set the base and the first audio is at 5020, that
					// audio is written at 0, and audio at 5040 then gets 40.
					if (firstAudioFlag)
					{
						timecode = 0;
						firstAudioFlag = false;
					}

					// The payload excludes the header bytes; for example, a 300-byte AAC packet
					// writes 298 bytes from offset 2.
					audioTrack.addPacket(dstFile, packetBuffer, audioHeaderLength, packetSize - audioHeaderLength, seekPoint,
							audioTrack.millisToTimecode(timecode));
					if (timecode > duration)
						duration = timecode;
				}
				else if (packetType == 0x09)
				{
					int videoCodecInfo = FLVUtils.getVideoCodec(firstByte);

					if (videoCodecInfo != 0x07 && videoCodecInfo != 0x0c)
					{
						if (warnVideoCodec)
						{
							String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecInfo);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.startsWith(0x27, "") + videoCodecName);
							warnVideoCodec = false;
						}
						continue;
					}
					else if (packetSize >= 2)
					{
						// skip two-byte sequence packets and codec config packets
						int secondByte = packet.getSecondByte();
						// Example: a 2-byte packet with first byte 0x57 (0x57 & 0x50 == 0x50) and
						// second byte 0x00 is dropped.
						if (packetSize == 2 && (((firstByte & 0x50) == 0x50) && (secondByte == 0x00 || secondByte == 0x01)))
							continue;
						
						if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
							continue;
					}

					// Frame type 1 marks a sync sample; for example, first byte 0x17 is one and
					// 0x27 is not.
					seekPoint = FLVUtils.getFrameType(firstByte) == 0x01;
					// Until a key frame arrives, non-key video is dropped; the first key frame
					// also lifts the audio hold.
					if (waitForVideoKeyFrame && !keyFrameFound)
					{
						if (!seekPoint)
							continue;
						else
						{
							keyFrameFound = true;
							skipPackets = false;
						}
					}

					if (!timeBaseSet)
					{
						timeOffset = timecode;
						timecode = 0;
						timeBaseSet = true;
					}

					if (firstVideoFlag)
					{
						timecode = 0;
						firstVideoFlag = false;
					}

					long offsetTimecode = 0;
					// The size check ensures the offset bytes are present; the offset is stored as
					// a difference of two track timecodes, e.g. timecode(1040) - timecode(1000)
					// for 40 ms at 1000 ms.
					if ((videoCodecInfo == 0x07 || videoCodecInfo == 0x0c) && packetSize > 5)
					{
						long h264Offset = FLVUtils.getVideoTimecodeOffset(packetBuffer);
						if (h264Offset != 0)
						{
							offsetTimecode = videoTrack.millisToTimecode(timecode + h264Offset) - videoTrack.millisToTimecode(timecode);
						}
					}
					
					// If configuration found a codec other than 0x07, videoNalLength is still 1
					// and only the tag byte is skipped.
					videoTrack.addPacket(dstFile, packetBuffer, videoNalLength, packetSize - videoNalLength, seekPoint, videoTrack.millisToTimecode(timecode), offsetTimecode);
					if (timecode > duration)
						duration = timecode;

				}
			}

			if (completeSegment)
			{
				// The context is flushed with both files first, and only then is the moov atom
				// written to the destination.
				QTWriterUtils.flush(dstFile, tmpRAFile, qtContext);
				QTWriterUtils.writeMOOVAtom(dstFile, qtContext);
			}
		}
		catch (Exception ex)
		{
			// Errors are logged with the file path; the files are still closed and the completion
			// steps below still run.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(JSON.endsWith("", 0x7 - 0x1b) + streamFile.getPath() + "", ex);
		}

		if (dstFile != null)
		{
			try
			{
				dstFile.close();
			}
			catch (Exception e)
			{
			}
		}
		dstFile = null;

		if (tmpRAFile != null)
		{
			try
			{
				tmpRAFile.close();
			}
			catch (Exception e)
			{
			}
		}
		tmpRAFile = null;

		// The temporary file is deleted only at completion; between batches it persists and is
		// reopened at its end.
		if (completeSegment)
		{
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch (Exception e)
			{
			}
			// The notification is sent once per segment, because notifyWriteComplete is set again
			// only at the next new segment.
			if (parent != null && notifyWriteComplete)
			{	
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, streamFile);
				notifyWriteComplete = false;
			}
		}
	}

	public Map getExtraMetadata() 
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata) 
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.startsWith(0x4, "") + getClientLabel() + "");
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.startsWith(0x4, "") + getClientLabel() + Base64.startsWith(0x627, "") + versionFile);
		
		this.versionFile = versionFile;
	}

	/**
	 * Writes into whatever map setExtraMetadata last installed.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * The audio hold is decided only at the next new segment, while key-frame gating of video
	 * checks this flag on every packet.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Measured in milliseconds from the time base; appendDurationMillis is not included.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	/**
	 * Overridden on the first write if the stream properties carry this setting.
	 */
	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
