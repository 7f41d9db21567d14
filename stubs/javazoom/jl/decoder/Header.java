/*
 * Replacement for an outside library that no registry serves in the form the MP3 reader calls (the served jlayer
 * Header has no samples_per_frame() or getSyncHeader(byte[])): one MPEG audio frame header, decoded by the
 * MP3BufferedDecoder replacement, with the frame count of a Xing/Info or VBRI header when the frame holds one.
 * Written from its callers.
 */
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Header
{
	int syncHeader = 0;
	MP3HeaderData data = new MP3HeaderData();
	boolean vbr = false;
	int vbrFrames = 0;
	int vbrBytes = 0;

	Header(int syncHeader)
	{
		this.syncHeader = syncHeader;
		MP3BufferedDecoder.decodeHeader(syncHeader, 0, data);
	}

	/**
	 * The length of the frame in bytes, header included.
	 */
	int frameLength()
	{
		return MP3BufferedDecoder.calculateFrameSize(data) + 4;
	}

	// frame count (and byte count) of a Xing/Info header in the side info or of a VBRI header behind it
	void parseVBR(byte[] frame, int size)
	{
		boolean mono = data.h_mode == 3;
		int offset = data.h_version == 1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
		if (isTag(frame, size, offset, "Xing") || isTag(frame, size, offset, "Info"))
		{
			vbr = isTag(frame, size, offset, "Xing");
			int flags = readInt(frame, offset + 4);
			int pos = offset + 8;
			if ((flags & 1) != 0 && pos + 4 <= size)
			{
				vbrFrames = readInt(frame, pos);
				pos += 4;
			}
			if ((flags & 2) != 0 && pos + 4 <= size)
				vbrBytes = readInt(frame, pos);
		}
		else if (isTag(frame, size, 32, "VBRI") && 32 + 18 <= size)
		{
			vbr = true;
			vbrBytes = readInt(frame, 32 + 10);
			vbrFrames = readInt(frame, 32 + 14);
		}
	}

	private static boolean isTag(byte[] frame, int size, int offset, String tag)
	{
		if (offset + 8 > size)
			return false;
		for (int i = 0; i < 4; i++)
			if (frame[offset + i] != tag.charAt(i))
				return false;
		return true;
	}

	private static int readInt(byte[] buf, int offset)
	{
		return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16) | ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	/**
	 * Bits per second: the average one of a VBR file when its header gives frames and bytes, else this frame's.
	 */
	public int bitrate()
	{
		if (vbr && vbrFrames > 0 && vbrBytes > 0)
			return (int)(vbrBytes * 8L * frequency() / ((long)vbrFrames * samples_per_frame()));
		return data.bitrate_instant();
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	/** 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel */
	public int mode()
	{
		return data.h_mode;
	}

	public int layer()
	{
		return data.h_layer;
	}

	public boolean vbr()
	{
		return vbr;
	}

	/**
	 * The number of frames in streamSize bytes: the frame count of the VBR header, else the stream size over
	 * the length of an unpadded frame.
	 */
	public int max_number_of_frames(int streamSize)
	{
		if (vbrFrames > 0)
			return vbrFrames;
		int length = frameLength() - (data.h_padding ? (data.h_layer == 1 ? 4 : 1) : 0);
		return length > 0 ? streamSize / length : 0;
	}

	/**
	 * Writes the 4 header bytes into buf.
	 */
	public void getSyncHeader(byte[] buf)
	{
		buf[0] = (byte)(syncHeader >>> 24);
		buf[1] = (byte)(syncHeader >>> 16);
		buf[2] = (byte)(syncHeader >>> 8);
		buf[3] = (byte)syncHeader;
	}
}
