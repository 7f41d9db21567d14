/*
 * Records a live stream by repeatedly reading the stream's buffered play packets on a background
 * worker thread and passing them, retimed from a chosen start packet, to a media writer picked
 * from the virtual host's writers. startRecording stops any earlier worker, resets the position
 * state, creates the writer and starts a daemon worker whose work passes read only packets newer
 * than lastSeq, choose a start packet once, insert codec configuration packets once and batch
 * everything in a WriterContext that is flushed to the writer after each pass and on close. Packet
 * state is guarded by writeLock, which is shared with the publish and unpublish callbacks; these
 * reset the state and carry the timeline forward through timeOffset. Requests to segment, split or
 * set a frame size only log a warning.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class that writes out a media stream to a file using a MediaWriter of the virtual host.
 */
public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{	
	private static final Class<LiveStreamRecorderMediaWriter> logClass = LiveStreamRecorderMediaWriter.class;

	/**
	 * Added to every relative timecode, so that after a reset the new timeline continues from the
	 * last written timecode instead of restarting at zero.
	 */
	private long timeOffset = 0;
	/**
	 * Absolute timecode of the chosen start packet; -1 means no start has been chosen yet, and
	 * nothing is written until one is.
	 */
	private long startTimecode = -1;
	private boolean waitForKeyFrame = true;
	/**
	 * Sequence number of the last packet handled, used to resume in the next work pass; -1 means
	 * begin at the first buffered packet.
	 */
	private long lastSeq = -1;
	/**
	 * Last timecode given to the writer (relative timecode plus timeOffset); -1 when nothing has
	 * been written since the last reset.
	 */
	private long lastTimecode = -1;
	/**
	 * Counts of packets inspected while searching for a start packet; they drive the audio-only
	 * fallback and are cleared only by startRecording and resetState.
	 */
	private int videoPacketCount = 0;
	private int mediaPacketCount = 0;
	/**
	 * Stay true until the first audio or video packet after a reset has been handled, so codec
	 * configuration is inserted at most once per reset.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	/**
	 * Passed to the writer on the next flush and cleared by every flush.
	 */
	boolean newSegment = true;

	private WriterContext packetBuffers = new WriterContext();

	private IMediaWriter mediaWriter = null;

	private String mediaWriterType = null;

	public void setMediaWriterType(String type)
	{
		mediaWriterType = type;
	}
	
	// time to close up the container
	private final void closeWriter()
	{
		// The final flush uses flushEmpty true so the writer is called even with nothing pending;
		// dropping the writer afterwards makes work() skip writing until createWriter runs.
		packetBuffers.flush(true);
		
		mediaWriter = null;
	}
	
	private final void createWriter(boolean append)
	{
		stream.setAppend(append);
		
		// The append flag must be set on the stream before the factory builds the writer for it.
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(),mediaWriterType,stream);
		mediaWriter.setVersionFile(isVersionFile());
		mediaWriter.setWaitForVideoKeyFrame(waitForKeyFrame);
	}
	
	private final void stopWorker(boolean waitForStop)
	{
		// quit() is requested under writeLock, but the wait below runs outside it, because waiting
		// while holding the lock would block a work pass that needs writeLock to finish.
		synchronized(writeLock)
		{
			if (worker != null)
			{
				worker.quit();
			}
		}
	
		if (worker != null && waitForStop)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.startsWith(444 / 79, ""), e);
				}
			}
		}

		setRecorderState(0);
	}

	@Override
	public void startRecording(IMediaStream stream,boolean append)
	{
		startRecording(stream,null, append, null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String outputPath, boolean append)
	{
		startRecording(stream, outputPath, append, null);
	}	

	// Segmenting by size is not supported by this recorder; only a warning is logged.
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String outputPath, Map<String, Object> fileOptions, long segmentSize)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.endsWith("", -8 - -49));
	}

	// Segmenting by duration is not supported by this recorder; only a warning is logged.
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String outputPath, Map<String, Object> fileOptions, long segmentDuration)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.startsWith(34 - 6, ""));
	}
	
	// Segmenting by schedule is not supported by this recorder; only a warning is logged.
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String outputPath, Map<String, Object> fileOptions, String schedule)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.endsWith("", 36 - -13));
	}

	// A frame size is not supported by this recorder; only a warning is logged.
	@Override
	public void startRecording(IMediaStream stream, String outputPath, boolean append, Map<String,Object> fileOptions, int frameSize)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.endsWith("", 42 + 60));
	}

	@Override
	public void startRecording(IMediaStream stream, String outputPath, boolean append, Map<String, Object> fileOptions)
	{
		try
		{
			// The earlier worker is not waited for; closeWriter flushes the old writer before the
			// new stream and path replace the old ones.
			stopWorker(false);
			worker = null;
			closeWriter();

			this.stream = stream;
			setAppendFile(append);
			if (outputPath == null)
				this.setFilePath(stream.getStreamFileForWrite().getAbsolutePath());
			else
				this.setFilePath(outputPath);
			
			currentOutputFile = getFilePath();
			
			// The notifier is added as a client listener of the stream; workStop removes it again
			// when the worker shuts down.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}

			// Clearing the position state makes the first work pass search for a new start packet.
			startTimecode = -1;
			waitForKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
			timeOffset = 0;
			videoPacketCount = 0;
			mediaPacketCount = 0;

			createWriter(isAppendFile());
			
			worker = new LiveStreamRecorderWorker(this);
			worker.setDaemon(true);
			worker.start();
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.startsWith(13 + 66, ""), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
			
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.endsWith("", 13 * 45), e);
		}
	}
	
	// Splitting is not supported by this recorder; only a warning is logged.
	@Override
	public void splitRecordingNow()
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.endsWith("", 493 / 104));
	}

	/**
	 * Example: if the last written timecode was 5000, packets after the next start are written
	 * from 5000 rather than 0; if nothing was written since the last reset, lastTimecode is -1 and
	 * the old offset stays.
	 */
	private final void resetState() 
	{
		synchronized(writeLock)
		{
			if (lastTimecode != -1)
				timeOffset = lastTimecode;
			startTimecode = -1;
			waitForKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
			videoPacketCount = 0;
			mediaPacketCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			newSegment = true;
		}
	}

	@Override
	public void onPublish()
	{
		debug(logClass, Base64.startsWith(323 / 49, ""));
		synchronized(writeLock)
		{
			resetState();
			// The writer is created in append mode, so a republish continues the same output.
			createWriter(true);
		}
	}
	
	@Override
	public void onUnPublish()
	{
		debug(logClass, Base64.startsWith(41 * 51, ""));
		synchronized(writeLock)
		{
			// Closing before the reset writes the pending packets with the old state.
			closeWriter();
			resetState();
		}
	}
	
	// thread is shutting down
	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeWriter();
		}
		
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
				setRecorderState(1);
				
				if (stream != null && mediaWriter != null)
				{
					List<AMFPacket> packets = getPlayPackets(); 
					if (packets != null)
					{
						AMFPacket packet;
						
						int psize = packets.size(), ptype, framesize;
						if (psize != 0)
						{
							AMFPacket updatedPacket = null;

							long firstseq = packets.get(0).getSeq();

							// Packets are located by sequence distance from the first buffered
							// packet. Example: first seq 100 and lastSeq 104 give start 5; a
							// lastSeq older than the buffer, such as 90, gives -9, clamped to 0. A
							// start of psize or more means there are no new packets.
							int start = (lastSeq == -1 ? 0 : (int) (lastSeq - firstseq + 1));

							if (start < 0)
								start = 0;

							if (start < psize)
							{
								if (startTimecode == -1)
								{
									// Scans backward from the newest packet. Without
									// start-on-key-frame the newest audio or video packet is
									// taken; otherwise the newest video key frame. If no video has
									// been seen and more than 20 media packets have been counted,
									// an audio packet is taken instead, which lets audio-only
									// streams start.
									for (int i = psize - 1; i >= 0; i--)
									{
										packet = packets.get(i);
										ptype = packet.getType();
										// 9 = video, 8 = audio
										if (ptype == 9 || ptype == 8)
										{
											mediaPacketCount++;
											if (!isStartOnKeyFrame())
											{
												start = i;
												startTimecode = packet.getAbsTimecode();
												break;
											}

											if (ptype == 9)
											{
												videoPacketCount++;
												if (FLVUtils.isVideoKeyFrame(packet))
												{
													start = i;
													startTimecode = packet.getAbsTimecode();
													break;
												}
											}
											else if (videoPacketCount == 0 && mediaPacketCount > 20)
											{
												start = i;
												startTimecode = packet.getAbsTimecode();
												break;
											}
										}
									}
								}

								if (startTimecode >= 0)
								{
									for (int i = start; i < psize; i++)
									{
										packet = packets.get(i);
										ptype = packet.getType();
										// lastSeq advances for every packet, including skipped
										// ones, so the next pass does not revisit them.
										lastSeq = packet.getSeq();
										framesize = packet.getSize();
										// Packets other than audio and video are written only when
										// data recording is on.
										if (isRecordData() || ptype == 9 || ptype == 8)
										{
											boolean sendPacket = true;
											if (ptype == 9 && framesize >= 2)
											{
												int byte0 = packet.getFirstByte();
												int byte1 = packet.getSecondByte();
												// A video packet of exactly two bytes, with bits
												// 0x50 set in its first byte and a second byte of 0
												// or 1, is not written.
												if (framesize == 2 && (byte0 & 0x50) == 0x50 && (byte1 == 0 || byte1 == 1))
													sendPacket = false;
											}

											if (sendPacket)
											{
												// Packets older than the start are skipped. Example:
												// start 10000, packet 10040 and offset 5000 give
												// lastTimecode 5040.
												long tcDiff = packet.getAbsTimecode() - startTimecode;
												if (tcDiff >= 0)
												{
													lastTimecode = tcDiff + timeOffset;

													if (ptype == 8)
													{
														if (audioConfigPending)
														{
															// 10 = AAC
															if (FLVUtils.getAudioCodec(packet.getFirstByte()) == 10)
															{

																try
																{
																	AMFPacket audioInfoPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
																	if (audioInfoPacket != null)
																	{
																		packetBuffers.addAudio(audioInfoPacket.getDataBuffer(), lastTimecode);
																	}
																}
																catch (Exception e)
																{
																	setRecorderState(-1, e.getLocalizedMessage());
																	WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.startsWith(25 * 5, ""), e);
																}
															}

															audioConfigPending = false;
														}
													}
													else if (ptype == 9 && videoConfigPending)
													{
														int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

														// 7 = H.264, 12 = HEVC
														if (videoCodec == 7 || videoCodec == 12)
														{
															try
															{
																AMFPacket videoInfoPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
																if (videoInfoPacket != null)
																{
																	packetBuffers.addVideo(videoInfoPacket.getDataBuffer(), lastTimecode);
																}
															}
															catch (Exception e)
															{
																setRecorderState(-1, e.getLocalizedMessage());
																WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.startsWith(46 + 112, ""), e);
															}
														}

														videoConfigPending = false;
													}

													// Types 18 and 15 get their cue point timecode
													// rewritten to lastTimecode; if no updated packet is
													// returned, the original packet is kept.
													if (ptype == 18 || ptype == 15)
													{
														// Update the ONCUEPOINT timecode
														updatedPacket = FLVUtils.updateOnCuePointTimecode(packet, lastTimecode);
														if (updatedPacket != null)
														{
															packet = updatedPacket;
															updatedPacket = null;
														}
													}

													// Every type other than 8 and 9 goes to the data
													// lists.
													switch (ptype)
													{
														case 8:
															packetBuffers.addAudio(packet.getDataBuffer(), lastTimecode);
															break;
														case 9:
															packetBuffers.addVideo(packet.getDataBuffer(), lastTimecode);
															break;
														default:
															packetBuffers.addData(packet.getDataBuffer(), lastTimecode);
															break;
													}
												}
											}
										}
									}
								}
								
								// Runs once per pass that had new packets; with flushEmpty false
								// the writer is called only if this pass gathered packets.
								packetBuffers.flush(false);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure sets the error state, logs the stream and file, and asks the worker
				// to quit.
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.startsWith(59 * 11, "" ) + getStreamName() + JSON.endsWith("", 35 * 15 ) + getCurrentFile(), e);
				worker.quit();
			}
		}
	}

	/**
	 * Holds one batch as parallel lists: entry i of each buffer list belongs with entry i of its
	 * timecode list. The owner reference gives access to the writer and the newSegment flag.
	 */
	class WriterContext
	{
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
		
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();
		
		int packetCount;
		LiveStreamRecorderMediaWriter owner = LiveStreamRecorderMediaWriter.this;
		
		public void addAudio(ByteBuffer audioData, long timecode)
		{
			audioBuffers.add(audioData);
			audioTimecodes.add(new Long(timecode));
			packetCount++;
		}
		
		public void addVideo(ByteBuffer videoData, long timecode)
		{
			videoBuffers.add(videoData);
			videoTimecodes.add(new Long(timecode));
			packetCount++;
		}

		public void addData(ByteBuffer data, long timecode)
		{
			dataBuffers.add(data);
			dataTimecodes.add(new Long(timecode));
			packetCount++;
		}
		
		final void flush(boolean flushEmpty)
		{
			if (owner.mediaWriter != null)
			{
				if (packetCount > 0 || flushEmpty)
				{
					// All six lists go to the writer in one call, together with the segment flag.
					owner.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null,owner.newSegment,flushEmpty);		
				}
			}
			// only the first flush after a reset starts a new segment
			owner.newSegment=false;
			packetCount = 0;
			// The lists are cleared even when there is no writer, so packets gathered while no
			// writer exists are discarded.
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}
	}
}
