/*
 * Builds chunks by setting up a ChunkTrack per included track, each holding a QTMediaCursor placed
 * at a start and given a stop sample or stop time. readPackets then merges the tracks, each time
 * taking the active track with the earliest time. readPacket turns a sample into an AMFPacket with
 * header bytes in front, and readFileBytes serves the bytes from a shared read buffer. open resets
 * that buffer and takes the NAL unit length from the first video codec config, and close drops the
 * buffer. Exceptions during a fill mark the chunk unsuccessful instead of propagating.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.IQTCodecData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Base of the MP4 file readers of the HTTP streaming formats. The formats index a file into chunks (fragments) and
 * read the samples of one chunk at a time into packets: fillChunk reads video, audio and data of a time range in
 * time order, with the codec configs up front, each packet also timed in 90 kHz units; fillChunkAudio and
 * fillChunkVideo read the samples of one track, also timed in 100 nanosecond units. With optimizeFileReads the file
 * is read in blocks of optimizeFileReadsBufferSize bytes that serve the samples lying within.
 */
public abstract class MediaReaderH264HTTPBase extends MediaReaderH264
{
	private static final Class<MediaReaderH264HTTPBase> LOG_CLASS = MediaReaderH264HTTPBase.class;

	/**
	 * Alternate timescales for packet times: 90000 ticks per second, and 10,000,000 ticks per
	 * second (100 ns units).
	 */
	public static final long TIMESCALE_90K = 90000;
	public static final long TIMESCALE_100NS = 10000000;

	protected boolean optimizeFileReads = true;
	protected int optimizeFileReadsBufferSize = 256 * 1024;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	/**
	 * Length of the NAL unit size fields taken from the video codec config; 4 unless open finds a
	 * positive value.
	 */
	protected int nalUnitLen = 4;

	/**
	 * Read-buffer window: readBufferLen valid bytes starting at file offset readBufferPos; a
	 * length of 0 means nothing is buffered.
	 */
	private byte[] readBuffer = null;
	private long readBufferPos = 0;
	private int readBufferLen = 0;

	// a track while a chunk is read: its cursor, where it stops (sample, or time in stopTimeScale units) and the sample description last sent
	private class ChunkTrack
	{
		int type = 0;
		QTAtomtrak trak = null;
		QTMediaCursor cursor = null;
		long stopSample = -1;
		long stopTime = -1;
		/**
		 * Ticks per second of stopTime: 1000 (milliseconds) by default, TIMESCALE_100NS for
		 * single-track reads.
		 */
		long stopTimeScale = 1000;
		/**
		 * Starts at -1 so the first sample read always counts as a description change.
		 */
		long sampleDesc = -1;
		/**
		 * Previous alternate time of this track, used only for the debug delta.
		 */
		long lastTimecodeAlt = -1;

		ChunkTrack(int type, QTAtomtrak trak)
		{
			this.type = type;
			this.trak = trak;
			this.cursor = new QTMediaCursor(trak);
		}

		long getTime(long timeScale)
		{
			// Multiplies before dividing, so integer division loses less than one target unit;
			// example: timecode 90000 in a 90000 timescale at timeScale 1000 gives 1000 ms.
			return cursor.getTimecode() * timeScale / cursor.getTimescale();
		}

		boolean isActive()
		{
			// Both limits are exclusive, and a negative value turns either limit off.
			if (cursor.isAtEnd())
				return false;
			if (stopSample >= 0 && cursor.getSample() >= stopSample)
				return false;
			return stopTime < 0 || getTime(stopTimeScale) < stopTime;
		}

		// the first sample that starts at or after timeMillis
		void moveToTime(long timeMillis)
		{
			// Jumps to the sample the index maps the time to, using 0 if the lookup is negative,
			// then steps past any samples that start before timeMillis.
			cursor.moveToSample(Math.max(0, cursor.timecodeToSample(cursor.timeMillisToTimecode(timeMillis))));
			while (!cursor.isAtEnd() && cursor.getTimeMillis() < timeMillis)
				cursor.moveNextSample();
		}
	}

