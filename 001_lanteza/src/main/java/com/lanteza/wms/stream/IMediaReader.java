/*
 * Reads one media file for a stream. setProperties, setMediaReaderItem and init set it up, open
 * and close bind it to a base path and media name, and seek, rewind and the stream position move
 * within it. The write methods send packets or a generated key frame to an output through audio,
 * video and data chunks. They are steered by a playlist cursor, write control, results, counters
 * and fast-play settings, and each returns an int. getDuration, getLength and getMetadata describe
 * the opened media.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	public List getMetadata();
	public void rewind();
	public PlaylistSeekResult seek(long timecode, int seekType);
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioChunk, AMFObj videoChunk, AMFObj dataChunk, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, FastPlaySettings fastPlaySettings, boolean zeroSeekOffset);
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioChunk, AMFObj videoChunk, AMFObj dataChunk, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, FastPlaySettings fastPlaySettings, boolean zeroSeekOffset);
	/**
	 * This overload works on ready packets instead of an output stream and chunks, and takes no
	 * stream or seek-offset flag.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, FastPlaySettings fastPlaySettings);
	public int sendZeroLengthPacket(int packetType, int timecode, boolean forceAbsTimecode, IMediaStream stream, OutputStream out, AMFObj chunk, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, boolean zeroSeekOffset);
}
