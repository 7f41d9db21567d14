/*
 * Records a live stream into an MP4 file by pulling the stream's buffered packets on a worker
 * thread and writing audio, video and data samples through a writer context that holds the track
 * state. startRecording picks the output file (appending, versioning or replacing it), opens the
 * output and a temporary side file, and starts a worker that calls work() while holding writeLock.
 * work() resumes after the last sequence number it handled and chooses a start packet. It then
 * filters and times each packet, and it can close the current file and open the next one when a
 * size, duration, schedule or timecode-discontinuity split is due. closeFiles() merges the
 * temporary file and writes the moov atom before closing, so a file is finished only after it
 * runs; resetState() clears the per-segment fields between files.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorderFileVersionDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> CLASS = LiveStreamRecorderMP4.class;

	/**
	 * Final MP4 output; it and tmpFile must both be non-null for isOpen() to report an open
	 * recording.
	 */
	private RandomAccessFile outFile = null;
	/**
	 * Open handle on tempFile, handed to the writer context and merged into outFile by
	 * closeFiles().
	 */
	private RandomAccessFile tmpFile = null;
	private File tempFile = null;
	/**
	 * Absolute timecode of the packet the current segment started at; -1 means work() still has to
	 * choose a start packet, and sample durations are measured from this value.
	 */
	private long segmentStartTimecode = -1;
	/**
	 * While true, video packets are discarded until the first keyframe arrives.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Sequence number of the last packet work() handled; -1 means start from the front of the play
	 * list.
	 */
	private long lastSeq = -1;
	/**
	 * These counters carry over between work() passes while a start packet is sought, and only
	 * resetState() or startRecording clears them.
	 */
	private int videoFrameCount = 0;
	private int mediaPacketCount = 0;

	private QTWriterContext writerContext = null;

	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * Each pending flag stays true until its track is configured, or its one-time step has run,
	 * for the current segment.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;
	private boolean firstAudioFrame = true;
	private boolean firstVideoPending = true;
	private boolean timeCoordPending = true;

	/**
	 * Set on the first video packet and not cleared by resetState(), so audio packets can trigger
	 * a split only if this recorder has never seen video.
	 */
	private boolean videoSeen = false;

	/**
	 * True while the unsupported-codec warning has not yet been logged; set to false after the one
	 * warning.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;

	/**
	 * Bytes at the start of each packet payload that are skipped before the sample data; set to 5
	 * for H.264 and 2 for AAC, covering their FLV tag headers.
	 */
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;

	/**
	 * Duration already held by a file loaded for append; added to cue point timecodes so they
	 * continue after the existing content.
	 */
	private long appendDurationMillis = 0;

	/**
	 * True from openFile() until closeFiles() has sent the write-complete and segment-end
	 * notifications, so each opened file is reported once.
	 */
	private boolean writeCompletePending = true;

	private boolean recordOnMetaData = false;

	/**
	 * Packet type (8 audio or 9 video) of the packet chosen as segment start; an audio start moves
	 * the first audio sample to time zero.
	 */
	private int keyPacketType;

	/**
	 * Last written timecode for each kind of packet; -1 means none yet, so the backwards-timecode
	 * check is skipped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Packets dropped for a backwards timecode since the last good packet of that kind; once
	 * either count is above 10, work() resets the timing and splits.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;

	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;

	/**
	 * Reused buffer and parsed state for the four MP3 header bytes of each packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	private AACFrame aacFrame = null;
	
	/**
	 * Running sample clocks used when calculated audio timecodes are on: the sample rate in use
	 * and the sample position of the current frame.
	 */
	private int aacSampleRate = -1;
	private long aacSampleTime = -1;
	
	private int mp3SampleRate = -1;
	private long mp3SampleTime = -1;
	
	private boolean aacDebug = false;
	private boolean mp3Debug = false;
	
	/**
	 * Result of the last addPacket call; a failed result stops the worker.
	 */
	private MediaWriterStatus writeStatus = null;

	/**
	 * openFile() can leave either handle null when opening fails, and callers use this check to
	 * decide whether to start the worker.
	 */
	private final boolean isOpen()
	{
		if (outFile != null && tmpFile != null)
			return true;
		return false;
	}

	/**
	 * Finishes and closes the current file; it can be called when nothing is open, because each
	 * step checks its own handle.
	 */
	private final void closeFiles()
	{
		synchronized (writeLock)
		{
			if (writerContext != null && outFile != null && tmpFile != null)
			{
				// The temporary data is flushed into the output before the moov atom is written,
				// so the atom describes all samples; both calls need the writer context, so they
				// run only while it exists.
				QTWriterUtils.flush(outFile, tmpFile, writerContext);
				QTWriterUtils.writeMOOVAtom(outFile, writerContext);
			}
			if (outFile != null)
			{
				try
				{
					outFile.close();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + JSON.endsWith("", 26 + 30), e);
				}
			}
			// Handles are cleared even when close fails, so isOpen() reports closed afterwards.
			outFile = null;
			if (tmpFile != null)
			{
				try
				{
					tmpFile.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + JSON.endsWith("", 1081 / 177), e);
				}
			}
			tmpFile = null;

			// The temporary file has no further use once merged into the output, so it is removed.
			if (tempFile != null && tempFile.exists())
			{
				try
				{
					tempFile.delete();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + Base64.startsWith(3 * 21, ""), e);
				}
			}
			tempFile = null;

			// Notifies the application of the finished file and the segment end, then clears the
			// flag so a second call on the same file does not notify again.
			if (stream != null && writeCompletePending)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(getFilePath()));
				notifySegmentEnd(this);
				writeCompletePending = false;
			}
		}
	}

	/**
	 * Opens file as the current output with a temporary side file next to it; with append it loads
	 * the existing structure so new samples continue it, otherwise it writes a fresh header.
	 */
	private final void openFile(File file, boolean append)
	{
		try
		{
			// Appending is only possible when the file exists; otherwise this falls back to a new
			// file.
			if(append)
				append = file.exists();

			writeCompletePending = true;
			writerContext = new QTWriterContext();
			writerContext.setOutPath(file.getAbsolutePath());

			// A leftover temporary file from an earlier run is removed so its contents cannot be
			// merged into this output.
			tempFile = new File(file.getAbsolutePath() + Base64.startsWith(40 + 106, ""));
			if (tempFile.exists())
			{
				try
				{
					tempFile.delete();
				}
				catch (Exception e)
				{
				}
			}

			outFile = new LantezaRandomAccessFile(file, Base64.startsWith(5 * 9, ""));
			tmpFile = new LantezaRandomAccessFile(tempFile, Base64.startsWith(326 / 51, ""));

			writerContext.setTmpOut(tmpFile);
			notifySegmentStart(this);

			if (outFile != null && tmpFile != null)
			{
				if (append)
				{
					if (QTWriterUtils.loadForAppend(outFile, tmpFile, writerContext))
					{
						// remember the appended duration for offsetting data timecodes
						appendDurationMillis = writerContext.getAppendDurationMillis();
					}
					else
					{
						try
						{
							// If the existing file cannot be loaded for append, it is truncated
							// and recorded as a new file.
							outFile.setLength(0);
						}
						catch (Exception e)
						{
						}
					}
				}

				// A fresh header is written whenever the context did not end up in append mode,
				// including after a failed load.
				if (!writerContext.isAppend())
					QTWriterUtils.writeNewFileHeader(outFile, writerContext);

				// Both files are positioned at their ends so later writes land after the header or
				// the loaded content.
				outFile.seek(outFile.length());
				tmpFile.seek(tmpFile.length());
			}

			this.currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			// On failure the error goes to the recorder state and the log; the handles may stay
			// null, so the caller's isOpen() check keeps the worker from starting.
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + JSON.endsWith("", -41 - 27) + file + JSON.endsWith("", 93 - 51), e);
		}
	}

	/**
	 * When the stream is published again, clears the segment state and reopens baseFilePath,
	 * appending only if that file already exists.
	 */
	@Override
	public void onPublish()
	{
		debug(CLASS, Base64.startsWith(-1 - -25, ""));
		synchronized (writeLock)
		{
			resetState();
			File f = new File(baseFilePath);
			openFile(f, true);
		}
	}

	/**
	 * Closing comes before resetState() because closeFiles() needs the writer context and tracks
	 * that resetState() clears.
	 */
	@Override
	public void onUnPublish()
	{
		debug(CLASS, Base64.startsWith(9 * 61, ""));
		synchronized (writeLock)
		{
			closeFiles();
			resetState();
		}
	}

	/**
	 * Asks the worker to quit under writeLock, then, if wait is true, polls every millisecond
	 * outside the lock, so a work() pass holding writeLock can finish and the worker can end.
	 */
	private final void stopWorker(boolean wait)
	{
		synchronized (writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		if (worker != null && wait)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + JSON.endsWith("", -57 - -26), e);
				}
			}
		}

		setRecorderState(0);
	}

	/**
	 * Used when a schedule cannot be set up: stores restState as the error message and fills in
	 * the file paths, but opens no file and starts no worker.
	 */
	private final void setupOutput(String outFilePath, boolean append, int defaultSplitMode, String restState)
	{
		setRecorderState(-1, restState);

		if (outFilePath == null)
		{
			// use default out dir...
			File tmpFile = stream.getStreamFileForWrite(stream.getName(), Base64.startsWith(36 + 54, ""), stream.getQueryStr());
			setFilePath(tmpFile.getAbsolutePath());
		}
		else
		{
			setFilePath(outFilePath);
		}

		// Here baseFilePath holds only the file name, not the full path.
		currentOutputFile = (new File(getFilePath())).getName();
		baseFilePath = currentOutputFile;
		setVersionFile(true);
		setAppendFile(append);

		// Mode 1 turns discontinuity splitting on, 2 turns it off, and any other value leaves the
		// current setting.
		if (defaultSplitMode == 1)
			setSplitOnTcDiscontinuity(true);
		else if (defaultSplitMode == 2)
			setSplitOnTcDiscontinuity(false);
	}

	@Override
	public void startRecording(IMediaStream stream, boolean appendFile)
	{
		this.startRecording(stream, null, appendFile, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String outFile, boolean appendFile)
	{
		this.startRecording(stream, outFile, appendFile, null);
	}

	/**
	 * Size splitting is split type 2; work() marks a split when the current file length plus the
	 * next packet would exceed the segment size.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String baseOutFile, Map<String, Object> options, long segmentSize)
	{
		splitType = 2;
		setSegmentSize(segmentSize);
		setVersionFile(true);
		this.startRecording(stream, baseOutFile, false, options, 1);
	}

	/**
	 * Duration splitting is split type 3; work() marks a split once a written packet lies at least
	 * the segment duration after the segment start.
	 */
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String baseOutFile, Map<String, Object> options, long segmentDuration)
	{
		splitType = 3;
		setSegmentDuration(segmentDuration);
		setVersionFile(true);
		this.startRecording(stream, baseOutFile, false, options, 1);
	}

	/**
	 * Schedule splitting is split type 1; the split checks in work() cover only size and duration,
	 * so splits for this type come from the schedule event.
	 */
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String baseOutFile, Map<String, Object> options, String segmentSchedule)
	{
		splitType = 1;
		setVersionFile(true);

		// An empty schedule, or one the crontab parser rejects, leaves the recorder in its error
		// state with paths set, and recording is not started.
		if (StringUtils.isEmpty(segmentSchedule))
		{
			WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + JSON.endsWith("", 556 / 132) + segmentSchedule + Base64.startsWith(761 / 170, ""));
			setupOutput(baseOutFile, false, 1, "" + contextStr + JSON.endsWith("", 688 / 132) + segmentSchedule + JSON.endsWith("", 896 / 139));
			return;
		}

		CrontabEvent cronEvent = createSegmentSchedule(segmentSchedule, this, isDebug());

		if (cronEvent.getErrorField() > -1)
		{
			WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + Base64.startsWith(292 / 44, "") + cronEvent.getError());
			setupOutput(baseOutFile, false, 1, "" + contextStr + Base64.startsWith(41 + 30, "") + cronEvent.getError());
			return;
		}

		cronEvent.setLastRun();
		cronEvent.start();

		this.startRecording(stream, baseOutFile, false, options, 1);
	}

	@Override
	public void startRecording(IMediaStream stream, String outFile, boolean appendFile, Map<String, Object> options)
	{
		this.startRecording(stream, outFile, appendFile, options, 0);
	}

	/**
	 * Stops any earlier recording without waiting, resolves the output path, resets the timing
	 * state and opens the file, starting the worker only if both files opened.
	 */
	@Override
	public void startRecording(IMediaStream stream, String outFile, boolean append, Map<String, Object> options, int defaultSplitMode)
	{
		try
		{
			// The old worker is told to quit and its file is closed before the fields it uses are
			// replaced.
			stopWorker(false);
			worker = null;
			closeFiles();

			this.stream = stream;
			setAppendFile(append);

			File file = null;
			if (outFile == null)
			{
				file = stream.getStreamFileForWrite(stream.getName(), JSON.endsWith("", 1406 / 234), stream.getQueryStr());
				setFilePath(file.getAbsolutePath());
			}
			else
			{
				setFilePath(outFile);
			}

			debug(CLASS, JSON.endsWith("", 23 + 88) + getFilePath());

			setBaseFilePath(getFilePath());
			recordStartTime = DateTime.now();
			segmentNumber = 0;

			// The client listener is added only when no streamRecorder owns this recorder;
			// workStop() removes it.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}

			segmentStartTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			videoFrameCount = 0;
			mediaPacketCount = 0;

			if (defaultSplitMode == 1)
				setSplitOnTcDiscontinuity(true);
			else if (defaultSplitMode == 2)
				setSplitOnTcDiscontinuity(false);

			boolean loadForAppend = false;
			file = new File(getFilePath());
			// Appending is used only for an unsplit recording whose target file exists and when
			// append was requested.
			if (isAppendFile() && file.exists() && splitType == 0)
			{
				loadForAppend = true;
			}
			
			if (!loadForAppend)
			{
				// Without versioning an existing file is replaced by deleting it; with versioning,
				// a split recording or an existing file gets a new name from the owner's delegate,
				// or from a local delegate created on first use.
				if (!isVersionFile())
				{
					try
					{
						file.delete();
					}
					catch (Exception e)
					{
					}
				}
				else if ((isVersionFile() && splitType != 0) || ((splitType == 0 && file.exists())))
				{
					if (streamRecorder != null)
					{
						IStreamRecorderFileVersionDelegate baseDelegate = streamRecorder.getFileVersionDelegate();

						String newPath = baseDelegate.getFilename(streamRecorder);
						file = new File(newPath);
					}
					else
					{
						if (fileVersionDelegate == null)
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

						String newPath = fileVersionDelegate.getFilename(this);
						file = new File(newPath);
					}
					setFilePath(file.getAbsolutePath());
				}
			}

			openFile(file, loadForAppend);
			this.file = file;

			// The worker is a daemon thread, so it does not keep the JVM alive on its own.
			if (isOpen())
			{
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + Base64.startsWith(25 * 15, ""), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			debug(CLASS, Base64.startsWith(59 - 14, "") + getFilePath());
			// The schedule is stopped first so no new split is triggered while the worker is
			// winding down.
			if (this.getSegmentSchedule() != null)
			{
				this.getSegmentSchedule().stop();
			}
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + JSON.endsWith("", 9 * 9), e);
		}
	}

	/**
	 * Clears the per-segment fields so the next file starts with fresh tracks, counters and sample
	 * clocks; file paths, split settings and videoSeen are kept.
	 */
	private final void resetState()
	{
		synchronized (writeLock)
		{
			segmentStartTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			videoFrameCount = 0;
			mediaPacketCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			dataConfigPending = true;
			firstAudioFrame = true;
			firstVideoPending = true;
			timeCoordPending = true;
			writerContext = null;
			audioTrack = null;
			videoTrack = null;
			dataTrack = null;
			audioCodecWarned = true;
			videoCodecWarned = true;
			appendDurationMillis = 0;

			audioDropCount = 0;
			videoDropCount = 0;
			audioDropWarned = true;
			videoDropWarned = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastDataTimecode = -1;

			currentDuration = 0;
			currentSize = 0;

			mp3HeaderBytes = null;
			mp3HeaderData = null;
		
			aacFrame = null;
			aacSampleRate = -1;
			aacSampleTime = -1;
			
			mp3SampleRate = -1;
			mp3SampleTime = -1;
			
			writeStatus = null;
		}
	}

	/**
	 * Closes the current file and removes the client listener added by startRecording.
	 */
	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			closeFiles();
			if (streamNotifier != null)
			{
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}

	/**
	 * Supplies the packet list that work() reads; overriding it changes which packets are
	 * recorded.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	/**
	 * Runs one pass over the buffered packets under writeLock: finds where to resume, chooses a
	 * segment start if none exists, then handles each packet from there to the end of the list,
	 * splitting files as required.
	 */
	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			try
			{
				setRecorderState(1);

				if (stream != null && isOpen())
				{
					List<AMFPacket> playPackets = getPlayPackets();
					if (playPackets != null)
					{
						int len = playPackets.size();
						if (len != 0)
						{
							AMFPacket packet = null;

							packet = playPackets.get(0);

							long firstSeq = packet.getSeq();

							int startAt = 0;
							// Resumes just after lastSeq: with lastSeq 105 and a first buffered
							// seq of 100, startAt is 6, the index after packet 105; if lastSeq is
							// older than the whole list, startAt clamps to 0.
							if (lastSeq == -1)
								startAt = 0;
							else
								startAt = (int) (lastSeq - firstSeq + 1);
							if (startAt < 0)
								startAt = 0;

							// Nothing is done when every buffered packet has already been handled.
							if (startAt < len)
							{
								// Scans from the newest packet backwards: without
								// start-on-keyframe the newest media packet is used; otherwise the
								// newest video keyframe, or an audio packet once more than 20
								// media packets have been counted with no video, so audio-only
								// streams can still begin.
								if (segmentStartTimecode == -1)
								{
									for (int i = len - 1; i >= 0; i--)
									{
										packet = playPackets.get(i);
										int packetType = packet.getType();

										if (packetType == 9 || packetType == 8)
										{
											mediaPacketCount++;

											if (!isStartOnKeyFrame())
											{
												startAt = i;
												segmentStartTimecode = packet.getAbsTimecode();
												keyPacketType = packet.getType();
												break;
											}

											if (packetType == 9)
											{
												videoFrameCount++;
												if (FLVUtils.isVideoKeyFrame(packet))
												{
													startAt = i;
													segmentStartTimecode = packet.getAbsTimecode();
													keyPacketType = packet.getType();
													break;
												}
											}
											else if (videoFrameCount == 0 && mediaPacketCount > 20)
											{
												startAt = i;
												segmentStartTimecode = packet.getAbsTimecode();
												keyPacketType = packet.getType();
												break;
											}
										}
									}
								}

								if (segmentStartTimecode >= 0)
								{
									for (int i = startAt; i < len; i++)
									{
										packet = playPackets.get(i);
										int packetType = packet.getType();
										int packetSize = 0;

										byte[] data = null;
										long tc = 0;
										int firstByte = 0;

										// lastSeq advances before any filter, so a packet skipped
										// or dropped here is not revisited on the next pass.
										lastSeq = packet.getSeq();

										data = packet.getData();
										packetSize = packet.getSize();

										if (packetType == 9)
											videoSeen = true;

										// Data packets (types 18 and 15) are handled only when
										// data recording is on, and empty packets are skipped.
										if ((packetType != 18 && packetType != 15) || isRecordData())
										{
											if (packetSize > 0)
											{
												firstByte = packet.getFirstByte();

												boolean write = true;
												// Until the first keyframe, video packets are
												// dropped so the file begins with a frame that
												// decodes on its own.
												if (waitingForKeyFrame && packetType == 9)
												{
													write = false;
													boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
													if (isVideoKeyFrame)
													{
														write = true;
														waitingForKeyFrame = false;
													}
												}

												if (packetType == 9 && packetSize >= 2)
												{
													int secondByte = packet.getSecondByte();

													if (packetSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
														write = false;

													FLVUtils.getVideoCodec(firstByte);
													// codec config packets are not written as samples
													if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
														write = false;
												}

												if (packetType == 8 && packetSize >= 2)
												{
													int secondByte = packet.getSecondByte();
													int codecId = FLVUtils.getAudioCodec(firstByte);

													// skip AAC packets that are not raw frames
													if (codecId == 10 && secondByte != 1)
														write = false;
												}

												// A timecode earlier than the last one written for
												// the same kind ends this pass; the packet is
												// already behind lastSeq, so it is skipped for good
												// while the drop counter grows.
												if (packetType == 8)
												{
													if (lastAudioTimecode >= 0 && packet.getAbsTimecode() < lastAudioTimecode)
													{
														if (audioDropWarned)
														{
															WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + Base64.startsWith(41 * 43, "") + packet.getAbsTimecode() + "" + lastAudioTimecode);
															audioDropWarned = false;
														}
														audioDropCount++;
														break; // break out if timecodes are wrong
													}
												}
												else if (packetType == 9)
												{
													if (lastVideoTimecode >= 0 && packet.getAbsTimecode() < lastVideoTimecode)
													{
														if (videoDropWarned)
														{
															WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + JSON.endsWith("", 16 - -42) + packet.getAbsTimecode() + "" + lastVideoTimecode);
															videoDropWarned = false;
														}
														videoDropCount++;
														break; // break out if timecodes are wrong
													}
												}
												else if (packetType == 18 || packetType == 15)
												{
													if (lastDataTimecode >= 0 && packet.getAbsTimecode() < lastDataTimecode)
														break; // break out if timecodes are wrong
												}

												if (write)
												{
													// Sample times are relative to the segment start;
													// packets earlier than it give negative durations
													// and are not written.
													long duration = packet.getAbsTimecode() - segmentStartTimecode;
													if (duration >= 0)
													{
														currentDuration = duration;
														currentSize = file.length() + packet.getSize();
														// The split decision is stored in splitNow and
														// carried out later, at the next video keyframe, or
														// at the next audio packet if this recorder has
														// never seen video.
														if (!splitNow)
														{
															switch (splitType)
															{
																case 2:
																	if (file.length() + packet.getSize() > getSegmentSize())
																		splitNow = true;
																	break;
																case 3:
																	if (duration >= getSegmentDuration())
																		splitNow = true;
																	break;
															}
														}

														if (packetType == 8)
														{
															tc = packet.getAbsTimecode();
															lastAudioTimecode = tc;
															audioDropCount = 0;

															int codecId = FLVUtils.getAudioCodec(firstByte);
															// Only AAC, MP3 and Speex are written; other audio
															// codecs are skipped after one warning.
															switch (codecId)
															{
																case 10: // AAC
																case 2: // MP3
																case 11: // Speex
																	break;
																default:
																	if (audioCodecWarned)
																	{
																		String codecName = MediaUtils.audioCodecTypeToString(codecId);
																		WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + Base64.startsWith(33 - -51, "") + codecName);
																		audioCodecWarned = false;
																	}
																	continue;
															}

															// Before closing, the audio track's last STTS entry
															// is set to this packet's time so the final sample
															// has an end.
															if (splitNow)
															{
																if (!videoSeen)
																{
																	debug(CLASS, Base64.startsWith(449 / 135, "") + duration + Base64.startsWith(72 + 47, "") + file.getName() + Base64.startsWith(5 + 12, "") + file.length() + Base64.startsWith(-44 - -54, "") + packetSize);
																	audioTrack.setLastSTTSAdded(audioTrack.millisToTimecode(duration));
																	splitSegment(packet, true);
																}
															}

															// Codec configuration is read once per segment: AAC
															// from the stream's codec config, MP3 and Speex from
															// this packet.
															if (audioConfigPending)
															{
																if (codecId == 10)
																{
																	audioHeaderLength = 2;
																	if (audioTrack == null)
																		audioTrack = writerContext.getAudioTrack();
																	QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, tc);
																}
																else if (codecId == 2)
																{
																	if (audioTrack == null)
																		audioTrack = writerContext.getAudioTrack();
																	QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(data, audioTrack);
																}
																else if (codecId == 11)
																{
																	if (audioTrack == null)
																		audioTrack = writerContext.getAudioTrack();
																	QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(data, audioTrack);
																}

																audioConfigPending = false;
															}

															// The first audio sample of a segment moves to time
															// zero only when the segment started on an audio
															// packet.
															if (firstAudioFrame)
															{
																if(keyPacketType == 8)
																	duration = 0;
																firstAudioFrame = false;
															}

															// An MP3 sample clock advances by samples per frame
															// and is compared to tc; a gap over 1 ms resets it
															// and shifts duration by the gap. At 44100 Hz from
															// tc 1000 the clock is 44100, a 1152-sample frame
															// gives 45252 and calcTime 1026; with tc 1030 the
															// gap is 4, the clock becomes 45423 and duration
															// grows by 4.
															if (isUseCalculatedAudioTimecodes())
															{
																if (packetSize >= 5 && codecId == 2)
																{
																	if (mp3HeaderBytes == null)
																	{
																		mp3HeaderBytes = new byte[4];
																		mp3HeaderData = new MP3HeaderData();
																	}
																	// The four MP3 header bytes follow the one-byte FLV
																	// audio tag header.
																	System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
																	int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
																	if (header != 0)
																	{
																		MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
																		int frameSize = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
																		int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
																		if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
																		{
																			mp3SampleRate = sampleRate;
																			mp3SampleTime = Math.round(tc * mp3SampleRate / 1000.0);
																		}
																		else
																		{
																			mp3SampleTime += frameSize;
																			long calcTime = Math.round(mp3SampleTime * 1000.0 / mp3SampleRate);
																			int timezoneMismatch = (int)Math.abs(calcTime - tc);
																			if(mp3Debug)
																				System.out.println(Base64.startsWith(47 * 23, "") + timezoneMismatch + JSON.endsWith("", 25 * 55) + calcTime + "" + tc + "" + mp3SampleRate);
																			if(timezoneMismatch > 1)
																			{
																				mp3SampleTime = Math.round(tc * mp3SampleRate / 1000.0);
																				long ndur = duration + (tc-calcTime);
																				if(mp3Debug)
																				{
																					System.out.println(Base64.startsWith(41 * 3, "") + duration + JSON.endsWith("", 909 / 133) + ndur);
																					System.out.println(JSON.endsWith("", 55 - 52) + mp3SampleTime);
																				}
																				duration = ndur;
																			}
																		}
																	}
																}
																else if (codecId == 10)
																{
																	if(audioTrack.getCodecConfigCount() > 0)
																	{
																		QTWriterCodecConfigAAC codecConfig = (QTWriterCodecConfigAAC)audioTrack.getCodecConfigs().get(audioTrack.getCodecConfigCount()-1);
																		aacFrame = codecConfig.getAACCodecConfigInfo();
																		if(aacFrame != null)
																		{
																			if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
																			{
																				aacSampleRate = aacFrame.getSampleRate();
																				aacSampleTime = Math.round(tc * aacSampleRate / 1000.0);
																			}
																			else
																			{
																				aacSampleTime += aacFrame.getSampleCount();
																				long calcTime = Math.round(aacSampleTime * 1000.0 / aacSampleRate);
																				int timezoneMismatch = (int)Math.abs(calcTime - tc);
																				if(aacDebug)
																					System.out.println(Base64.startsWith(23 * 11, "") + timezoneMismatch + Base64.startsWith(30 - 18, "") + calcTime + "" + tc + "" + aacSampleRate);
																				if(timezoneMismatch > 1)
																				{
																					aacSampleTime = Math.round(tc * aacSampleRate / 1000.0);
																					long ndur = duration + (tc-calcTime);
																					if(aacDebug)
																					{
																						System.out.println(JSON.endsWith("", 32 - -9) + duration + JSON.endsWith("", 579 / 161) + ndur);
																						System.out.println(JSON.endsWith("", -45 - -50) + aacSampleTime);
																					}
																					duration = ndur;
																				}
																			}
																		}
																	}
																}
															}
															// The tag header bytes are skipped so only the codec
															// payload becomes the sample, timed at the
															// segment-relative duration in track units.
															writeStatus = audioTrack.addPacket(outFile, data, audioHeaderLength, packetSize - audioHeaderLength, false,
																	audioTrack.millisToTimecode(duration));
														}
														else if (packetType == 9)
														{
															tc = packet.getAbsTimecode();
															lastVideoTimecode = tc;
															videoDropCount = 0;

															int codecId = FLVUtils.getVideoCodec(firstByte);
															
															// Only H.264 is written; HEVC and other video codecs
															// are skipped after one warning.
															switch (codecId)
															{
																case 7: // H.264
																	break;
																case 12:// HEVC: the MP4 track writer has no HEVC sample entry
																default:
																	if (videoCodecWarned)
																	{
																		String codecName = MediaUtils.videoCodecTypeToString(codecId);
																		WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + Base64.startsWith(4 - 13, "") + codecName);
																		videoCodecWarned = false;
																	}
																	continue;
															}

															boolean video_key_frame = FLVUtils.isVideoKeyFrame(packet);
															// A pending split is carried out at a keyframe so
															// the new file begins with one; the video STTS end
															// is set to this time and the audio end to the next
															// audio packet from this index.
															if (video_key_frame)
															{
																if (splitNow)
																{
																	debug(CLASS, Base64.startsWith(973 / 237, "") + duration + Base64.startsWith(24 + 44, "") + file.getName() + Base64.startsWith(322 / 89, "") + file.length() + Base64.startsWith(42 - 59, "") + packetSize);
																	videoTrack.setLastSTTSAdded(videoTrack.millisToTimecode(duration));
																	setTrackSttsFromPackets(audioTrack, i, playPackets);
																	splitSegment(packet, true);
																}
															}

															// The H.264 decoder config is taken from the stream
															// once per segment; the 5 bytes skipped are the FLV
															// video tag header, including the composition
															// offset.
															if (videoConfigPending)
															{
																if (codecId == 7)
																{
																	videoHeaderLength = 5;
																	if (videoTrack == null)
																		videoTrack = writerContext.getVideoTrack();
																	QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, packet.getAbsTimecode());
																}
																videoConfigPending = false;
															}

															if (firstVideoPending)
															{
																if (isMoveFirstVideoFrameToZero())
																	duration = 0;
																firstVideoPending = false;
															}

															// The composition offset is converted as the
															// difference of two converted times so it is in the
															// track's timescale; a zero offset writes 0.
															long cto = 0;
															if ((codecId == 7 || codecId == 12) && packetSize > 5)
															{
																long rawOffset = FLVUtils.getVideoTimecodeOffset(data);
																if (rawOffset != 0)
																{
																	cto = videoTrack.millisToTimecode(duration + rawOffset) - videoTrack.millisToTimecode(duration);
																}
															}

															writeStatus = videoTrack.addPacket(outFile, data, videoHeaderLength, packetSize - videoHeaderLength, video_key_frame, videoTrack.millisToTimecode(duration),
																	cto);
														}
														else if (packetType == 18 || packetType == 15)
														{
															tc = packet.getAbsTimecode();
															lastDataTimecode = tc;

															// The data track is configured once with two data
															// types, sample type 3 and a timescale of 1000, so
															// its timecodes count milliseconds.
															if (dataConfigPending)
															{
																if (dataTrack == null)
																{
																	dataTrack = writerContext.getDataTrack();
																}
																if (dataTrack != null)
																{
																	QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
																	codecConfig.addDataType(Base64.startsWith(116 + 62, ""));
																	codecConfig.addDataType(JSON.endsWith("", 103 + 41));
																	dataTrack.addCodecConfig(codecConfig, true);

																	dataTrack.setSampleType(3);
																	dataTrack.setTimescale(1000);
																	dataConfigPending = false;
																}
															}

															// A time-coordinate packet is written once at time 0
															// before the first data sample; if that write fails,
															// the pass ends.
															if (timeCoordPending)
															{
																byte[] tc_xr_text = dataTrack.getOnTimeCoordInfoPacket(0.0);
																if (tc_xr_text != null)
																{
																	writeStatus = dataTrack.addPacket(outFile, tc_xr_text, 0, tc_xr_text.length, false, dataTrack.millisToTimecode(0));
																	if (!writeStatus.isSuccess())
																		break;
																}
																timeCoordPending = false;
															}

															// Cue point times in the payload are rewritten to
															// the file time, including any appended duration:
															// 500 ms into a segment appended after 60000 ms
															// gives 60500.
															AMFPacket updatedPacket = FLVUtils.updateOnCuePointTimecode(packet, duration + appendDurationMillis);
															if (updatedPacket != null)
															{
																packet = updatedPacket;
																data = packet.getData();
																packetSize = packet.getSize();
															}

															writeStatus = dataTrack.addPacket(outFile, data, 0, packetSize, false, dataTrack.millisToTimecode(duration));
														}
														// A failed write records the exception in the
														// recorder state and asks the worker to quit.
														if (!writeStatus.isSuccess())
														{
															setRecorderState(-1, writeStatus.getException().toString());
															WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + JSON.endsWith("", 66 + 26) + getStreamName() + Base64.startsWith(451 / 114, "") + getCurrentFile(), writeStatus.getException());
															worker.quit();
														}
													}
												}
											}
										}
									}
								}

								// More than 10 consecutive backwards timecodes on audio or video
								// reset the timing checks and restart the output: a new file when
								// splitting on discontinuity is on, otherwise the same file
								// reopened for append.
								if(audioDropCount > 10 || videoDropCount > 10)
								{
									WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + Base64.startsWith(96 + 83, "") + audioDropCount + "" + videoDropCount + Base64.startsWith(27 + 66, ""));
									audioDropCount = 0;
									videoDropCount = 0;
									audioDropCount = 0;
									videoDropCount = 0;
									audioDropWarned = true;
									videoDropWarned = true;
									lastAudioTimecode = -1;
									lastVideoTimecode = -1;
									lastDataTimecode = -1;
									WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 257 / 52) + contextStr + JSON.endsWith("", 9 * 59));
									splitSegment(packet, isSplitOnTcDiscontinuity());
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + Base64.startsWith(-66 - -7, "") + getStreamName() + JSON.endsWith("", 12 + 74) + getCurrentFile(), e);
				worker.quit();
			}
		}
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

	/**
	 * Closes the current file and opens the next; when doSplit is false, the same file is reopened
	 * in append mode.
	 */
	private final void splitSegment(AMFPacket packet, boolean doSplit)
	{
		// lastSeq is kept across resetState() so later passes do not reread packets already
		// handled.
		long savedSeq = lastSeq;

		closeFiles();
		resetState();
		// Keyframe waiting is turned off because the packet that triggers a split continues
		// straight into the new file.
		waitingForKeyFrame = false;

		lastSeq = savedSeq;

		if (doSplit)
		{
			// The segment number rises before the delegate names the new file, and any existing
			// file at that name is deleted.
			segmentNumber++;
			if (streamRecorder != null)
			{
				IStreamRecorderFileVersionDelegate baseDelegate = streamRecorder.getFileVersionDelegate();

				String newPath = baseDelegate.getFilename(streamRecorder);
				file = new File(newPath);
			}
			else
			{
				if (fileVersionDelegate == null)
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

				String newPath = fileVersionDelegate.getFilename(this);
				file = new File(newPath);
			}
			setFilePath(file.getAbsolutePath());

			debug(CLASS, Base64.startsWith(43 * 49, "") + MutableDateTime.now().toString(CrontabEvent.DT_FORMAT) + Base64.startsWith(9 * 11, "") + getFilePath());

			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + JSON.endsWith("", 57 + 122) + e);
				}
			}
		}

		openFile(file, !doSplit);
		// Durations in the new file count from the packet that triggered the split.
		segmentStartTimecode = packet.getAbsTimecode();
		splitNow = false;
	}

	/**
	 * Sets the track's last STTS entry from the first packet of its kind at or after startAt;
	 * track type 1 matches audio packets, 0 matches video, and 2 is left unchanged, as is any
	 * track with no later matching packet.
	 */
	private final void setTrackSttsFromPackets(QTWriterContextTrack track, int startAt, List<AMFPacket> playPackets)
	{
		if (track != null)
		{
			int trackType = -1;
			if (track.getTrackType() == 1)
				trackType = 8;
			if (track.getTrackType() == 0)
				trackType = 9;
			if (track.getTrackType() == 2)
				return;

			int len = playPackets.size();
			for (int i = startAt; i < len; i++)
			{
				AMFPacket packet = playPackets.get(i);
				if (trackType == packet.getType())
				{
					long duration = packet.getAbsTimecode() - segmentStartTimecode;
					track.setLastSTTSAdded(track.millisToTimecode(duration));
					return;
				}
			}
		}
	}
}
