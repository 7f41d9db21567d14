/*
 * Replacement for an outside library that no registry serves (ID3 tag reading): an MP3 file's ID3v2 tag at the
 * start and ID3v1 tag at the end, read from a random access reader. Written from its callers.
 */
package org.farng.mp3;

import com.lanteza.io.IRandomAccessReader;

import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2;

public class MP3File
{
	private AbstractID3v2 id3v2Tag = null;
	private AbstractID3v1 id3v1Tag = null;

	public MP3File(IRandomAccessReader reader, boolean writeable)
	{
		byte[] header = new byte[10];
		reader.seek(0);
		if (readFully(reader, header) && header[0] == 'I' && header[1] == 'D' && header[2] == '3')
		{
			int size = ((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14) | ((header[8] & 0x7f) << 7) | (header[9] & 0x7f);
			byte[] body = new byte[(int)Math.min(size, Math.max(0, reader.length() - 10))];
			if (readFully(reader, body))
				id3v2Tag = new AbstractID3v2(header, body);
		}
		if (reader.length() >= 128)
		{
			byte[] tail = new byte[128];
			reader.seek(reader.length() - 128);
			if (readFully(reader, tail) && tail[0] == 'T' && tail[1] == 'A' && tail[2] == 'G')
				id3v1Tag = new AbstractID3v1(tail);
		}
	}

	private static boolean readFully(IRandomAccessReader reader, byte[] dest)
	{
		int total = 0;
		while (total < dest.length)
		{
			int n = reader.read(dest, total, dest.length - total);
			if (n <= 0)
				break;
			total += n;
		}
		return total == dest.length;
	}

	public boolean hasID3v2Tag()
	{
		return id3v2Tag != null;
	}

	public AbstractID3v2 getID3v2Tag()
	{
		return id3v2Tag;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1Tag != null;
	}

	public AbstractID3v1 getID3v1Tag()
	{
		return id3v1Tag;
	}
}
