/*
 * Rebuilds the audio, video and data packets of a media stream from incoming chunks and passes
 * them, roughly in timestamp order, to a recording writer that runs on a one-thread executor.
 * Chunks build up in a per-type ByteBuffer until packetSize bytes are present. The matching queue
 * method then stores the packet with its relative time and calls flushBuffers, which commits the
 * packets that have waited long enough. submitCommit turns each batch into parallel buffer and
 * time lists for a MediaStreamRecordWriter and starts that writer when it is idle. publish drains
 * all queued packets, waits for the writer, reads the duration and resets the state. queueLock
 * guards the three queues and codecLock guards the codec ids.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Default for chunkTime, the minimum wall-clock wait in milliseconds before flushBuffers may
	 * commit a packet; the wait is measured against System.currentTimeMillis.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	/**
	 * Default cap on the length of each per-type queue; a value of zero or less turns the cap off.
	 */
	public static final int MAX_WAITING_PACKETS = 100000;
	
	/**
	 * One fully rebuilt packet. relativeTime is the packet time for the first packet of its type
	 * and the gap from the previous packet after that; receivedAt is the wall-clock time at which
	 * the packet was queued, used to measure how long it has waited; type is set only for data
	 * packets and is -1 otherwise.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int type = -1;
	    long timestamp = -1;
		long relativeTime = -1;
		long receivedAt = -1;
		public RecordPacket(ByteBuffer buffer,long timestamp,long relativeTime,int type)
		{
			this.buffer = buffer;
			this.timestamp = timestamp;
			this.relativeTime = relativeTime;
			this.type = type;
			this.receivedAt = System.currentTimeMillis();
		}
		public RecordPacket(ByteBuffer buffer,long timestamp,long relativeTime)
		{
			this(buffer,timestamp,relativeTime,-1);
		}
	}

	/**
	 * A batch of packets taken from the queues in one flush. The lists are created lazily, so
	 * isInited tells whether anything was added, and firstTimestamp keeps the timestamp of the
	 * first packet of any type.
	 */
	class CommitData
	{
		List<RecordPacket> audio = null;
		List<RecordPacket> video = null;
		List<RecordPacket> data = null;
		boolean initialized = false;
		long firstTimestamp = -1;
		
		/**
		 * Idempotent: calling it again keeps the lists that already exist.
		 */
		public void init()
		{
	    	if (!initialized)
	    	{
	    		audio = new ArrayList<RecordPacket>();
	    		video = new ArrayList<RecordPacket>();
	    		data = new ArrayList<RecordPacket>();
	    		initialized = true;
	    	}
		}
		
		public void addAudio(RecordPacket recordPacket)
		{
			init();
			audio.add(recordPacket);
			if (firstTimestamp < 0)
				firstTimestamp = recordPacket.timestamp;
		}

		public void addVideo(RecordPacket recordPacket)
		{
			init();
			video.add(recordPacket);
			if (firstTimestamp < 0)
				firstTimestamp = recordPacket.timestamp;
		}

		public void addData(RecordPacket recordPacket)
		{
			init();
			data.add(recordPacket);
			if (firstTimestamp < 0)
				firstTimestamp = recordPacket.timestamp;
		}

		public boolean isInited()
		{
			return initialized;
		}
		
	}
	
	/**
	 * Hold the packet currently being built for each type; null means no packet is in progress,
	 * and the next chunk allocates a new buffer.
	 */
	IMediaStream mediaStream = null;
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	/**
	 * Both values can be overridden from stream properties in init.
	 */
	private int maxWaitingPackets = MAX_WAITING_PACKETS;
	private int chunkTime = RECORD_CHUNKTIME;
	
	/**
	 * Per-type FIFO queues of completed packets waiting to be committed, guarded by queueLock;
	 * resetRecord replaces them under the same lock.
	 */
	private List<RecordPacket>	audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket>	videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket>	dataPackets = new LinkedList<RecordPacket>();
	private Object queueLock = new Object();
	
	/**
	 * Timestamp of the previous packet of each type, -1 before the first packet, used to compute
	 * RecordPacket.relativeTime.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	/**
	 * True until the first batch after a reset is submitted; passed to the writer as isFirst.
	 */
	private boolean firstCommit = true;
	
	/**
	 * Record whether the first committed packet of each type has already had startTime subtracted
	 * in submitCommit.
	 */
	private boolean audioStartSet = false;
	private boolean videoStartSet = false;	
	private boolean dataStartSet = false;
	
	/**
	 * Timestamp of the first committed packet after a reset, -1 until submitCommit sets it.
	 */
	private long startTime = -1;
	private long duration = 0;
	
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter mediaWriter = null;
	private IMediaWriter recordWriter = null;
	private boolean recording = true;
    /**
     * flushBuffers and flushPackets commit nothing unless publishing is true; startPublishing sets
     * it and publish clears it.
     */
    private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean logStats = false;
	/**
	 * Limits the queue-full warning to once per reset; the three packet types share this flag.
	 */
	private boolean canWarnFull = true;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.mediaStream = stream;
	}
	
	/**
	 * Each setting keeps its current value as the default when the property is absent, so calling
	 * this again does not undo earlier values.
	 */
	public void init()
	{
		recording = true;
		
		WMSProperties props = mediaStream.getProperties();
		if (props != null)
		{
			logStats = props.getPropertyBoolean(Base64.startsWith(379/80,""), logStats);
			maxWaitingPackets = props.getPropertyInt(JSON.endsWith("",-11-60), maxWaitingPackets);
			chunkTime = props.getPropertyInt(Base64.startsWith(17-26,""), chunkTime);
		}
	}
	
	/**
	 * One core thread, one maximum thread and an unbounded queue, so writer runs execute one after
	 * another.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		return executor;
	}
	/**
	 * shutdown lets any task already submitted finish; clearing the field makes the next
	 * getExecutor build a fresh pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.startsWith(31+39,"")+e.toString());
			}
		}
		executor = null;
	}
	
	/**
	 * Chooses the writer from the virtual host's writer registry by the lower-cased stream
	 * extension. It copies versionFile and waitForVideoKeyFrame into the writer, so those setters
	 * take effect only for writers created after they are called.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream mediaStream)
	{
		String strExt = mediaStream.getExt().toLowerCase();
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(mediaStream.getStreams().getVHost().getMediaWriters(), strExt, mediaStream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediaWriter;
	}
	
	/**
	 * publish leaves recording false, so a restart after an earlier recording clears the queues
	 * and writers before new packets arrive.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();		
		recording = true;
		publishing = true;
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * Drops every queued packet and the per-recording timing state, and clears both writers so the
	 * next chunk opens new ones through openRecordWriter. Codec ids, duration and the partly built
	 * buffers are not touched.
	 */
	public void resetRecord()
	{
		synchronized(queueLock)
		{
			audioPackets = new LinkedList<RecordPacket>();
			videoPackets = new LinkedList<RecordPacket>();
			dataPackets = new LinkedList<RecordPacket>();
		}
		
		canWarnFull = true;
	
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;

		firstCommit = true;
		
		audioStartSet = false;
		videoStartSet = false;
		dataStartSet = false;
		
		startTime = -1;

		recordWriter = null;
		mediaWriter = null;
	}

	/**
	 * No-op once a writer exists. If creation throws, the error is logged, and while recordWriter
	 * is still null the next call tries again.
	 */
	private final void openRecordWriter()
	{
		if (recordWriter != null)
			return;
		
		try
		{
			recordWriter = createMediaWriter(mediaStream);
			mediaWriter = new MediaStreamRecordWriter(mediaStream, recordWriter);
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.startsWith(117+115,""), e);
		}
	}
	
	/**
	 * Throws away a partly built video packet so the next addVideoData starts a new buffer, and
	 * logs a warning when one is dropped.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(62-(-54),""));
			videoBuffer = null;
		}
	}
	
	/**
	 * Appends one chunk. The packet is complete when the buffer position reaches packetSize; for
	 * example, packetSize 300 sent as chunks of 128, 128 and 44 reaches positions 128, 256 and 300
	 * and is queued on the third call. A chunk that overruns the buffer throws
	 * BufferOverflowException, which is caught and logged here.
	 */
	public void addVideoData(byte[] data,int offset,int chunkSize,int packetSize,long packetTime)
	{		
		openRecordWriter();
		
		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(packetSize);
			videoBuffer.put(data, offset, chunkSize);
			if (videoBuffer.position() == packetSize)
			{
	        	if (packetSize > 0)
	        	{
	        		// The low nibble of the first byte is kept as the video codec id, following
	        		// the FLV video tag header; for example, 0x17 & 0x0f gives 7.
	        		int codecId = (int)videoBuffer.get(0) & 0x0f;
	        		synchronized (codecLock) 
					{
	        			this.videoCodecId = codecId;
					}
	        	}
				queueVideo(packetTime);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("",17-(-26)), e);
		}
	}

	public void startDataPacket()
	{		
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("",84-43));
			dataBuffer = null;
		}		
	}

	/**
	 * A completed data packet is first decoded as an AMF list. If it is a call whose first two
	 * entries are strings matching the expected event and handler pair, its object or mixed-array
	 * entries go to the writer as metadata and the packet is not queued. Any other packet, or one
	 * that fails to decode, is queued as data with the stream's data type.
	 */
	public void addDataData(byte[] data,int offset,int chunkSize,int packetSize,long packetTime)
	{ 
		openRecordWriter();
		
		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(packetSize);
			dataBuffer.put(data, offset, chunkSize);
			if (dataBuffer.position() == packetSize)
			{
				// bWarn stays true unless the packet is consumed as metadata, and it decides below
				// whether the packet is queued.
				boolean bWarn = true;
				try
				{
					dataBuffer.flip();
					// array() returns the whole backing array, whose length equals packetSize
					// because the buffer was allocated at exactly that size.
					byte[] buffer = dataBuffer.array();
				
					if (buffer != null && buffer.length > 0)
					{
						int pos = 0;
												
						if (buffer[0] == 0)
							pos++;
						
						AMFDataList amfDataList = new AMFDataList(buffer, pos, buffer.length-pos);
						// AMF0 type 2 is a string
						if (amfDataList.size() >= 3 && (amfDataList.get(0).getType() == 2 && amfDataList.get(1).getType() == 2))
						{
							String strEvent = amfDataList.getString(0);
							String strHandler = amfDataList.getString(1);
							if (strEvent.equals(JSON.endsWith("",42+109)) && strHandler.equals(Base64.startsWith(3*21,"")))
							{
								bWarn = false;
								// AMF0 type 3 is an object, type 8 a mixed array
								if (amfDataList.get(2).getType() == 3)
								{
									AMFDataObj dataObj = (AMFDataObj)amfDataList.get(2);
									Iterator<String> it = dataObj.getKeys().iterator();
									while(it.hasNext())
									{
										String key = it.next();
										AMFData dataItem = dataObj.get(key);
										// When no writer could be opened, the metadata entries are
										// skipped, but the packet is still consumed rather than
										// queued.
										if (recordWriter != null)
											recordWriter.putMetaData(key, dataItem);
									}
								} 
								else if (amfDataList.get(2).getType() == 8)
								{
									AMFDataMixedArray dataObj = (AMFDataMixedArray)amfDataList.get(2);
									Iterator<String> it = dataObj.getKeys().iterator();
									while(it.hasNext())
									{
										String key = it.next();
										AMFData dataItem = dataObj.get(key);
										if (recordWriter != null)
											recordWriter.putMetaData(key, dataItem);
									}
								} 
							}
						}
					}
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.endsWith("",80+112), e);
				}
				
				// A decoding exception leaves bWarn true, so packets that cannot be parsed are
				// still recorded as ordinary data.
				if (bWarn)
					queueData(packetTime,mediaStream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.startsWith(19-21,""), e);
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("",811/139));
			audioBuffer = null;
		}
	}
	
	/**
	 * Works like addVideoData, except that a zero-length chunk is never passed to put. A packet of
	 * size 0 is allocated empty, completes at once with position 0 and is queued without updating
	 * the codec id.
	 */
	public void addAudioData(byte[] data,int offset,int chunkSize,int packetSize,long packetTime)
	{		
		openRecordWriter();
			
		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(packetSize);
			if (chunkSize > 0)
				audioBuffer.put(data, offset, chunkSize);
			if (audioBuffer.position() == packetSize)
			{
	        	if (packetSize > 0)
	        	{
	        		// The high nibble of the first byte is the FLV sound format. The mask removes
	        		// the sign-extension bits: byte 0xAF widens to 0xFFFFFFAF, shifts to
	        		// 0xFFFFFFFA and masks to 10.
	        		int codecId = ((int)audioBuffer.get(0) >> 4) & 0x0f;
	        		synchronized (codecLock) 
					{
	        			this.audioCodecId = codecId;
					}
	        	}
				queueAudio(packetTime);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("",31-(-25)), e);
		}
	}

	/**
	 * Each relative time is the packet time for the first packet and the gap from the previous one
	 * after that; times 1000, 1033 and 1066 give 1000, 33 and 33. The last time advances even when
	 * the packet is not recorded.
	 */
	private final void queueVideo(long packetTime)
	{
        int deltaTime = (lastVideoTime == -1) ? 1 : 0;
        long delta = (lastVideoTime == -1) ? 0 : packetTime - lastVideoTime;
		long relativeTime = (deltaTime == 1) ? packetTime : delta;
        lastVideoTime = packetTime;

		if (recording == true) 
		{
			// Resets the position so the writer reads the packet from its first byte.
			videoBuffer.rewind();
			if (maxWaitingPackets <= 0 || videoPackets.size() < maxWaitingPackets)
			{
				RecordPacket recordPacket = new RecordPacket(videoBuffer, packetTime, relativeTime);
				videoPackets.add(recordPacket);
			}		    
		    else
		    {
				// When the queue is full the packet is dropped and one warning is logged until the
				// next reset.
				if (maxWaitingPackets > 0 && canWarnFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.startsWith(-43-19,"")+mediaStream.getContextStr()+JSON.endsWith("",33-28)+maxWaitingPackets+""+videoPackets.size());
					canWarnFull = false;
				}
		    }
		    
			// Each completed packet triggers a flush that commits whatever has waited long enough.
			flushBuffers(-1, relativeTime, -1);
		}
		
		// Clearing the buffer makes the next addVideoData allocate a new one for the next packet.
		videoBuffer = null;
	}

	/**
	 * Works like queueVideo, but also stores the packet type so submitCommit can pass it to the
	 * writer with each data buffer.
	 */
	private final void queueData(long packetTime, int packetType)
	{
        int deltaTime = (lastDataTime == -1) ? 1 : 0;
        long delta = (lastDataTime == -1) ? 0 : packetTime - lastDataTime;
		long relativeTime = (deltaTime == 1) ? packetTime : delta;
        lastDataTime = packetTime;

		if (recording == true) 
		{
			dataBuffer.rewind();
			if (maxWaitingPackets <= 0 || dataPackets.size() < maxWaitingPackets)
			{
				RecordPacket recordPacket = new RecordPacket(dataBuffer, packetTime, relativeTime, packetType);
				dataPackets.add(recordPacket);
			}		    
		    else
		    {
				if (maxWaitingPackets > 0 && canWarnFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.startsWith(31*9,"")+mediaStream.getContextStr()+Base64.startsWith(59-6,"")+maxWaitingPackets+""+dataPackets.size());
					canWarnFull = false;
				}
		    }
		    
			flushBuffers(-1, -1, relativeTime);
		}
		
		dataBuffer = null;
	}

	
	/**
	 * Works like queueVideo, but checks the cap and adds the packet while holding queueLock.
	 */
	private final void queueAudio(long packetTime)
	{
        int deltaTime = (lastAudioTime == -1) ? 1 : 0;
        long delta = (lastAudioTime == -1) ? 0 : packetTime - lastAudioTime;
		long relativeTime = (deltaTime == 1) ? packetTime : delta;
        lastAudioTime = packetTime;

        if (recording == true)
	    {
	    	audioBuffer.rewind();

		    synchronized(queueLock)
		    {
			    if (maxWaitingPackets <= 0 || audioPackets.size() < maxWaitingPackets)
			    {
					RecordPacket recordPacket = new RecordPacket(audioBuffer,packetTime,relativeTime);
					audioPackets.add(recordPacket);
			    }
			    else
			    {
					if (maxWaitingPackets > 0 && canWarnFull)
					{
						WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.startsWith(45-61,"")+mediaStream.getContextStr()+JSON.endsWith("",31+119)+maxWaitingPackets+""+audioPackets.size());
						canWarnFull = false;
					}
			    }
			}
		    flushBuffers(relativeTime, -1, -1);
	    }
        audioBuffer = null;
	}	
	
    /**
     * Final drain used by publish. It ignores waiting time, merges every queued packet by
     * timestamp, always taking the queue head with the smallest timestamp, and submits the result
     * with isFinal true. Ties go to data, then audio, then video: heads at audio 100, video 100
     * and data 200 take audio first.
     */
    private final void flushPackets()
    {
    	boolean finalCommit = true;
    	openRecordWriter();   	
    	
    	MediaStreamRecordWriter mwriter = mediaWriter;
	    	
    	synchronized(queueLock)
	    {
			int nAudioPackets = audioPackets.size();
			int nVideoPackets = videoPackets.size();
			int nDataPackets = dataPackets.size();
				
			// Nothing is committed while not publishing, without a writer, or when all three
			// queues are empty.
			if (!publishing || mwriter == null || (nAudioPackets <= 0 && (nVideoPackets <= 0 && nDataPackets <= 0)))
				return;
	    }
	
	    CommitData committedData = new CommitData();
	    
		synchronized(queueLock)
	    {
			try
    		{
				int nAudioPackets = audioPackets.size();
				int nVideoPackets = videoPackets.size();
				int nDataPackets = dataPackets.size();

	    		RecordPacket recordPacket = null;
    		
    			while (nAudioPackets > 0 || nVideoPackets > 0 || nDataPackets > 0)
    			{
    				long audioTime = Long.MAX_VALUE;
	    			long videoTime = Long.MAX_VALUE;
					long dataTime = Long.MAX_VALUE;
    				
					if (nAudioPackets > 0)
    					audioTime = audioPackets.get(0).timestamp;

					if (nVideoPackets > 0)
    					videoTime = videoPackets.get(0).timestamp;

					if (nDataPackets > 0)
						dataTime = dataPackets.get(0).timestamp;
					
					if (nDataPackets > 0 && (dataTime <= videoTime && dataTime <= audioTime))
    				{
						recordPacket = dataPackets.remove(0);
    					nDataPackets--;
    					committedData.addData(recordPacket);
    				}
					else if (nAudioPackets > 0 && (audioTime <= videoTime && audioTime <= dataTime))
    				{
    					recordPacket = audioPackets.remove(0);
    					nAudioPackets--;
    					committedData.addAudio(recordPacket);
    				}
    				else if (nVideoPackets > 0 && (videoTime <= audioTime && videoTime <= dataTime))
    				{
    					recordPacket = videoPackets.remove(0);
    					nVideoPackets--;
    					committedData.addVideo(recordPacket);
    				}
					else
					{
						break;
					}
    			}
	    	}
	    	catch (Exception e) 
	    	{
    			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.startsWith(30-(-63),""), e);
			}	    					
	    }
    	
    	// The batch is submitted only when at least one packet was taken, and firstCommit is used
    	// up by that first submission.
    	if (committedData.isInited())
    	{
    		boolean isFirst = firstCommit;
    		firstCommit = false;
    		submitCommit(mwriter, committedData, isFirst, finalCommit);
    	}    		
   }    

    /**
     * Commits in two passes with one `now`. The first pass merges queue heads by timestamp like
     * flushPackets, but stops as soon as the earliest head has waited no longer than
     * storedMaxDelay. The second pass forces out heads that have waited longer than absMaxDelay,
     * taking the longest-waiting head first whatever its timestamp. Both passes fill the same
     * batch, and each type stays in queue order because every step takes a head.
     */
    private final void flushBuffers(long deltaAudio, long deltaVideo, long deltaData)
    {
    	boolean finalCommit = false;
    	openRecordWriter();   	  	

    	MediaStreamRecordWriter mwriter = mediaWriter;
    	
    	synchronized(queueLock)
	    {
			int nAudioPackets = audioPackets.size();
			int nVideoPackets = videoPackets.size();
			int nDataPackets = dataPackets.size();
				
			if (!publishing || mwriter == null || (nAudioPackets <= 0 && (nVideoPackets <= 0 && nDataPackets <= 0)))
				return;
	    }

		// Integer arithmetic: chunkTime 5000 and a buffer time of 3000 give storedMaxDelay 5000
		// and absMaxDelay 7500.
		int storedMaxDelay = Math.max(chunkTime, mediaStream.getBufferTime());
	    int absMaxDelay = (storedMaxDelay * 3) / 2;
		long now = System.currentTimeMillis();
		
	    CommitData committedData = new CommitData();
    	synchronized(queueLock)
	    {
			try
    		{
				int nAudioPackets = audioPackets.size();
				int nVideoPackets = videoPackets.size();
				int nDataPackets = dataPackets.size();
				
    			RecordPacket recordPacket = null;
    		
    			while (nAudioPackets > 0 || (nVideoPackets > 0 || nDataPackets > 0))
    			{    				
    				// An empty queue reports a delay of 0, so in the second pass it cannot have
    				// the longest wait while another head is past the limit.
    				long audioDelay = nAudioPackets > 0 ? (now - audioPackets.get(0).receivedAt) : 0;    				
    				long videoDelay = nVideoPackets > 0 ? (now - videoPackets.get(0).receivedAt) : 0;
					long dataDelay = nDataPackets > 0 ? (now - dataPackets.get(0).receivedAt) : 0;

					long audioTime = nAudioPackets > 0 ? (audioPackets.get(0).timestamp) : Long.MAX_VALUE;
    				long videoTime = nVideoPackets > 0 ? (videoPackets.get(0).timestamp) : Long.MAX_VALUE;
					long dataTime = nDataPackets > 0 ? (dataPackets.get(0).timestamp) : Long.MAX_VALUE;
					
					// A head that is next by timestamp but not yet old enough ends the pass, so
					// later packets of other types wait behind it even if they are older.
					if (nDataPackets > 0 && (dataTime <= videoTime && dataTime <= audioTime))
    				{
    					if (dataDelay > storedMaxDelay)
    					{
    						recordPacket = dataPackets.remove(0);
    						nDataPackets--;
    						committedData.addData(recordPacket);
    					}
    					else
    					{
    						break;
    					}
    				}
					else if (nAudioPackets > 0 && (audioTime <= videoTime && audioTime <= dataTime))
    				{
    					if (audioDelay > storedMaxDelay)
    					{
    						recordPacket = audioPackets.remove(0);
    						nAudioPackets--;
    						committedData.addAudio(recordPacket);
    					}
    					else
    					{
    						break;
    					}
    				}
					else if (nVideoPackets > 0 && (videoTime <= audioTime && videoTime <= dataTime))
    				{
    					if (videoDelay > storedMaxDelay)
    					{
    						recordPacket = videoPackets.remove(0);
    						nVideoPackets--;
    						committedData.addVideo(recordPacket);
    					}
    					else
    					{
    						break;
    					}
    				}
    				else
    				{
    					break;
    				}
    			}
	    	}
	    	catch (Exception e) 
	    	{
    			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("",733/135), e);
			}	    					
	    }

    	// Force out packets that have waited longer than the absolute limit, longest waiting first
    	synchronized(queueLock)
	    {
    		try
    		{
				int nAudioPackets = audioPackets.size();
				int nVideoPackets = videoPackets.size();
				int nDataPackets = dataPackets.size();
				
				RecordPacket recordPacket = null;

    			while (nAudioPackets > 0 || (nVideoPackets > 0 || nDataPackets > 0))
    			{
    				long audioDelay = nAudioPackets > 0 ? (now - audioPackets.get(0).receivedAt) : 0;
    				long videoDelay = nVideoPackets > 0 ? (now - videoPackets.get(0).receivedAt) : 0;
					long dataDelay = nDataPackets > 0 ? (now - dataPackets.get(0).receivedAt) : 0;
				
    				// The loop runs only while at least one head is past the absolute limit; ties
    				// on waiting time go to data, then audio, then video.
    				if (audioDelay > absMaxDelay || (videoDelay > absMaxDelay || dataDelay > absMaxDelay))
					{
						if (nDataPackets > 0 && (dataDelay >= audioDelay && dataDelay >= videoDelay))
						{
							recordPacket = dataPackets.remove(0);
							nDataPackets--;
							committedData.addData(recordPacket);
						}
	    				else if (nAudioPackets > 0 && (audioDelay >= videoDelay && audioDelay >= dataDelay))
	    				{
	    					recordPacket = audioPackets.remove(0);
	    					nAudioPackets--;
	    					committedData.addAudio(recordPacket);
	    				}
	    				else if (nVideoPackets > 0 && (videoDelay >= audioDelay && videoDelay >= dataDelay))
	    				{
	    					recordPacket = videoPackets.remove(0);
	    					nVideoPackets--;
	    					committedData.addVideo(recordPacket);
	    				}
	    				else
	    				{
	    					break;
	    				}
	    			}
	    			else
	    			{
	        			break;
	    			}
    			}
	    	}
	    	catch (Exception e) 
	    	{
    			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("",29*41), e);
			}	    					
	    }
    	
    	if (committedData.isInited())
    	{
    		boolean isFirst = firstCommit;
    		firstCommit = false;
    		submitCommit(mwriter, committedData, isFirst, finalCommit);
    	}
    }
    
    
    /**
     * Turns a batch into the parallel lists the writer expects, in the order audio, video, data.
     * Only the first packet of each type committed since a reset has startTime subtracted, clamped
     * at 0; later packets keep their gap from the previous packet. For example, startTime 1000 and
     * a first audio packet at 1020 give 20.
     */
    private final void submitCommit(MediaStreamRecordWriter mwriter,CommitData committedData, boolean isFirst, boolean isFinal)
    {
    	try 
    	{
    		// If the start time isn't set, take it from the first committed packet
    		if (startTime < 0)
    			startTime = committedData.firstTimestamp;
    		
	    	List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
	    	List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
			List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
	    	List<Long> audioTime = new ArrayList<Long>();
	    	List<Long> videoTime = new ArrayList<Long>();
			List<Long> dataTime = new ArrayList<Long>();
			List<Integer> dataType = new ArrayList<Integer>();
	    	
	    	for(int t=0;t<3;t++)
	    	{
	    		List<RecordPacket> packets = null;
	    		switch(t)
	    		{
	    			case 0:
	    				packets = committedData.audio;
	    				break;
	    				
	    			case 1:
	    				packets = committedData.video;
	    				break;
	    				
	    			case 2:
	    				packets = committedData.data;
	    				break;				
	    		}
	    		// The lists are not null here, because submitCommit is only called for batches
	    		// where isInited is true.
	    		if (packets.size() <= 0)
	    			continue;
	    		
		    	Iterator<RecordPacket> items = packets.iterator();
		    	while (items.hasNext())
		    	{
		    		RecordPacket recordPacket = items.next();
		    		long relativeTime = recordPacket.relativeTime;
		    		switch(t)
			    	{
		    		// t only takes the values 0 to 2, so the default label simply shares the audio
		    		// branch.
		    		default:
		    		case 0:
		    			if (!audioStartSet) {
		    				relativeTime = relativeTime-startTime;
		    				if (relativeTime < 0)
		    					relativeTime = 0;
		    				audioStartSet = true;
		    			}
	    				audioBuffers.add(recordPacket.buffer);
	    				audioTime.add(new Long(relativeTime));
	    				break;
	    				
	    			case 1:
	    				if (!videoStartSet) {
	    					relativeTime = relativeTime-startTime;
		    				if (relativeTime < 0)
		    					relativeTime = 0;
		    				videoStartSet = true;
	    				}
	    				videoBuffers.add(recordPacket.buffer);
	    				videoTime.add(new Long(relativeTime));
	    				break;
	    				
	    			case 2:
	    				if (!dataStartSet) {
	    					relativeTime = relativeTime-startTime;
		    				if (relativeTime < 0)
		    					relativeTime = 0;
		    				dataStartSet = true;
	    				}
	    				dataBuffers.add(recordPacket.buffer);
	    				dataTime.add(new Long(relativeTime));
						dataType.add(new Integer(recordPacket.type));
	    				break;	    				
	    				
			    	}
		    	}
	    	}
	    	
    		// Holds queueLock so the logged queue sizes are read consistently with producers.
    		synchronized(queueLock)
    		{
    			if (logStats)
    			{
    				int storedMaxDelay = Math.max(chunkTime, mediaStream.getBufferTime());
	    			WMSLoggerFactory.getLogger(RecordReceiver.class).info(Base64.startsWith(59*43,"")+isFirst+""+isFinal+Base64.startsWith(547/79,"")+storedMaxDelay+""+mediaStream.getBufferTime()+JSON.endsWith("",41*57)+
					        audioBuffers.size()+""+audioTime.size()+
					        ""+videoBuffers.size()+""+videoTime.size()+""+dataBuffers.size()+""+dataTime.size()+""+dataType.size()+JSON.endsWith("",122-87)+
					        audioPackets.size()+""+videoPackets.size()+""+dataPackets.size());
    			}
    		}
	    	
	    	// Hold the writer's lock while adding content and starting it if needed
    		synchronized(mwriter)
	    	{
    			mwriter.add(audioBuffers, videoBuffers, dataBuffers, audioTime, videoTime, dataTime, dataType, isFirst, isFinal);	    		
	    		if (!mwriter.isRunning())
	    		{
	    			mwriter.setRunning(true);
	        		getExecutor().execute(mwriter);
	    		}
	    	}
    	}
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("",63*27), e);
		}	    					
    }        
    
	/**
	 * Bytes still needed to finish the current audio packet: the full size when none is in
	 * progress, otherwise, for example, 300 - 128 = 172.
	 */
	public int getAudioMissing(int audioSize)
	{
		int audioMissing = audioSize;
		if (audioBuffer != null)
			audioMissing = audioSize - audioBuffer.position();
		return audioMissing;
	}
    
	public int getVideoMissing(int videoSize)
	{
		int videoMissing = videoSize;
		if (videoBuffer != null)
			videoMissing = videoSize - videoBuffer.position();
		return videoMissing;
	}

	public int getDataMissing(int dataSize)
	{
		int dataMissing = dataSize;
		if (dataBuffer != null)
			dataMissing = dataSize - dataBuffer.position();
		return dataMissing;
	}
	
    /**
     * Commits the remaining packets when recording, then waits once on the writer's monitor if it
     * is still running, relying on the writer to notify. It then shuts down the executor and takes
     * the duration. The finally block always stops recording and resets the state, even after an
     * error or an interrupted wait.
     */
    public void publish()
    {
		try
		{
			MediaStreamRecordWriter mwriter = mediaWriter;
			
			if (recording)
				flushPackets();
			
			if (mwriter != null)
			{
				synchronized(mwriter)
				{
					if (mwriter.isRunning())
						mwriter.wait();
				}
				shutdownExecutor();
				duration = mwriter.getDuration();				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.startsWith(23*53,""), e);
		}
		finally
		{
			recording = false;
		    publishing = false;
			resetRecord();
		}
    }

    /**
     * The stored duration is the writer's value taken in publish; length() reports it divided by
     * 1000.
     */
    public long getDuration()
    {
    	return duration;
    }

    public void setDuration(long duration)
    {
    	this.duration = duration;
    }

    /**
     * When the global log event value equals a specific event, it publishes the stream file path,
     * the last part of that path after splitting, the file size (0 if the file is missing) and the
     * duration in seconds as global log values. For any other event it publishes zero for two
     * values.
     */
    public void updateLoggingValues()
    {
        String strEvent = (String)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("",14-50));
        if (strEvent != null)
        {
	        if (strEvent.equals(JSON.endsWith("",-39-60)))
	        {
	        	File streamFile = mediaStream.getStreamFileForRead();
                String strPath = streamFile.getPath();
                WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",116-67), strPath);
                String strFilename = "";
                // String.split treats its argument as a regular expression, and the filename value
                // is only published when the last part is not empty.
                String pathArray[] = strPath.split(Base64.startsWith(62+9,""));
                if (pathArray.length > 0)
                    strFilename = pathArray[pathArray.length-1];
                if (strFilename.length() > 0)
                	WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(468/78,""), strFilename);
	            WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(118+99,""), new Long(streamFile.exists() ? streamFile.length() : 0));
                WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",53-19), new Double(duration/1000.0));
	        }
	        else
	        {
	        	WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(941/139,""), new Long(0));
	        	WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(19-44,""), new Double(0.0));
	        }
        }
    }

    public double length()
    {
    	return duration/1000.0;
    }
    
    /**
     * Returns 0 when there is no stream file or the file does not exist.
     */
    public long size()
    {
    	long mediaFileSize = 0;
    	File streamFile = mediaStream.getStreamFileForRead();
        if (streamFile != null)
        {
        	mediaFileSize = (streamFile.exists() ? streamFile.length() : 0);
        }
        return mediaFileSize;
    }

	/**
	 * Takes effect only for writers created after it is set, because createMediaWriter copies it
	 * when the writer opens.
	 */
	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Values are -1 until the first packet of that type completes. Reading them under codecLock
	 * makes updates from the receiving thread visible to other threads.
	 */
	public int getVideoCodecId()
	{
		int videoCodecId = 0;
		synchronized (codecLock) 
		{
			videoCodecId = this.videoCodecId;
		}
		return videoCodecId;
	}
	public int getAudioCodecId()
	{
		int audioCodecId = 0;
		synchronized (codecLock) 
		{
			audioCodecId = this.audioCodecId;
		}
		return audioCodecId;
	}
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (codecLock) 
		{
			this.videoCodecId = videoCodecId;
		}
	}
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (codecLock) 
		{
			this.audioCodecId = audioCodecId;
		}
	}
}