	public void open(String basePath, String fileName)
	{
		super.open(basePath, fileName);
		synchronized (lock)
		{
			// A newly opened file must not be served from bytes buffered for the previous file.
			readBufferLen = 0;
			nalUnitLen = 4;
			// Only the config of sample description 0 sets nalUnitLen; with no container, no video
			// track or an undecodable config the default 4 stays.
			QTAtomtrak trak = (container == null) ? null : container.getMoovAtom().getVideoTrack(trackIndexVideo);
			ICodecConfigInfoVideo configInfo = (trak == null) ? null : decodeVideoCodecConfig(getVideoCodecConfig(0));
			if (configInfo != null && configInfo.getNALUnitLen() > 0)
				nalUnitLen = configInfo.getNALUnitLen();
		}
	}

	public void close()
	{
		super.close();
		// Dropping the array frees its memory; the next buffered read allocates a new one.
		readBuffer = null;
		readBufferLen = 0;
	}

	private final ICodecConfigInfoVideo decodeVideoCodecConfig(byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		// Codec id 7 is decoded as an AVC config and 12 as an HEVC config; any other codec gives
		// null.
		if (videoCodec == 7)
			return H264Utils.decodeAVCC(codecConfig, 0);
		if (videoCodec == 12)
			return H265Utils.decodeHVCC(codecConfig, 0);
		return null;
	}

	protected void extractCodecInfoVideo(QTAtomtrak trak, MediaCodecInfoVideo codecInfo)
	{
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		codecInfo.setCodecId(videoCodec);
		codecInfo.setVideoWidth(stbl.getFrameWidth());
		codecInfo.setVideoHeight(stbl.getFrameHeight());
		codecInfo.setDisplayWidth(stbl.getDisplayWidth());
		codecInfo.setDisplayHeight(stbl.getDisplayHeight());
		codecInfo.setFrameRate(stbl.getFrameRate());

		// The codec config comes from the first sample description only; profile and level are set
		// only when it decodes.
		IQTCodecData codecData = stbl.getCodecSpecificData(0);
		byte[] codecConfig = (codecData == null) ? null : codecData.getCodecSpecificBytes();
		codecInfo.setCodecConfig(codecConfig);
		ICodecConfigInfoVideo configInfo = decodeVideoCodecConfig(codecConfig);
		if (configInfo != null)
		{
			codecInfo.setVideoProfile(configInfo.getProfile());
			codecInfo.setVideoLevel(configInfo.getLevel());
		}
	}

	protected void extractCodecInfoAudio(QTAtomtrak trak, MediaCodecInfoAudio codecInfo)
	{
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		codecInfo.setCodecId(audioCodec);
		switch (audioCodec)
		{
			// Fields beyond the codec id stay unset when the esds data or its config is missing or
			// does not decode.
			case 10:
			{
				ESDSData esdsData = stbl.getESDSData();
				byte[] codecConfig = (esdsData == null) ? null : esdsData.getSpecData();
				AACFrame frame = (codecConfig == null) ? null : AACUtils.decodeAACCodecConfig(codecConfig, 0);
				if (frame != null)
				{
					codecInfo.setAudioObjectType(frame.getProfileObjectType());
					codecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
					codecInfo.setAudioChannels(frame.getChannels());
					codecInfo.setAudioSampleFrequency(frame.getSampleRate());
					codecInfo.setCodecConfig(codecConfig);
				}
				break;
			}
			case 1:
			{
				// Looks for a dac3 box first and falls back to dec3, telling boxToAC3Frame which
				// form it got.
				boolean isDEC3 = false;
				byte[] box = stbl.getDAC3Data();
				if (box == null)
				{
					box = stbl.getDEC3Data();
					isDEC3 = true;
				}
				AC3Frame frame = (box == null) ? null : AC3Utils.boxToAC3Frame(box, 0, box.length, isDEC3);
				if (frame != null)
				{
					codecInfo.setAudioObjectType(0);
					codecInfo.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
					codecInfo.setAudioChannels(frame.getChannels());
					codecInfo.setAudioSampleFrequency(frame.getSampleRate());
					codecInfo.setAudioPurposeCSTermID(AC3Utils.getAudioPurposeCSTermID(frame));
					codecInfo.setCodecConfig(AC3Utils.getCodecConfig(frame));
				}
				break;
			}
			case 2:
			{
				// the first frame's header
				QTMediaCursor cursor = new QTMediaCursor(trak);
				byte[] header = new byte[4];
				MP3HeaderData headerData = null;
				// Needs a first sample of at least 4 readable bytes, otherwise the MP3 fields stay
				// unset; the read goes through readFileBytes and so can load the read buffer. A
				// header mode of 3 gives one channel, any other mode two.
				if (cursor.getSize() >= header.length && readFileBytes(cursor.getFileLoc(), header, 0, header.length))
					headerData = MP3Utils.decodeHeader(header, 0, header.length);
				if (headerData != null)
				{
					codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					codecInfo.setAudioChannels(headerData.h_mode == 3 ? 1 : 2);
					codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}
				break;
			}
		}
	}

