/*
 * Carries one item of a repeater stream, either built by a typed constructor on the sending side
 * or rebuilt from bytes by deserialize. Each constructor fixes repeaterType (4 reset, 1 chunk
 * start, 2 chunk end, 3 TS payload, 20 captions) and fills only the fields that type uses; the
 * rest keep 0 or null. deserialize reads a common header part (version, type, timecode, sequence,
 * chunk id), then a tail chosen by type. The getters expose the result. A TS payload item points
 * into the caller's byte array instead of copying it, so that array must stay unchanged while the
 * item is in use.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/**
 * One item of an HLS live repeater stream: chunk start (1, 11, 14), chunk end (2, 12, 15), TS payload (3, 13, 16),
 * reset (4), codec info (5, 6), WebVTT captions chunk (20) or message (100). The wire form is the one of the other
 * live repeaters: a 2 byte header length, the header, then the payload.
 */
public class CupertinoRepeaterHolder
{
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private long sequence = 0;
	/**
	 * Selects which other fields mean anything. deserialize decodes a tail only for 1, 11, 14, 3,
	 * 13, 16, 5, 6, 20 and 100. Any other value leaves just the common header fields set.
	 */
	private int repeaterType = 0;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String originRepeaterContext = null;
	private CupertinoTSHolder holder = null;
	private LiveStreamPacketizerWebVTTChunk captions = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String repeaterMessage = null;

	public CupertinoRepeaterHolder()
	{
	}

	/**
	 * Reset item: only the sequence is set, and every other field keeps its default.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = 4;
	}

	/**
	 * Chunk start item. These are the values that deserialize reads back in its branch for types
	 * 1, 11 and 14.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = 1;
	}

	/**
	 * Chunk end item: sequence, chunk id and the timecode at which the chunk ends.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = 2;
	}

	/**
	 * TS payload item. The timecode is taken from the holder so the common header and the holder
	 * agree; holder must not be null.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = 3;
	}

	/**
	 * Captions item. The chunk id and timecode come from the captions chunk itself, so they match
	 * what deserialize puts back into a rebuilt chunk.
	 */
	public CupertinoRepeaterHolder(long sequence, LiveStreamPacketizerWebVTTChunk captions)
	{
		this.sequence = sequence;
		this.chunkId = captions.getChunkIndex();
		this.captions = captions;
		this.timecode = captions.getStartTimecode();
		this.repeaterType = 20;
	}

	/**
	 * Reads a modified-UTF-8 string with a two byte length, as DataInputStream defines it. An
	 * empty string comes back as null, so callers see null rather than an empty value.
	 */
	private static String readString(DataInputStream dais) throws Exception
	{
		String ret = dais.readUTF();
		return ret.length() <= 0 ? null : ret;
	}

	/**
	 * Reads a four byte length, then that many bytes. A length larger than the bytes left throws
	 * EOFException, which deserialize turns into a null result. A length of 0 or below returns
	 * null and reads nothing more.
	 */
	private static byte[] readBytes(DataInputStream dais) throws Exception
	{
		int len = dais.readInt();
		if (len > dais.available())
			throw new EOFException();
		if (len <= 0)
			return null;
		byte[] ret = new byte[len];
		dais.readFully(ret);
		return ret;
	}

