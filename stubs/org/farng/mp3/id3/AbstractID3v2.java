/*
 * Replacement for an outside library that no registry serves (ID3 tag reading): an ID3v2.2, 2.3 or 2.4 tag and
 * its frames. Text, URL, comment and picture frames get their text; compressed and encrypted frames are left
 * without a body. Written from its callers and the ID3v2 format.
 */
package org.farng.mp3.id3;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.farng.mp3.AbstractMP3FragmentBody;

/**
 * Unlike jid3lib, whose AbstractID3v2 is abstract with one subclass per tag version, this class is
 * concrete and reads ID3v2.2, 2.3 and 2.4 tags alike from the two byte arrays it is given.
 */
public class AbstractID3v2
{
	private static final String[] CHARSETS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

	private List<AbstractID3v2Frame> frames = new ArrayList<AbstractID3v2Frame>();

	/**
	 * header: the 10 byte tag header, body: the bytes that follow it (the tag size).
	 */
	public AbstractID3v2(byte[] header, byte[] body)
	{
		int version = header[3];
		int flags = header[5] & 0xff;
		if ((flags & 0x80) != 0 && version < 4)
			body = unsynchronize(body, 0, body.length);
		int pos = 0;
		if ((flags & 0x40) != 0 && version >= 3 && body.length >= 4)
			pos = version == 3 ? 4 + readInt(body, 0, 4, false) : readInt(body, 0, 4, true);
		int headerSize = version == 2 ? 6 : 10;
		while (pos >= 0 && pos + headerSize <= body.length && body[pos] != 0)
		{
			int idLength = version == 2 ? 3 : 4;
			String id = new String(body, pos, idLength, Charset.forName("ISO-8859-1"));
			int size = version == 2 ? readInt(body, pos + 3, 3, false) : readInt(body, pos + 4, 4, version == 4);
			int frameFlags = version == 2 ? 0 : body[pos + 9] & 0xff;
			int dataStart = pos + headerSize;
			if (size <= 0 || dataStart + size > body.length)
				break;
			AbstractMP3FragmentBody frameBody = null;
			boolean packed = version == 3 ? (frameFlags & 0xc0) != 0 : (version == 4 && (frameFlags & 0x0c) != 0);
			if (!packed)
			{
				int offset = dataStart;
				int length = size;
				if (version == 4 && (frameFlags & 0x01) != 0 && length >= 4)
				{
					offset += 4;
					length -= 4;
				}
				byte[] data = (version == 4 && ((frameFlags & 0x02) != 0 || (flags & 0x80) != 0)) ? unsynchronize(body, offset, length) : copy(body, offset, length);
				frameBody = decodeBody(id, data);
			}
			frames.add(new AbstractID3v2Frame(id, frameBody));
			pos = dataStart + size;
		}
	}

	public Iterator<AbstractID3v2Frame> iterator()
	{
		return frames.iterator();
	}

	private static AbstractMP3FragmentBody decodeBody(String id, byte[] data)
	{
		Map<String, Object> objects = new HashMap<String, Object>();
		String brief = null;
		if (data.length < 1)
			return new AbstractMP3FragmentBody(null, objects);
		int encoding = data[0] & 0xff;
		if (encoding > 3)
			encoding = 0;
		int[] pos = {1};
		if (id.equals("TXXX") || id.equals("TXX") || id.equals("WXXX") || id.equals("WXX"))
		{
			String description = readText(data, pos, encoding);
			brief = readText(data, pos, id.charAt(0) == 'W' ? 0 : encoding);
			objects.put("Description", description);
		}
		else if (id.charAt(0) == 'T')
		{
			// several values stand apart by a terminator
			String text = new String(data, 1, data.length - 1, Charset.forName(CHARSETS[encoding]));
			int trim = text.length();
			while (trim > 0 && text.charAt(trim - 1) == '\0')
				trim--;
			brief = text.substring(0, trim).replace('\0', '/');
		}
		else if (id.charAt(0) == 'W')
		{
			pos[0] = 0;
			brief = readText(data, pos, 0);
		}
		else if (id.equals("COMM") || id.equals("COM") || id.equals("USLT") || id.equals("ULT"))
		{
			pos[0] = 4;
			objects.put("Description", readText(data, pos, encoding));
			brief = readText(data, pos, encoding);
		}
		else if (id.equals("APIC") || id.equals("PIC"))
		{
			String mimeType;
			if (id.length() == 3)
			{
				mimeType = data.length >= 4 ? new String(data, 1, 3, Charset.forName("ISO-8859-1")) : "";
				pos[0] = 4;
			}
			else
				mimeType = readText(data, pos, 0);
			long pictureType = pos[0] < data.length ? data[pos[0]++] & 0xff : 0;
			brief = readText(data, pos, encoding);
			objects.put("Text encoding", Long.valueOf(encoding));
			objects.put("MIME type", mimeType);
			objects.put("Picture type", Long.valueOf(pictureType));
			objects.put("Description", brief);
			objects.put("Picture data", copy(data, Math.min(pos[0], data.length), data.length - Math.min(pos[0], data.length)));
		}
		return new AbstractMP3FragmentBody(brief, objects);
	}

	// text from pos[0] up to its terminator (or the end), pos[0] moved behind the terminator
	private static String readText(byte[] data, int[] pos, int encoding)
	{
		int start = Math.min(pos[0], data.length);
		int width = (encoding == 1 || encoding == 2) ? 2 : 1;
		int end = start;
		while (end + width <= data.length && !(data[end] == 0 && (width == 1 || data[end + 1] == 0)))
			end += width;
		pos[0] = Math.min(end + width, data.length);
		String text = new String(data, start, Math.min(end, data.length) - start, Charset.forName(CHARSETS[encoding]));
		int trim = text.length();
		while (trim > 0 && text.charAt(trim - 1) == '\0')
			trim--;
		return text.substring(0, trim);
	}

	private static int readInt(byte[] buf, int offset, int len, boolean syncSafe)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = syncSafe ? (value << 7) | (buf[offset + i] & 0x7f) : (value << 8) | (buf[offset + i] & 0xff);
		return value;
	}

	// drops the 0 byte that follows each 0xFF
	private static byte[] unsynchronize(byte[] buf, int offset, int length)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(length);
		for (int i = offset; i < offset + length; i++)
		{
			out.write(buf[i]);
			if ((buf[i] & 0xff) == 0xff && i + 1 < offset + length && buf[i + 1] == 0)
				i++;
		}
		return out.toByteArray();
	}

	private static byte[] copy(byte[] buf, int offset, int length)
	{
		byte[] data = new byte[length];
		System.arraycopy(buf, offset, data, 0, length);
		return data;
	}
}