	/**
	 * Reads the packets of a chunk: video from sampleVideoStart (else from timecodeStart) up to sampleVideoStop
	 * (-1: to the end, -2: to the end of the time range), audio and data of the time range; all in time order.
	 * Packets are timed in milliseconds and in 90 kHz units (timecodeAlt).
	 */
	public void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		try
		{
			QTAtommoov moov = container.getMoovAtom();
			// Example: start 20000 with duration 10000 gives a range end of 30000.
			long startTime = chunk.timecodeStart;
			long stopTime = chunk.timecodeStart + chunk.timecodeDuration;
			// toEnd lifts every stop time when reading by sample with stop -1, or when the range
			// end reaches duration, so a final chunk takes all trailing samples.
			boolean toEnd = (chunk.sampleVideoStart >= 0 && chunk.sampleVideoStop == -1) || stopTime >= duration;

			List<ChunkTrack> tracks = new ArrayList<ChunkTrack>();
			QTAtomtrak trak = moov.getVideoTrack(trackIndexVideo);
			if (chunk.includeVideo && trak != null)
			{
				ChunkTrack video = new ChunkTrack(9, trak);
				// By sample: video starts at sampleVideoStart and stops before sampleVideoStop; a
				// negative stop such as -2 leaves the sample limit off, so the time limit below
				// applies unless toEnd.
				if (chunk.sampleVideoStart >= 0)
				{
					video.cursor.moveToSample(chunk.sampleVideoStart);
					video.stopSample = chunk.sampleVideoStop;
				}
				else
					video.moveToTime(startTime);
				if (video.stopSample < 0 && !toEnd)
					video.stopTime = stopTime;
				tracks.add(video);
			}
			trak = moov.getAudioTrack(trackIndexAudio);
			// Audio and data always start at the range start time and stop at the range end, or
			// nowhere when toEnd.
			if (chunk.includeAudio && trak != null)
				tracks.add(newTimeRangeTrack(8, trak, startTime, toEnd ? -1 : stopTime));
			trak = moov.getDataTrack(trackIndexData);
			if (chunk.includeData && trak != null)
				tracks.add(newTimeRangeTrack(18, trak, startTime, toEnd ? -1 : stopTime));

			// Packets get 90 kHz alternate times and codec config packets; insertCaptions runs
			// afterwards, so the hook sees the complete list.
			readPackets(chunk, tracks, TIMESCALE_90K, true);
			insertCaptions(chunk.packets, chunk);
		}
		catch (Exception e)
		{
			// Any exception, including a null container, marks the chunk unsuccessful, and packets
			// added before it stay in the list.
			chunk.successful = false;
			WMSLoggerFactory.getLogger(LOG_CLASS).error("MediaReaderH264HTTPBase.fillChunk[" + getContextStr() + "]: ", e);
		}
	}

	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		fillChunkTrack(chunk, 8);
	}

	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		fillChunkTrack(chunk, 9);
	}

	// the samples of one track from startSample up to endSample, else up to lastTimecode, never past endTimecode; timed in 100 nanosecond units
	private final void fillChunkTrack(MediaReaderH264Chunk chunk, int type)
	{
		try
		{
			QTAtommoov moov = container.getMoovAtom();
			// Type 9 reads the video track and any other type the audio track.
			ChunkTrack track = new ChunkTrack(type, type == 9 ? moov.getVideoTrack(trackIndexVideo) : moov.getAudioTrack(trackIndexAudio));
			track.cursor.moveToSample(chunk.startSample);
			track.stopSample = chunk.endSample;
			track.stopTimeScale = TIMESCALE_100NS;
			// With a negative endSample the stop comes from lastTimecode. A positive endTimecode
			// then caps whichever stop is set by taking the earlier. Example: lastTimecode
			// 50000000 and endTimecode 40000000 stop at 4 s.
			if (chunk.endSample < 0)
				track.stopTime = chunk.lastTimecode;
			if (chunk.endTimecode > 0 && (track.stopTime < 0 || chunk.endTimecode < track.stopTime))
				track.stopTime = chunk.endTimecode;

			List<ChunkTrack> tracks = new ArrayList<ChunkTrack>();
			tracks.add(track);
			// No codec config packets are added for single-track reads.
			readPackets(chunk, tracks, TIMESCALE_100NS, false);
		}
		catch (Exception e)
		{
			chunk.successful = false;
			WMSLoggerFactory.getLogger(LOG_CLASS).error("MediaReaderH264HTTPBase.fillChunkTrack[" + getContextStr() + "]: type:" + type, e);
		}
	}

	private final ChunkTrack newTimeRangeTrack(int type, QTAtomtrak trak, long startTime, long stopTime)
	{
		ChunkTrack track = new ChunkTrack(type, trak);
		track.moveToTime(startTime);
		track.stopTime = stopTime;
		return track;
	}

	// hook for the formats that add caption packets to a chunk
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
	}

	// the samples of the tracks in time order (data, video, audio at the same time); codec configs where the sample description changes
	private final void readPackets(MediaReaderH264Chunk chunk, List<ChunkTrack> tracks, long timeScaleAlt, boolean addCodecConfig)
	{
		// Each pass takes one sample from the active track with the smallest time. On a tie a data
		// track (18) wins; otherwise the earlier track in the list wins, and fillChunk adds video
		// before audio. The loop ends once no track is active.
		while (true)
		{
			ChunkTrack track = null;
			long trackTime = 0;
			for (ChunkTrack t : tracks)
			{
				if (!t.isActive())
					continue;
				// Microseconds order samples more finely than milliseconds across tracks with
				// different timescales.
				long time = t.getTime(1000000);
				if (track == null || time < trackTime || (time == trackTime && t.type == 18))
				{
					track = t;
					trackTime = time;
				}
			}
			if (track == null)
				break;

			QTMediaCursor cursor = track.cursor;
			// Skipped samples are the empty ones, the video non-key samples when only key frames
			// are wanted, and the data sample at onMetadataSample; the cursor still advances past
			// them.
			boolean skip = (track.type == 9 && chunk.keyFrameOnly && !cursor.isKeyFrame()) || cursor.getSize() <= 0;
			if (track.type == 18 && onMetadataSample >= 0 && cursor.getSample() == onMetadataSample)
				skip = true;
			if (!skip)
			{
				long timecode = cursor.getTimeMillis();
				long timecodeAlt = track.getTime(timeScaleAlt);
				long sampleDesc = cursor.getSampleDesc();
				// A config packet goes in before a track's first sample and whenever its
				// description index changes, but only for video codecs 7 and 12 and audio codec
				// 10. It shares the sample's timecodes and carries sample -1, header length 5 for
				// video or 2 for audio, and no key flag.
				if (addCodecConfig && sampleDesc != track.sampleDesc)
				{
					AMFPacket configPacket = null;
					if (track.type == 9 && (videoCodec == 7 || videoCodec == 12))
						configPacket = buildVideoConfigPacket((int)timecode, getVideoCodecConfig(sampleDesc));
					else if (track.type == 8 && audioCodec == 10)
						configPacket = buildAudioConfigPacket((int)timecode, getAudioCodecConfig(sampleDesc));
					if (configPacket != null)
					{
						configPacket.setAbsTimecode(timecode);
						chunk.packets.add(new MediaReaderH264Packet(configPacket, timecodeAlt, -1, sampleDesc, track.type == 9 ? 5 : 2, false));
					}
				}
				// Recorded for every track type so that description changes are tracked even where
				// no config packet is built.
				track.sampleDesc = sampleDesc;

				// Debug output prints, per audio sample, the alternate-time delta from the
				// previous sample of this track.
				if (track.type == 8 && ((debugAACTimecodes && audioCodec == 10) || (debugMP3Timecodes && audioCodec == 2)))
					System.out.println("MediaReaderH264HTTPBase.readPackets[" + getContextStr() + "]: audio sample:" + cursor.getSample() + " timecode:" + timecode + " timecodeAlt:" + timecodeAlt + " delta:" + (track.lastTimecodeAlt < 0 ? 0 : timecodeAlt - track.lastTimecodeAlt));
				track.lastTimecodeAlt = timecodeAlt;

				MediaReaderH264Packet packet = readPacket(track, timecode, timecodeAlt);
				// A sample whose bytes cannot be read marks the chunk unsuccessful, and reading
				// continues with the next sample.
				if (packet != null)
					chunk.packets.add(packet);
				else
					chunk.successful = false;
			}
			// Advancing after skipped samples too keeps every track moving toward its stop.
			cursor.moveNextSample();
		}
	}

	// the current sample of the track as a packet: video and audio behind their packet header bytes, data as AMF
	private final MediaReaderH264Packet readPacket(ChunkTrack track, long timecode, long timecodeAlt)
	{
		QTMediaCursor cursor = track.cursor;
		int size = (int)cursor.getSize();
		// Header room in front of the sample: 5 bytes for video, audioExtraSize for audio, none
		// for data; the sample bytes land after it.
		int dataOffset = (track.type == 9) ? 5 : ((track.type == 8) ? audioExtraSize : 0);
		byte[] data = new byte[dataOffset + size];
		if (!readFileBytes(cursor.getFileLoc(), data, dataOffset, size))
			return null;

		// Audio and data samples are always marked key; video uses the cursor's key-frame flag.
		boolean keyFrame = (track.type != 9) || cursor.isKeyFrame();
		switch (track.type)
		{
			case 9:
				// Video header: the codec id with 0x10 for key frames or 0x20 otherwise, then a 1,
				// then the composition offset in milliseconds as 24-bit big-endian; 40 ms gives
				// 0x00 0x00 0x28.
				int cttsMillis = (int)cursor.timecodeToTimeMillis(cursor.getCTTS());
				data[0] = (byte)(videoCodec | (keyFrame ? 0x10 : 0x20));
				data[1] = 0x1;
				data[2] = (byte)((cttsMillis >> 16) & 0xFF);
				data[3] = (byte)((cttsMillis >> 8) & 0xFF);
				data[4] = (byte)(cttsMillis & 0xFF);
				break;
			case 8:
				data[0] = (byte)audioType;
				// The second audio header byte is set to 1 only when audioExtraSize leaves room
				// for it.
				if (dataOffset > 1)
					data[1] = 0x1;
				break;
			default:
				// Data samples go through the AMF converter; when it returns null the raw sample
				// bytes are kept.
				byte[] amfData = dataDataToAMFHandler.dataDataToAMF(timecode, track.trak, data, 0, size);
				if (amfData != null)
					data = amfData;
				break;
		}

		AMFPacket packet = new AMFPacket();
		packet.setType(track.type);
		packet.setDataBuffer(data);
		packet.setAbsTimecode(timecode);
		return new MediaReaderH264Packet(packet, timecodeAlt, cursor.getSample(), cursor.getSampleDesc(), dataOffset, keyFrame);
	}

	// reads size bytes at fileLoc into buf; through the read buffer when optimizeFileReads is on
	protected boolean readFileBytes(long fileLoc, byte[] buf, int offset, int size)
	{
		// Requests larger than the buffer skip it and read straight from the file.
		if (optimizeFileReads && size <= optimizeFileReadsBufferSize)
		{
			// The buffer reloads when it is unset or when the request is not wholly inside the
			// window. Example: a window at 1000 holding 262144 bytes covers 1000 to 263143, so 200
			// bytes at 263000 reload from 263000.
			if (readBuffer == null || fileLoc < readBufferPos || fileLoc + size > readBufferPos + readBufferLen)
			{
				// Reallocates only when the configured size differs from the current array's
				// length.
				if (readBuffer == null || readBuffer.length != optimizeFileReadsBufferSize)
					readBuffer = new byte[optimizeFileReadsBufferSize];
				readBufferPos = fileLoc;
				readBufferLen = readFully(fileLoc, readBuffer, 0, readBuffer.length);
				// Near the end of the file fewer bytes may load; the call fails only when fewer
				// than the requested size arrived.
				if (readBufferLen < size)
					return false;
			}
			System.arraycopy(readBuffer, (int)(fileLoc - readBufferPos), buf, offset, size);
			return true;
		}
		return readFully(fileLoc, buf, offset, size) == size;
	}

	// reads up to size bytes (fewer at the end of the file); the number of bytes read
	private final int readFully(long fileLoc, byte[] buf, int offset, int size)
	{
		int total = 0;
		// The seek and the reads happen while holding the stream's monitor, so no other thread's
		// seek can move the position between them.
		synchronized (videoFileStream)
		{
			videoFileStream.seek(fileLoc);
			while (total < size)
			{
				int len = videoFileStream.read(buf, offset + total, size - total);
				// A non-positive read count ends the loop, so the result can be shorter than size.
				if (len <= 0)
					break;
				total += len;
			}
		}
		return total;
	}
}
