package com.lanteza.wms.media.mp3.model.idtags;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The frames of an ID3v2.4 tag, one per map id (putFrame replaces a frame of the same id), and the
 * tag they serialize to: the 10 byte header ("ID3", version 4.0, flags, synchsafe size), the frames,
 * then padding or the footer ("3DI").
 */
public class ID3Frames
{
	public static final int HEADERSIZE = 10;
	public static final int FLAG_FOOTER = 0x10;

	private Map<String, IID3V2Frame> frames = new LinkedHashMap<String, IID3V2Frame>();

	public synchronized void putFrame(IID3V2Frame frame)
	{
		frames.put(frame.getMapIdStr(), frame);
	}

	public synchronized boolean isEmpty()
	{
		return frames.isEmpty();
	}

	// bytes of the tag with its header, 0 without frames
	public synchronized int getSize()
	{
		if (frames.isEmpty())
			return 0;
		return HEADERSIZE + getFramesSize();
	}

	private int getFramesSize()
	{
		int size = 0;
		for (IID3V2Frame frame : frames.values())
			size += frame.getSize();
		return size;
	}

	public byte[] serialize(boolean includeHeader, boolean includeFooter, int padding)
	{
		List<IID3V2Frame> tagFrames = null;
		synchronized(this)
		{
			tagFrames = new ArrayList<IID3V2Frame>(frames.values());
		}
		int framesSize = 0;
		for (IID3V2Frame frame : tagFrames)
			framesSize += frame.getSize();
		if (includeFooter)
			padding = 0;
		int tagSize = framesSize + padding;

		byte[] b = new byte[(includeHeader ? HEADERSIZE : 0) + tagSize + (includeFooter ? HEADERSIZE : 0)];
		int pos = 0;
		if (includeHeader)
			pos = writeHeader(b, pos, "ID3", includeFooter, tagSize);
		for (IID3V2Frame frame : tagFrames)
			pos += frame.serialize(b, pos);
		pos += padding;
		if (includeFooter)
			writeHeader(b, pos, "3DI", includeFooter, tagSize);
		return b;
	}

	private static int writeHeader(byte[] b, int pos, String id, boolean hasFooter, int tagSize)
	{
		b[pos] = (byte)id.charAt(0);
		b[pos+1] = (byte)id.charAt(1);
		b[pos+2] = (byte)id.charAt(2);
		b[pos+3] = 4;
		b[pos+4] = 0;
		b[pos+5] = (byte)(hasFooter ? FLAG_FOOTER : 0);
		ID3V2Utils.intToByteArraySafeSync(tagSize, b, pos + 6, 4);
		return pos + HEADERSIZE;
	}
}