	/**
	 * Returns null after logging when any step fails, including a short buffer. Example: if the
	 * first two bytes give a header length of 32, the header occupies the next 32 bytes and any
	 * payload starts 34 bytes after off.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] data, int off, int len)
	{
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
		try
		{
			int pos = 0;
			int headerLen = BufferUtils.byteArrayToInt(data, off+pos, 2);
			pos += 2;
			// A header longer than the given range throws here, so the header stream below never
			// reaches past len.
			if (headerLen > len - pos)
				throw new EOFException();

			// The stream is bounded to the header bytes. A read past the header throws
			// EOFException instead of running into the payload.
			DataInputStream dais = new DataInputStream(new ByteArrayInputStream(data, off+pos, headerLen));
			pos += headerLen;

			// The version byte is skipped; every version is parsed the same way.
			dais.readByte(); // header version
			// readByte is signed, so all the case labels below fit in 0 to 127.
			repeaterHolder.repeaterType = dais.readByte();
			repeaterHolder.timecode = dais.readLong();
			repeaterHolder.sequence = dais.readLong();
			repeaterHolder.chunkId = dais.readInt();

			byte[] bytes;
			switch (repeaterHolder.repeaterType)
			{
				case 1:
				case 11:
				case 14:
					repeaterHolder.streamMode = dais.readInt();
					repeaterHolder.videoCodec = dais.readInt();
					repeaterHolder.audioCodec = dais.readInt();
					repeaterHolder.encMethod = dais.readInt();
					repeaterHolder.encUrl = readString(dais);
					repeaterHolder.encRepeaterBytes = readBytes(dais);
					repeaterHolder.encIVBytes = readBytes(dais);
					repeaterHolder.encKeyFormat = readString(dais);
					repeaterHolder.encKeyFormatVersion = readString(dais);
					repeaterHolder.encPlayReadyHeader = readString(dais);
					repeaterHolder.originRepeaterContext = readString(dais);
					break;
				case 3:
				case 13:
				case 16:
					// TS tail: type, codec, key flag, data length and timecode90 come from the
					// header. The payload itself is everything after the header within the given
					// range.
					int type = dais.readByte();
					int codec = dais.readByte();
					boolean isKey = dais.readByte() != 0;
					int dataLen = dais.readInt();
					long timecode90 = dais.readLong();
					// The holder references data at off+pos for len-pos bytes without copying.
					repeaterHolder.holder = new CupertinoTSHolder(type, codec, data, off+pos, len-pos, repeaterHolder.timecode, timecode90);
					repeaterHolder.holder.setKey(isKey);
					repeaterHolder.holder.setDataLen(dataLen);
					break;
				case 5:
					repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
					bytes = readBytes(dais);
					if (bytes != null)
						repeaterHolder.codecInfoVideo.deserialize(bytes, 0, bytes.length);
					break;
				case 6:
					repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
					bytes = readBytes(dais);
					if (bytes != null)
						repeaterHolder.codecInfoAudio.deserialize(bytes, 0, bytes.length);
					break;
				case 20:
					// The captions chunk is rebuilt from the common header's chunk id and
					// timecode; the tail starts with the duration.
					LiveStreamPacketizerWebVTTChunk captions = new LiveStreamPacketizerWebVTTChunk(repeaterHolder.chunkId);
					captions.setStartTimecode(repeaterHolder.timecode);
					captions.setDuration(dais.readLong());
					int languageCount = dais.readInt();
					for (int i=0; i<languageCount; i++)
					{
						String languageKey = dais.readUTF();
						int entryCount = dais.readInt();
						List<TimedTextWebVTT> entries = new ArrayList<TimedTextWebVTT>();
						// Entries that deserialize to null are dropped, so a set can hold fewer
						// entries than entryCount.
						for (int j=0; j<entryCount; j++)
						{
							TimedTextWebVTT entry = TimedTextWebVTT.deserialize(readBytes(dais));
							if (entry != null)
								entries.add(entry);
						}
						// A language key that appears twice replaces the earlier set, because
						// renditions are kept in a map.
						captions.addRendition(languageKey, new TimedTextWebVTTDataSet(languageKey, entries));
					}
					repeaterHolder.captions = captions;
					break;
				case 100:
					repeaterHolder.repeaterMessage = dais.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			// Every exception, including runtime errors from the codec info deserializers, is
			// logged under the packetizer's logger and the whole item is discarded.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: ", e);
			repeaterHolder = null;
		}

		return repeaterHolder;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public LiveStreamPacketizerWebVTTChunk getCaptions()
	{
		return captions;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
