/*
 * Walks EBML elements in a WebMRandomAccessReaderBuffer. parseTracks scans a span, descends into
 * Tracks groups and hands each TrackEntry to parseTrackEntry, which collects the entry's fields
 * and passes its 0xE0 and 0xE1 child groups to parseVideo and parseAudio. Each level loops while
 * the pointer is before its end: it reads an id and a size, reads the values it knows, then seeks
 * to the element's data end, so unknown or partly read elements are skipped. Within one entry, any
 * video or audio callback fires before that entry's onTrack.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Reads the track entries (Tracks 0x1654AE6B / TrackEntry 0xAE) of WebM data and hands each track
 * to the context's parser listener.
 */
public class WebMReaderParser
{
	// elements that start in the first len bytes; Tracks groups are entered
	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long len)
	{
		// end is relative to the reader's start, like every pointer here, and len counts from the
		// current pointer, not from the buffer start.
		long end = reader.getFilePointer() + len;
		while (reader.getFilePointer() < end)
		{
			// The size is read before the id is checked; at the end of data both reads return -1,
			// and the loop stops on the id.
			long id = reader.readId();
			long size = reader.readSize();
			if (id < 0)
				break;
			long dataStart = reader.getFilePointer();
			// An unknown size (-1) makes the group run to the end of the buffer. For example, with
			// 500 bytes in the buffer and data starting at 40, size becomes 460.
			if (size < 0)
				size = reader.length() - dataStart;
			if (id == 0x1654AE6B)
			{
				// A Tracks group is descended into rather than skipped. No seek follows, so the
				// pointer stays where the recursive loop stopped.
				parseTracks(reader, context, size);
				continue;
			}
			if (id == 0xAE)
				parseTrackEntry(reader, context, dataStart + size);
			// Seeking to the data end skips unrecognized elements and any bytes that
			// parseTrackEntry left unread.
			reader.seek(dataStart + size);
		}
	}

	/**
	 * Collects one track entry's values up to the absolute pointer end, then reports them in a
	 * single onTrack call; fields whose elements are absent are passed as 0 or null.
	 */
	private static void parseTrackEntry(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long end)
	{
		// The listener is fetched once, so a listener replaced on the context mid-entry is not
		// used for this entry's callbacks.
		WebMReaderParserNotifyBase listener = context.getParserListener();
		long v = 0, uid = 0, defaultDuration = 0;
		String codecId = null, codecName = null;
		byte[] contentEncodings = null, codecPrivate = null;
		while (reader.getFilePointer() < end)
		{
			long id = reader.readId();
			long size = reader.readSize();
			// Unlike parseTracks, an unknown size is not widened to the rest of the buffer; it
			// ends the loop, and onTrack still fires with what was read so far.
			if (id < 0 || size < 0)
				break;
			long dataStart = reader.getFilePointer();
			// Numeric values are big-endian unsigned integers of the element's size, text values
			// are decoded as UTF-8, and codecPrivate and contentEncodings keep their raw bytes.
			if (id == 0xD7)
				v = reader.readUnsigned((int)size);
			else if (id == 0x73C5)
				uid = reader.readUnsigned((int)size);
			else if (id == 0x23E383)
				defaultDuration = reader.readUnsigned((int)size);
			else if (id == 0x86)
				codecId = new String(reader.readBytes((int)size), StandardCharsets.UTF_8);
			else if (id == 0x258688)
				codecName = new String(reader.readBytes((int)size), StandardCharsets.UTF_8);
			else if (id == 0x63A2)
				codecPrivate = reader.readBytes((int)size);
			else if (id == 0x6D80)
				contentEncodings = reader.readBytes((int)size);
			else if (id == 0xE0)
				parseVideo(reader, listener, v, uid, dataStart + size);
			else if (id == 0xE1)
				parseAudio(reader, listener, dataStart + size);
			// Realigns on the element boundary after every branch, including parseVideo and
			// parseAudio.
			reader.seek(dataStart + size);
		}
		listener.onTrack(v, uid, contentEncodings, defaultDuration, codecId, codecName, codecPrivate);
	}

	/**
	 * Reads one video group and reports it through onTrackVideo with the entry's v and uid, so a
	 * listener can tie it to the onTrack that comes later. stereoMode stays null when absent and
	 * is otherwise a one-element array.
	 */
	private static void parseVideo(WebMRandomAccessReaderBuffer reader, WebMReaderParserNotifyBase listener, long v, long uid, long end)
	{
		long w = 0, h = 0;
		long[] stereoMode = null;
		double fps = 0.0;
		boolean interlaced = false;
		while (reader.getFilePointer() < end)
		{
			long id = reader.readId();
			long size = reader.readSize();
			if (id < 0 || size < 0)
				break;
			long dataStart = reader.getFilePointer();
			// fps goes through readFloat, which decodes a 4-byte element as a float and any other
			// size as a double. interlaced is true for any non-zero value.
			if (id == 0xB0)
				w = reader.readUnsigned((int)size);
			else if (id == 0xBA)
				h = reader.readUnsigned((int)size);
			else if (id == 0x53B8)
				stereoMode = new long[] {reader.readUnsigned((int)size)};
			else if (id == 0x2383E3)
				fps = reader.readFloat((int)size);
			else if (id == 0x9A)
				interlaced = reader.readUnsigned((int)size) != 0;
			reader.seek(dataStart + size);
		}
		listener.onTrackVideo(v, uid, w, h, stereoMode, fps, interlaced);
	}

	/**
	 * Runs the same loop over an audio group. Both frequencies decode through readFloat, and
	 * channels and bitDepth are read as unsigned integers; each value is 0 when its element is
	 * absent.
	 */
	private static void parseAudio(WebMRandomAccessReaderBuffer reader, WebMReaderParserNotifyBase listener, long end)
	{
		double samplingFrequency = 0.0, outputSamplingFrequency = 0.0;
		long channels = 0, bitDepth = 0;
		while (reader.getFilePointer() < end)
		{
			long id = reader.readId();
			long size = reader.readSize();
			if (id < 0 || size < 0)
				break;
			long dataStart = reader.getFilePointer();
			if (id == 0xB5)
				samplingFrequency = reader.readFloat((int)size);
			else if (id == 0x78B5)
				outputSamplingFrequency = reader.readFloat((int)size);
			else if (id == 0x9F)
				channels = reader.readUnsigned((int)size);
			else if (id == 0x6264)
				bitDepth = reader.readUnsigned((int)size);
			reader.seek(dataStart + size);
		}
		listener.onTrackAudio(samplingFrequency, outputSamplingFrequency, channels, bitDepth);
	}
}
