package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to a file reader for the packets of one HTTP streaming chunk and the packets it got.
 * fillChunk reads the time range timecodeStart + timecodeDuration (milliseconds) starting at video sample
 * sampleVideoStart (-1: by time) up to video sample sampleVideoStop (-1: to the end of the file, -2: to the end
 * of the time range). fillChunkAudio and fillChunkVideo read one track from startSample up to endSample, else up to
 * lastTimecode, and never past endTimecode (timecodes in 100 nanosecond units, -1: none).
 */
public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;

	public long startTimecode = 0;
	public long endTimecode = -1;
	public long lastTimecode = -1;
	public long startSample = 0;
	public long endSample = -1;

	public boolean includeVideo = true;
	public boolean includeAudio = true;
	public boolean includeData = true;
	public boolean keyFrameOnly = false;

	public int chunkDurationTarget = 10000;
	public int bitrate = 0;

	public boolean successful = true;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
