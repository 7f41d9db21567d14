/*
 * Replacement for an outside library that no registry serves in the form the MP3 reader calls (the served jlayer
 * Bitstream reads an InputStream and keeps its frame private): reads MPEG audio frames one after the other
 * straight from a random access reader, so that a seek of the reader moves it. The ID3v2 tag at the start and the
 * ID3v1 tag at the end are left out. Written from its callers.
 */
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Bitstream
{
	/** bytes of the current frame that follow its 4 byte header */
	public int framesize = 0;
	/** the current frame's bytes behind its header */
	public byte[] frame_bytes = new byte[2048];

	private IRandomAccessReader source = null;
	private long start = 0;
	private int header_pos = 0;
	private int tail_size = 0;
	private Header firstHeader = null;
	private byte[] buf = new byte[10];

	public Bitstream(IRandomAccessReader source)
	{
		this.source = source;
		this.start = source.getFilePointer();
		if (readFully(buf, 10) == 10 && buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3')
		{
			int size = ((buf[6] & 0x7f) << 21) | ((buf[7] & 0x7f) << 14) | ((buf[8] & 0x7f) << 7) | (buf[9] & 0x7f);
			header_pos = 10 + size + ((buf[5] & 0x10) != 0 ? 10 : 0);
		}
		long length = source.length();
		if (length - start - header_pos >= 128)
		{
			source.seek(length - 128);
			if (readFully(buf, 3) == 3 && buf[0] == 'T' && buf[1] == 'A' && buf[2] == 'G')
				tail_size = 128;
		}
		rewind();
	}

	/**
	 * Bytes before the first frame (the ID3v2 tag).
	 */
	public int header_pos()
	{
		return header_pos;
	}

	/**
	 * Bytes after the last frame (the ID3v1 tag).
	 */
	public int tail_size()
	{
		return tail_size;
	}

	public void rewind()
	{
		source.seek(start + header_pos);
	}

	/**
	 * The next frame from the reader's position, null at the end of the stream. Bytes that are no frame header are
	 * skipped; after the first frame a header must have its version, layer and sample rate.
	 */
	public Header readFrame()
	{
		long end = source.length() - tail_size;
		long pos = source.getFilePointer();
		if (pos + 4 > end || readFully(buf, 4) != 4)
			return null;
		while (true)
		{
			Header header = null;
			int syncWord = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
			if (MP3BufferedDecoder.syncHeader((byte)0, buf, new MP3HeaderData()) != 0)
			{
				header = new Header(syncWord);
				if (header.frameLength() <= 4 || (firstHeader != null && !sameStream(firstHeader, header)))
					header = null;
			}
			if (header != null)
			{
				framesize = header.frameLength() - 4;
				if (pos + 4 + framesize > end)
					return null;
				if (frame_bytes.length < framesize)
					frame_bytes = new byte[framesize];
				if (readFully(frame_bytes, framesize) != framesize)
					return null;
				if (firstHeader == null)
				{
					header.parseVBR(frame_bytes, framesize);
					firstHeader = header;
				}
				return header;
			}
			pos++;
			if (pos + 4 > end)
				return null;
			buf[0] = buf[1];
			buf[1] = buf[2];
			buf[2] = buf[3];
			if (readFully(buf, 3, 1) != 1)
				return null;
		}
	}

	private static boolean sameStream(Header a, Header b)
	{
		return a.data.h_version == b.data.h_version && a.data.h_layer == b.data.h_layer && a.data.h_sample_frequency == b.data.h_sample_frequency;
	}

	public void closeFrame()
	{
	}

	public void close()
	{
	}

	private int readFully(byte[] dest, int len)
	{
		return readFully(dest, 0, len);
	}

	private int readFully(byte[] dest, int offset, int len)
	{
		int total = 0;
		while (total < len)
		{
			int n = source.read(dest, offset + total, len - total);
			if (n <= 0)
				break;
			total += n;
		}
		return total;
	}
}
