/*
 * Buffers one track's samples and builds its sample tables. addPacket queues the bytes by
 * reference and reports the packet, in movie timescale, to the shared context. On success, it
 * records sync, size, composition-offset and duration entries in the table builders. When the
 * context flushes, flush writes the queued packets as one chunk at the current file position,
 * recording its offset in STCO and its sample count in STSC. With isFinalize set, it also adds the
 * last sample's duration and has every builder write its pending rows.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	public final static int TRACK_UNKNOWN = -1;
	public final static int TRACK_VIDEO = 0;
	public final static int TRACK_AUDIO = 1;
	public final static int TRACK_DATA = 2;

	// Sample Types
	public final static int SAMPLE_UNKNOWN = -1;
	public final static int SAMPLE_H264 = 0;
	public final static int SAMPLE_AAC = 1;
	public final static int SAMPLE_MP3 = 2;
	public final static int SAMPLE_AMF0 = 3;
	public final static int SAMPLE_AMF3 = 4;
	public final static int SAMPLE_SPEEX = 5;
	
	public final static String DATATYPE_AMF0 = "";
	public final static String DATATYPE_AMF3 = "";
	
	/**
	 * Keeps a reference to the caller's array, not a copy, so those bytes must stay unchanged
	 * until the next flush writes them.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;

		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}

	}

	private int width = -1;
	private int height = -1;
	private int trackType = TRACK_UNKNOWN;
	private int sampleType = SAMPLE_H264;
	private QTWriterContext context = null;
	
	/**
	 * The track's own ticks per second; timestamps given to addPacket are in these units.
	 */
	private long timescale = 90000;
	private long chunkCount = 0;
	
	// audio config
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	
	private long sampleCount = 0;
	
	/**
	 * -1 until the first sample; durationAccum holds the last timestamp rather than a sum, and
	 * lastSttsDelta the most recent gap between samples.
	 */
	private long lastTimestamp = -1;
	private long durationAccum = 0;
	private long lastSttsDelta = -1;

	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	
	private QTWriterTmpItem trakAtomTmpItem = null;
	/**
	 * Counts loaded from an existing file, added to new sample and chunk numbers so they continue
	 * its numbering.
	 */
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;
	
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTTS stts = null;
	
	
	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		
		// Any other track type keeps the SAMPLE_H264 default.
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
		}
		
		ctts = new QTWriterContextTrackCTTS(this);
		stco = new QTWriterContextTrackSTCO(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stss = new QTWriterContextTrackSTSS(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stts = new QTWriterContextTrackSTTS(this);
	}
	
	/**
	 * Sums the item counts of all configs, which can differ from the number of configs in the
	 * list.
	 */
	public int getCodecConfigCount()
	{
		int count = 0;
		for(QTWriterTrackCodecConfig codecConfig : codecConfigs)
		{
			count += codecConfig.getItemCount();
		}
		return count;
	}
	
	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterTrackCodecConfig> configs = new ArrayList<QTWriterTrackCodecConfig>();
		configs.addAll(codecConfigs);
		return configs;
	}

	/**
	 * Stores the given list itself, so later changes by the caller affect this track.
	 */
	public void setCodecConfigs(List<QTWriterTrackCodecConfig> configs)
	{
		codecConfigs = configs;
	}
	
	public void addCodecConfig(QTWriterTrackCodecConfig config)
	{
		addCodecConfig(config, true);
	}

	/**
	 * Only the last entry is compared, so a config equal to an earlier, non-last entry is still
	 * added: A, B, then A gives three entries.
	 */
	public void addCodecConfig(QTWriterTrackCodecConfig config, boolean checkDups)
	{
		boolean okToAdd = true;
		
		int idx = codecConfigs.size()-1;
		
		if (idx >= 0 && checkDups)
		{
			QTWriterTrackCodecConfig lastCodecConfig = codecConfigs.get(idx);
			if (lastCodecConfig.equals(config))
				okToAdd = false;
		}
	
		if (okToAdd)
			codecConfigs.add(config);
	}

	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}


	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}


	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}


	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}


	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}	
	

	public boolean isVideo()
	{
		return (trackType == TRACK_VIDEO);
	}

	public boolean isAudio()
	{
		return (trackType == TRACK_AUDIO);
	}

	public boolean isData()
	{
		return (trackType == TRACK_DATA);
	}

	public int getTrackType()
	{
		return trackType;
	}
	
	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}

	/**
	 * Serializes a list of a string item and an object holding the timecode; on failure it logs
	 * and returns null.
	 */
	public byte[] getOnTimeCoordInfoPacket(double timecode)
	{
		byte[] bytestr = null;
		try
		{
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(Base64.startsWith(19*29, ""), new AMFDataItem(timecode));
			
			AMFDataList amfList = new AMFDataList();
			amfList.add(new AMFDataItem(Base64.startsWith(55*5, "")));
			amfList.add(amfObj);

			bytestr = amfList.serialize(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(JSON.endsWith("", 101/32) + context.getOutPath() + JSON.endsWith("", 23*53), e);
		}
		
		return bytestr;
	}

	public MediaWriterStatus addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isVideo, long timestamp)
	{
		return addPacket(out, buffer, offset, size, isVideo, timestamp, 0);
	}	
	
	public MediaWriterStatus addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isVideo, long timestamp, long compositionTime)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		
		// The packet is queued before the context is told, so a flush triggered by this very call
		// writes it in the flushed chunk.
		PacketHolder packetHolder = new PacketHolder(buffer, offset, size);
		packets.add(packetHolder);
		
		// Converts to movie units. For example, timestamp 44100 at track timescale 44100 with a
		// movie timescale of 90000 gives 90000.
		long writerTimestamp = (timestamp * context.getTimescale()) / timescale;
		status = context.addPacket(out, size, writerTimestamp);
		// Table entries are recorded only when the context reports success.
		if (status.isSuccess())
		{
			// The sample number is 1-based and continues after appended samples: with 10 appended
			// samples and 4 new ones so far, this sample is 15.
			if (isVideo)
				stss.addSyncSample(appendSampleCount+(sampleCount+1));
			
			stsz.addSize(size);
			
			ctts.addOffset(compositionTime);

			// The gap to the previous sample becomes that sample's duration. The first sample adds
			// none, and the last gets its duration at finalize.
			if (lastTimestamp != -1)
			{
				lastSttsDelta = timestamp - lastTimestamp;
				stts.addDuration(lastSttsDelta);
			}

			lastTimestamp = timestamp;
			// Duration is measured from timestamp zero, not from the first sample.
			durationAccum = lastTimestamp;
			
			sampleCount++;
		}
		
		return status;
	}

	public MediaWriterStatus flush(RandomAccessFile out, boolean isFinalize)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		
		if (packets.size() > 0)
		{
			long chunkOffset = 0;
			try
			{
				// The chunk starts where the file pointer stands before the packets are written.
				chunkOffset = out.getFilePointer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(JSON.endsWith("", 75+73) + context.getOutPath() + JSON.endsWith("", -17-14), e);
				status.setException(e);
				status.setSuccess(false);
			}
	
			stco.addOffset(chunkOffset);

			// The chunk number is 1-based after any appended chunks; the size of the config list
			// is passed as the third value.
			stsc.addChunk(appendChunkCount+(chunkCount+1), packets.size(), codecConfigs.size());
			
			for(PacketHolder packet : packets)
			{
				try
				{
					out.write(packet.buffer, packet.offset, packet.size);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.startsWith(613/102, "") + context.getOutPath() + JSON.endsWith("", 1108/221), e);
					status.setSuccess(false);
					status.setException(e);
					// Remaining packets are skipped, but the chunk is still counted and the queue
					// cleared.
					break;
				}
			}
	
			chunkCount++;
			
			packets.clear();
		}

		if (isFinalize)
		{
			// The last sample has no successor, so it reuses the previous gap: timestamps 0, 3000
			// and 6000 yield durations 3000, 3000 and 3000, and durationAccum becomes 9000. A lone
			// sample gets 0.
			if (lastSttsDelta != -1)
			{
				stts.addDuration(lastSttsDelta);
				durationAccum += lastSttsDelta;
			}
			else
				stts.addDuration(0);
			
			// Each builder writes its pending rows only after the final sample's entries have been
			// added above.
			ctts.flush();
			stco.flush();
			stsc.flush();
			stss.flush();
			stsz.flush();
			stts.flush();
		}
		
		return status;
	}

	
	
	public long getDuration()
	{
		// The context's append duration is in movie units, so it is converted to track units:
		// 180000 at 90000 with a track timescale of 44100 adds 88200.
		return (context.getAppendDuration() * timescale / context.getTimescale()) + durationAccum;
	}
	
	public long getDuration(long wantedTimescale)
	{
		// Multiplies before dividing to keep precision, e.g. 88200 at 44100 converted to 90000
		// gives 180000.
		return (getDuration() * wantedTimescale) / timescale;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long millis)
	{
		// For example, 1500 ms at timescale 90000 gives 135000.
		return (millis * timescale) / 1000;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * An explicitly set width wins; otherwise the first video codec config with a non-negative
	 * width is used, and 0 if there is none.
	 */
	public int getWidth()
	{
		if (width >= 0)
			return width;
		
		int w = 0;
		for(QTWriterTrackCodecConfig ctc : codecConfigs)
		{
			if (ctc instanceof QTWriterTrackCodecConfigVideo)
			{
				if (((QTWriterTrackCodecConfigVideo)ctc).getVideoWidth() >= 0)
				{
					w = ((QTWriterTrackCodecConfigVideo)ctc).getVideoWidth();
					break;
				}
			}
		}
		
		return(w);
	}

	/**
	 * Same lookup as getWidth, using heights.
	 */
	public int getHeight()
	{
		if (height >= 0)
			return height;
		
		int h = 0;
		for(QTWriterTrackCodecConfig ctc : codecConfigs)
		{
			if (ctc instanceof QTWriterTrackCodecConfigVideo)
			{
				if (((QTWriterTrackCodecConfigVideo)ctc).getVideoHeight() >= 0)
				{
					h = ((QTWriterTrackCodecConfigVideo)ctc).getVideoHeight();
					break;
				}
			}
		}
		
		return(h);
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}
	
	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
		
	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	public void setAppendDuration(long duration)
	{
		appendDuration = duration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}
	
	public void setAppendSampleCount(long sampleCount)
	{
		this.appendSampleCount = sampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}
	
	public void setAppendChunkCount(long chunkCount)
	{
		this.appendChunkCount = chunkCount;
	}

	/**
	 * Sets the final sample's duration to the gap from the last timestamp to the given time: last
	 * 6000 and given 8000 give 2000. It is ignored when the time is not positive or no sample
	 * exists yet.
	 */
	public void setLastSTTSAdded(long lastSTTSAdded)
	{
		if (lastSTTSAdded > 0 && lastTimestamp != -1)
			lastSttsDelta = lastSTTSAdded - lastTimestamp;
	}	

}
