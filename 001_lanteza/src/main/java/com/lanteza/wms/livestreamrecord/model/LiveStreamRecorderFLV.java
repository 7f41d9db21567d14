/*
 * Records a live stream's audio, video and optional data packets into FLV files, with optional
 * splitting by size, duration, schedule or timecode discontinuity. A startRecording overload
 * resolves the target path, opens the file, writes an FLV header and starts a daemon
 * LiveStreamRecorderWorker that repeatedly calls work(). Each work() pass reads the stream's play
 * packets after the last sequence number handled and filters them. It writes them with timecodes
 * relative to the segment start, inserting stored codec config packets at the start of each
 * segment. Access to the output stream and the per-segment state is serialized on the inherited
 * writeLock, which the worker, publish events and stop calls all share. closeOutputFile patches
 * the duration and track flags into each finished file and fires the segment-end notifications.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderFLV> loggerClass = LiveStreamRecorderFLV.class;

	private FileOutputStream outputStream = null;
	/**
	 * Offset added to segment-relative timecodes; it comes from the last timecode of a file being
	 * appended to, or from the previous recorded duration in resetState.
	 */
	private long timecodeBase = 0;
	/**
	 * Absolute timecode of the packet chosen as timecode zero for the current segment; -1 means
	 * work() has not yet picked a start packet.
	 */
	private long splitStartTimecode = -1;
	private boolean waitingForKeyFrame = true;
	/**
	 * Sequence number of the last packet examined, used by work() to resume just after it in the
	 * play packet list; -1 means start from the beginning of the list.
	 */
	private long lastSeq = -1;
	/**
	 * Timecode of the last written packet including timecodeBase; -1 means nothing was written,
	 * and closeOutputFile then leaves the file's duration and flags untouched.
	 */
	private long recordedDurationMs = -1;
	private int videoFrameCount = 0;
	private int packetCount = 0;
	/**
	 * True until the first audio or video packet of a segment is written, at which point the
	 * stream's stored codec config is inserted once.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean videoSeen = false;
	/**
	 * Guards the write-complete and segment-end notifications so each opened segment is reported
	 * once.
	 */
	private boolean segmentStarted = true;
	private Map<String, Object> metadata = null;	
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * While true, the next back-in-time packet of that type is logged and the flag is cleared, so
	 * a burst of drops logs one warning.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;

	/**
	 * FLV header flags read from a file being appended to, merged into the flags rewritten on
	 * close.
	 */
	private byte headerFlags = 0;
	private MediaWriterStatus writeStatus = null;

	
	/**
	 * close the file/stream connection
	 */
	private final void closeOutputFile()
	{
		// Set only when close succeeded, so duration and flags are never patched into a file that
		// may still be open or half written.
		boolean writeMetaData = false;
		
		synchronized(writeLock)
		{	
			if (outputStream != null)
			{					
				try
				{
					outputStream.close();
					writeMetaData = true;
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.startsWith(74 + 32, ""),e);
				}
			}
			outputStream = null;
		}
		
		// The metadata patch runs outside writeLock because the stream is already closed and the
		// file is rewritten by path.
		if (writeMetaData)
		{
			File f = new File(getFilePath());

			if (recordedDurationMs != -1)
			{
				// Milliseconds to seconds, e.g. 90500 ms becomes 90.5, the unit
				// FLVUtils.writeDuration receives.
				double duration = recordedDurationMs / 1000.0;

				if (f.exists())
				{
					FLVUtils.writeDuration(f, duration);
					
					// set the flags of the tracks whose codec config was written
					byte headerFlagsNew = 0;
					// In the FLV header, 0x04 marks an audio track and 0x01 a video track; a track
					// counts only if its config step ran in this segment.
					if (!audioConfigPending)
						headerFlagsNew |= 4;
					if (!videoConfigPending)
						headerFlagsNew |= 1;
					
					// merge with incoming header flags metadata if present
					headerFlagsNew |= headerFlags;
					
					FLVUtils.writeHeaderFlags(f, headerFlagsNew);
				}
			}
			
			if (stream != null && segmentStarted)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, f);
				notifySegmentEnd(this);
				
				segmentStarted = false;
			}
		}
	}
	
	/**
	 * open the file/stream connection
	 */
	private final void openOutputFile(File f, boolean appendFile)
	{
		try
		{
			// When appending, the new packets continue from the file's last timecode instead of
			// restarting at zero.
			if (appendFile)
				timecodeBase = FLVUtils.getLastTC(f);
			// On failure outputStream stays null, which callers check before writing the header or
			// starting the worker.
			outputStream = new FileOutputStream(f, appendFile);	
			
			currentOutputFile = f.getAbsolutePath();
			notifySegmentStart(this);
			segmentStarted = true;
		}
		catch(Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr+JSON.endsWith("", 57 - -27)+f+Base64.startsWith(59 - 36, ""),e);
		}
	}
	
	/**
	 * close and wait for the worker thread to quit
	 * @param sync
	 */
	private final void stopWorker(boolean sync)
	{
		synchronized(writeLock)
		{			
			// quit() is called under writeLock so it cannot land in the middle of a work() pass
			// that is writing packets.
			if (worker != null)
				worker.quit();
		}
				
		if (worker != null)
		{
			// With sync the caller polls every millisecond until the worker thread has exited;
			// otherwise it returns at once.
			if (sync)
			{
				while(worker.running())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (Exception e)
					{
						setRecorderState(-1, e.getLocalizedMessage());
						WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.startsWith(85 + 28, ""),e);
					}
				}
			}
		}

		setRecorderState(0);
	}
	
	/**
	 * Only sets the error state and the file path, append and split settings; no file is opened
	 * and no worker is started, so nothing gets recorded.
	 */
	private final void prepareRecording(String outputPath, boolean appendSetting, int splitMode, String logMsg)
	{
		setRecorderState(-1, logMsg);
		
		if (outputPath == null)
			setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.endsWith("", 35 * 39), stream.getQueryStr()).getAbsolutePath());
		else
			setFilePath(outputPath);
		
		currentOutputFile = new File(getFilePath()).getName();
		baseFilePath = currentOutputFile;
		
		setVersionFile(true);
		setAppendFile(appendSetting);
		// splitMode 1 turns splitting on timecode discontinuity on, 2 turns it off, and any other
		// value leaves the current setting.
		if (splitMode == 1)
			setSplitOnTcDiscontinuity(true);
		else
		if (splitMode == 2)
			setSplitOnTcDiscontinuity(false);
	}
 	
	/**
	 * start recording to the default path with append option
	 * @param stream
	 * @param appendFile
	 */
	@Override
	public void startRecording(IMediaStream stream, boolean appendFile)
	{
		startRecording(stream, null, appendFile, null);
	}


	/**
	 * start recording with given path and append option
	 * @param stream
	 * @param outputPath
	 * @param appendFile
	 */
	@Override
	public void startRecording(IMediaStream stream, String outputPath, boolean appendFile)
	{
		startRecording(stream, outputPath, appendFile, null);
	}
	
	
	
	/**
	 * splitType 2 makes work() split once the file plus the next packet would exceed the segment
	 * size; segments always go to new versioned files.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String outputPath, Map<String, Object> metadata,long maxSegmentSize)
	{
		setSegmentSize(maxSegmentSize);
		splitType = 2;
		setVersionFile(true);
		startRecording(stream, outputPath, false, metadata, 1);
	}


	/**
	 * splitType 3 makes work() split once a packet's segment-relative timecode reaches the segment
	 * duration.
	 */
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String outputPath, Map<String, Object> metadata,long maxSegmentDuration)
	{
		setSegmentDuration(maxSegmentDuration);
		splitType = 3;
		setVersionFile(true);
		startRecording(stream, outputPath, false, metadata, 1);
	}


	/**
	 * splitType 1 relies on the cron schedule to request splits; an empty or unparsable expression
	 * logs a warning and leaves the recorder in an error state without recording.
	 */
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String outputPath, Map<String, Object> metadata,String cron)
	{
		splitType = 1;
		setVersionFile(true);
		
		if (StringUtils.isEmpty(cron))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+JSON.endsWith("", 379 / 78)+cron+JSON.endsWith("", 31 * 27));
			prepareRecording(outputPath,false,1,contextStr+""+Base64.startsWith(55 * 37, "")+cron+Base64.startsWith(-33 - -4, ""));
			return;
		}

		CrontabEvent segmentSchedule = createSegmentSchedule(cron, this, isDebug());
		
		int errorField = segmentSchedule.getErrorField();
		if (errorField > -1)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+Base64.startsWith(122 + 100, "")+segmentSchedule.getError());
			prepareRecording(outputPath,false,1,contextStr+""+Base64.startsWith(620 / 174, "")+segmentSchedule.getError());
			return;
		}
		
		// setLastRun is called before start, presumably so the schedule measures from now rather
		// than firing at once.
		segmentSchedule.setLastRun();
		segmentSchedule.start();
		
		startRecording(stream, outputPath, false, metadata, 1);
	}
	

	
	@Override
	public void startRecording(IMediaStream stream, String outputPath, boolean appendFile, Map<String, Object> metadata)
	{
		startRecording(stream, outputPath, appendFile, metadata, 0);
	}
		
	/**
	 * outputPath path of output file, null will generate path automatically
	 * metadata is passed to the FLV header (onMetaData)
	 * appendFile only applies to the first file, split segments are written to new files
	 */
	@Override
	public void startRecording(IMediaStream stream, String outputPath, boolean appendFile, Map<String, Object> metadata, int splitMode)
	{	
		try
		{
			// Any previous worker is told to quit without waiting and its file is closed before
			// the new session's state is set up.
			stopWorker(false);
			worker = null;

			closeOutputFile();
			
			this.stream = stream;
			setAppendFile(appendFile);
				
			if (outputPath == null)
				setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.endsWith("", 61 * 53), stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(outputPath);
				
			baseFilePath = getFilePath();
			recordStartTime = DateTime.now();
			
			segmentNumber = 0;
			
			// A client listener is added only when no streamRecorder is set; workStop removes it
			// again.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}

			splitStartTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			recordedDurationMs = -1;
			timecodeBase = 0;
			videoFrameCount = 0;
			packetCount = 0;

			if (splitMode == 1)
				setSplitOnTcDiscontinuity(true);
			else
			if (splitMode == 2)
				setSplitOnTcDiscontinuity(false);

			boolean isFileExist = false;
			File f = new File(getFilePath());			
			
			// Appending is honoured only when not splitting and the file already exists; the
			// appended file's last timecode and header flags are then carried over.
			if (isAppendFile())
			{
				if (f.exists() && splitType == 0)
				{
					timecodeBase = FLVUtils.getLastTC(f);
					headerFlags = FLVUtils.getHeaderFlags(f);
					isFileExist = true;
				}
			}

			if (!isFileExist)
			{
				// Without versioning an existing file is overwritten; a failed delete is ignored
				// and the file is truncated when opened.
				if (!isVersionFile())
				{
					try
					{
						f.delete();	
					}
					catch (Exception e) {}
				}
				else if (isVersionFile() && splitType != 0 || (splitType == 0 && f.exists()))
				{
					if (streamRecorder != null)
						f = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
					else
					{
						if (fileVersionDelegate == null)
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						f = new File(fileVersionDelegate.getFilename(this));
					}
					setFilePath(f.getAbsolutePath());
				}
			}
			
			openOutputFile(f,isFileExist);
			
			file = f;
			if (outputStream != null)
			{
				// A new file gets metadata listeners notified and an FLV header with duration 0.0;
				// closeOutputFile later patches the real duration.
				if (!isFileExist)
				{
					if (this.stream != null)
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, metadata);
				
					this.metadata = metadata;
					FLVUtils.writeHeader(outputStream,0.0, metadata);
				}
				
				worker = new LiveStreamRecorderWorker(this);		
				// Daemon so a running recorder does not keep the JVM alive.
				worker.setDaemon(true);		
				worker.start();
			}
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.startsWith(55 * 37, ""),e);
		}		
	}
	
	@Override
	public void stopRecording()
	{
		try
		{
			// The schedule is stopped first so it cannot request another split while the worker
			// shuts down.
			if (this.getSegmentSchedule() != null)
				this.getSegmentSchedule().stop();
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr+JSON.endsWith("", 55 - 58),e);
		}
	}
	
	private final void resetState()
	{
		synchronized(writeLock)
		{						
			// Carries the duration written so far into timecodeBase, so a later append continues
			// the timecodes; openOutputFile overrides it when reopening in append mode.
			if (recordedDurationMs != -1)
			{
				timecodeBase = recordedDurationMs;
			}
			
			splitStartTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			recordedDurationMs = -1;
			videoFrameCount = 0;
			packetCount = 0;
			
			audioConfigPending = true;
			videoConfigPending = true;
			
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			
			audioDropWarned = true;
			videoDropWarned = true;
			
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;
			
			currentDuration = 0;
			currentSize = 0;
		}
	}
	
	@Override
	public void onPublish()
	{
		debug(loggerClass,JSON.endsWith("", 90 - 17));

		synchronized(writeLock)
		{						
			// Republishing reopens the same path in append mode, so recording continues in the
			// existing file from its last timecode.
			resetState();
			openOutputFile(new File(getFilePath()), true);
		}
	}	
	
	@Override
	public void onUnPublish()
	{
		debug(loggerClass,JSON.endsWith("", 41 - -21));
	
		synchronized(writeLock)
		{
			// Closing before resetState keeps recordedDurationMs intact for the duration patch,
			// and resetState then moves it into timecodeBase.
			closeOutputFile();
			resetState();
		}
	}
	
	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeOutputFile();
		}

		// Detaches the listener registered by startRecording so the stream no longer notifies this
		// recorder.
		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();		
	}
	
	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			try
			{
				// Marks the recorder active on every pass, even when there are no new packets.
				setRecorderState(1);
				
				if (stream == null || outputStream == null)
					return;
				List<AMFPacket> playPackets = getPlayPackets();
	
				if (playPackets == null)
					return;
				
				int packetCount = playPackets.size();
				if (packetCount == 0)
					return;
				
				AMFPacket amfPacket = null;
				
				AMFPacket firstPacket = playPackets.get(0);
				long currentLastSeq = firstPacket.getSeq();
			
				// Resumes after the last handled packet; e.g. lastSeq 105 and first packet seq 100
				// give startIndex 6. A negative result means the list has moved past lastSeq, so
				// scanning starts at 0.
				int startIndex = lastSeq == -1 ? 0 : (int)(lastSeq - currentLastSeq + 1);
				if (startIndex < 0)
					startIndex = 0;
				
				if (startIndex >= packetCount)
					return;
				
				// Choosing the segment start scans backwards from the newest packet, so recording
				// begins at the latest key frame rather than at old buffered packets.
				if (splitStartTimecode == -1)
				{
					for(int i=packetCount-1;i>=0;i--)
					{
						amfPacket = playPackets.get(i);	
						
						int type = amfPacket.getType();
						if (type == 9 || type == 8)
						{
							// Counts audio and video packets across passes until a start is
							// chosen; this is the field, not the local packetCount list size.
							this.packetCount++;
							if (isStartOnKeyFrame())
							{
								if (type == 9)
								{
									videoFrameCount++;
									if (FLVUtils.isVideoKeyFrame(amfPacket))
									{
										startIndex = i;
										splitStartTimecode = amfPacket.getAbsTimecode();
										break;
									}
								}
								else
								{
									// After more than 20 audio or video packets with no video
									// frame, an audio packet becomes the start so audio-only
									// streams still record.
									if(videoFrameCount == 0 && this.packetCount > 20)	// just in case there is a stream with no video packets
									{
										startIndex = i;
										splitStartTimecode = amfPacket.getAbsTimecode();
										break;									
									}
								}
							}
							else
							{
								startIndex = i;
								splitStartTimecode = amfPacket.getAbsTimecode();
								break;	
							}
						}
					}	
				}

				if (splitStartTimecode >= 0)
				{
					for(int i=startIndex;i<packetCount;i++)
					{
						amfPacket = playPackets.get(i);

						int type = amfPacket.getType();
						lastSeq = amfPacket.getSeq();

						int packetSize = amfPacket.getSize();

						// Data packets such as types 18 and 15 pass only when data recording is
						// on; types 8 (audio) and 9 (video) always pass.
						if (isRecordData() ||  type == 9 || type == 8)
						{
							if (type == 9)
								videoSeen = true;
							
							boolean writePacket = true;

							// drop video packets until the first key frame
							if (waitingForKeyFrame)
							{
								if (type == 9)
								{
									writePacket = false;
									if (FLVUtils.isVideoKeyFrame(amfPacket))
									{
										writePacket = true;
										waitingForKeyFrame = false;
									}
								}
					    	}
							
							// skip two-byte video command packets and video codec config packets
							if (type == 9 && packetSize >= 2)
							{
								int byte1 = amfPacket.getFirstByte();
								int byte2 = amfPacket.getSecondByte();
								
								if (packetSize==2 && ((byte1&0x50)==0x50 && (byte2==0x00 || byte2==0x01)))
									writePacket = false;

								int videoCodec = FLVUtils.getVideoCodec(byte1);
								
								// Incoming codec config packets are never copied; the stored
								// config is written once per segment in the config-pending step
								// below.
								if (FLVUtils.isVideoCodecConfig(byte1, byte2))
									writePacket = false;
							}
							
							// skip AAC config packets
							if (type == 8 && packetSize >= 2)
							{
								int byte1 = amfPacket.getFirstByte();
								int byte2 = amfPacket.getSecondByte();
								
								int audioCodec = FLVUtils.getAudioCodec(byte1);
								// Codec 10 is AAC in the FLV format, where a second byte of 1
								// marks raw frames and any other value a config header.
								if (audioCodec == 10)
								{
									if (byte2 != 0x01)
										writePacket = false;
								}
							}
							
							// drop audio packets back in time
							if (type == 8)
							{
								if (lastAudioTimecode >= 0 && amfPacket.getAbsTimecode() < lastAudioTimecode)
								{
									if (audioDropWarned)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+Base64.startsWith(88 - 41, "")+amfPacket.getAbsTimecode()+""+lastAudioTimecode);
										audioDropWarned = false;
									}				
									droppedAudioCount++;
									break;
								}
							}
							else
							if (type == 9)
							{
								if (lastVideoTimecode >= 0 && amfPacket.getAbsTimecode() < lastVideoTimecode)
								{
									if (videoDropWarned)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+Base64.startsWith(471 / 118, "")+amfPacket.getAbsTimecode()+""+lastVideoTimecode);
										videoDropWarned = false;
									}				
									droppedVideoCount++;
									break;
								}
							}
							else if (type == 18 || type == 15)
							{
								if (lastCuePointTimecode >= 0 && amfPacket.getAbsTimecode() < lastCuePointTimecode)
									break;
							}

							if (writePacket)
							{
								long timecode = amfPacket.getAbsTimecode() - splitStartTimecode;
								
								// Packets older than the chosen start packet are skipped, e.g.
								// audio buffered just before the start key frame.
								if (timecode < 0)
									continue;
								
								currentDuration = timecode;
								currentSize = file.length() + amfPacket.getSize();
								
								// E.g. appending to a file whose last timecode is 30000, a packet
								// 500 ms after the start is written at 30500.
								recordedDurationMs = timecode + timecodeBase;
								
								boolean splitNow = false;
													
								// check for file size or duration split
								switch (splitType)
								{
									case 0:
										break;
									case 3:
										if (timecode >= getSegmentDuration())
											splitNow = true;
										break;
									case 2:
										if (file.length() + amfPacket.getSize() > getSegmentSize())
											splitNow = true;
										break;
								}
								
								// A pending split request in the inherited splitNow field forces a
								// split too; splitSegment clears it.
								if (this.splitNow)
									splitNow = true;
								
								if (type == 8)
								{
									lastAudioTimecode = amfPacket.getAbsTimecode();
									droppedAudioCount = 0;

									// Audio triggers a split only on streams with no video seen;
									// otherwise the split waits for the next video key frame so
									// every segment starts decodable.
									if (splitNow && !videoSeen)
									{
										debug(loggerClass, Base64.startsWith(44 - 10, "")+timecode+Base64.startsWith(-56 - -37, "")+file.getName()+Base64.startsWith(57 * 51, "")+file.length()+Base64.startsWith(-6 - -27, "")+packetSize);
										splitSegment(amfPacket, true);
									}

									// Runs after any split so the new segment gets the stored
									// audio config, written before this packet at the same
									// timecode.
									if (audioConfigPending)
									{
										int audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
										if (audioCodec == 10)
										{
											try
											{
												AMFPacket configPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
												if (configPacket != null)
													writeStatus = FLVUtils.writeChunk(outputStream, configPacket.getDataBuffer(), configPacket.getSize(), recordedDurationMs, (byte)configPacket.getType());
											}
											catch (Exception e)
											{
												setRecorderState(-1, e.getLocalizedMessage());
												WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.startsWith(1413 / 221, ""),e);
											}
										}
										audioConfigPending = false;
									}
								}
								else if (type == 9)
								{
									lastVideoTimecode = amfPacket.getAbsTimecode();
									droppedVideoCount = 0;
									
									if (FLVUtils.isVideoKeyFrame(amfPacket))
									{
										if (splitNow)
										{
											debug(loggerClass, Base64.startsWith(53 * 19, "")+timecode+Base64.startsWith(-10 - -20, "")+file.getName()+Base64.startsWith(59 * 27, "")+file.length()+Base64.startsWith(41 * 45, "")+packetSize);
											splitSegment(amfPacket, true);
										}
									}
									
									if (videoConfigPending)
									{
										int codec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
										// The stored video config is inserted only for codec 7
										// (AVC in the FLV format) or 12.
										if (codec == 7 || codec == 12)
										{
											try
											{
												AMFPacket configPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
												if (configPacket != null)
													writeStatus = FLVUtils.writeChunk(outputStream, configPacket.getDataBuffer(), configPacket.getSize(), recordedDurationMs, (byte)configPacket.getType());
											}
											catch (Exception e)
											{
												setRecorderState(-1, e.getLocalizedMessage());
												WMSLoggerFactory.getLogger(loggerClass).error(contextStr+JSON.endsWith("", 63 * 39),e);
											}
										}
										videoConfigPending = false;
									}
								}
								
								if (type == 18 || type == 15)
								{
									lastCuePointTimecode = amfPacket.getAbsTimecode();
									// Rewrites the timecode inside the cue point to its position
									// in the file, if FLVUtils returns a changed packet.
									AMFPacket modifiedCuePoint = FLVUtils.updateOnCuePointTimecode(amfPacket, recordedDurationMs);
									if (modifiedCuePoint != null)
									{
										amfPacket = modifiedCuePoint;
									}
								}
									
								writeStatus = FLVUtils.writeChunk(outputStream, amfPacket.getDataBuffer(), amfPacket.getSize(), recordedDurationMs, (byte)amfPacket.getType());
							}

							// A failed write, including a config write, puts the recorder in error
							// and stops the worker.
							if (writeStatus != null && !writeStatus.isSuccess())
							{
								setRecorderState(-1, writeStatus.getException().toString());
								WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.startsWith(6 - 37, "")+getStreamName()+Base64.startsWith(17 * 5, "")+getCurrentFile(), writeStatus.getException());
								worker.quit();
							}
						}
					}
				}
				
				// More than ten back-in-time packets of one type since one was last written counts
				// as a timecode discontinuity; tracking restarts and a segment split follows, to a
				// new file only if splitting on discontinuity is enabled.
				if (droppedAudioCount > 10 || droppedVideoCount > 10)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+JSON.endsWith("", 111 / 33)+droppedAudioCount+""+droppedVideoCount+JSON.endsWith("", 104 - 36));
					droppedAudioCount = 0;
					droppedVideoCount = 0;

					droppedAudioCount = 0;
					droppedVideoCount = 0;
					audioDropWarned = true;
					videoDropWarned = true;
					lastAudioTimecode = -1;
					lastVideoTimecode = -1;
					lastCuePointTimecode = -1;
					WMSLoggerFactory.getLogger(loggerClass).info(contextStr+JSON.endsWith("", 25 * 5));
					splitSegment(amfPacket, isSplitOnTcDiscontinuity());
				}
			}
			catch(Exception e)
			{
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(loggerClass).error(contextStr+JSON.endsWith("", 43 * 25)+getStreamName()+Base64.startsWith(-23 - -40, "")+getCurrentFile(), e);
				worker.quit();
			}
		}
	}
	
	/**
	 * Ends the current segment and starts the next at amfPacket, which becomes timecode zero; with
	 * newFile false the same file is reopened for appending.
	 */
	private final void splitSegment(AMFPacket amfPacket, boolean newFile)
	{
		// resetState clears lastSeq, so it is saved and restored to keep work() from re-reading
		// packets already handled.
		long currentLastSeq = lastSeq;
			
		closeOutputFile();
		resetState();
		
		timecodeBase = 0;
		recordedDurationMs = 0;
		// The split packet is a key frame or an accepted audio packet, so no further waiting for a
		// key frame is needed.
		waitingForKeyFrame = false;		
		lastSeq = currentLastSeq;
			
		if (newFile)
		{
			segmentNumber++;
			
			if (streamRecorder != null)
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
			else
			{
				if (fileVersionDelegate == null)
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(fileVersionDelegate.getFilename(this));
			}
	
			setFilePath(file.getAbsolutePath());
					
			debug(loggerClass,Base64.startsWith(5 * 57, "")+MutableDateTime.now().toString(CrontabEvent.DT_FORMAT)+Base64.startsWith(-54 - -30, "")+getFilePath());
			// A leftover file with the newly generated name is deleted so the segment starts
			// empty.
			if (file.exists())
			{
				try 
				{
					file.delete();
				} 
				catch (Exception e) 
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+JSON.endsWith("", 35 - -14)+e);
				}
			}
		}

		// In append mode openOutputFile reads the file's last timecode into timecodeBase,
		// replacing the 0 set above, so timecodes continue in that file.
		openOutputFile(file,!newFile);

		if (outputStream != null)
		{
			// Only a new file gets an FLV header and the metadata given to startRecording.
			if (newFile)
			{
				if (stream != null)
					stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata);

				FLVUtils.writeHeader(outputStream,0.0, metadata);
			}
		}
	
		splitStartTimecode = amfPacket.getAbsTimecode();
		splitNow = false;
	}

}
