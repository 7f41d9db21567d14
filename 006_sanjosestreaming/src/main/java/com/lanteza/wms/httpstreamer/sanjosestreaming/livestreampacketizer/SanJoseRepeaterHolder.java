/*
 * Stands for one repeater message (start, end, TS data, reset, video or audio codec info, metadata
 * or text) and converts it to and from bytes. serialize writes a header that begins with a 2-byte
 * length and then holds a version byte, type, timecode, sequence and chunk id, followed by fields
 * for that type. For TS and metadata it returns the payload block next to the header instead of
 * inside it. deserialize reads the same layout and treats every byte after the header as payload.
 * Each typed constructor sets repeaterType, and that decides which fields serialize writes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes go on the wire as a single byte, so new codes must stay within byte range; 100
	 * fits.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;
	

	/**
	 * Which fields matter depends on repeaterType: holder for TS and METADATA, encUrl,
	 * encRepeaterBytes and originRepeaterContext for START, the codec infos for the two
	 * SETCODECINFO types, and repeaterMessage for MSG.
	 */
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String originRepeaterContext = null;
	
	public SanJoseRepeaterHolder()
	{}

	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.originRepeaterContext = originRepeaterContext;
		repeaterType = REPEATER_START;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		repeaterType = REPEATER_END;
	}

	/**
	 * The timecode is taken from holder, so holder must not be null.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		repeaterType = REPEATER_TS;
	}

	/**
	 * A reset carries only its sequence; chunkId and timecode stay 0.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		repeaterType = REPEATER_RESET;
	}

	/**
	 * Any code not listed keeps the default label set before the switch.
	 */
	public static String repeaterTypeToString(int type)
	{
		String res = Base64.startsWith(59 + 109, "");
		switch(type)
		{
		case REPEATER_START:
			res = Base64.startsWith(22 - 24, "");
			break;
			
		case REPEATER_END:
			res = Base64.startsWith(167 / 31, "");
			break;
			
		case REPEATER_TS:
			res = Base64.startsWith(3 - -7, "");
			break;
			
		case REPEATER_RESET:
			res = Base64.startsWith(37 * 7, "");
			break;
		
		case REPEATER_SETCODECINFOVIDEO:
			res = JSON.endsWith("", 29 * 57);
			break;
			
		case REPEATER_SETCODECINFOAUDIO:
			res = Base64.startsWith(-3 - -62, "");
			break;
			
		case REPEATER_METADATA:
			res = Base64.startsWith(116 - 97, "");
			break;
			
		case REPEATER_MSG:
			res = Base64.startsWith(55 * 23, "");
			break;
			
		}

		return res;
	}
	
	/**
	 * Returns null if reading throws. If len is under 4, or the stated header length runs past
	 * len, it logs where possible and returns an object with every field at its default (type 0)
	 * rather than null, so callers should check both.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] data, int off, int len)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();

		byte version = -1;
		
		try
		{
			if(len >= 4)
			{
				int pos = 0;
				// headerLen leaves out its own two bytes. For example, with len 100 and headerLen
				// 30 the header is read from off+2, and the payload starts at off+32 with 68
				// bytes.
				int headerLen = BufferUtils.byteArrayToInt(data, off+pos, 2);
				pos += 2;
				if(headerLen <= len - pos)
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(data, off+pos, headerLen);
					DataInputStream dais = new DataInputStream(bais);
					pos += headerLen;
					
					version = dais.readByte();
					repeaterHolder.repeaterType = dais.readByte();	
					repeaterHolder.timecode = dais.readLong();
					repeaterHolder.sequence = dais.readLong();
					repeaterHolder.chunkId = dais.readInt();
					
					byte codecConfig;
					switch(repeaterHolder.repeaterType)
					{
						case REPEATER_START:
							repeaterHolder.streamMode = dais.readInt();
							repeaterHolder.videoCodec = dais.readInt();
							repeaterHolder.audioCodec = dais.readInt();
							repeaterHolder.encUrl = dais.readUTF();
							// serialize writes "" for a null URL, so an empty string is turned
							// back into null here.
							if(repeaterHolder.encUrl != null && repeaterHolder.encUrl.length() <= 0)
								repeaterHolder.encUrl = null;
							// Read as a signed short; zero or a negative value leaves
							// encRepeaterBytes null.
							int arrayLen = dais.readShort();
							if(arrayLen > 0)
							{
								repeaterHolder.encRepeaterBytes = new byte[arrayLen];
								dais.read(repeaterHolder.encRepeaterBytes);
							}
							// The origin context is read only from version 2 headers, so version 1
							// input still parses.
							if(version >= 2)
							{
								repeaterHolder.originRepeaterContext = dais.readUTF();
								if(repeaterHolder.originRepeaterContext != null && repeaterHolder.originRepeaterContext.length() <= 0)
									repeaterHolder.originRepeaterContext = null;
							}

							break;
						case REPEATER_TS:
						case REPEATER_METADATA:
							// Reads the fields in the order serialize writes them: holder type
							// byte, duration, codec byte, key flag. The first and third bytes are
							// then passed to the SanJoseTSHolder constructor in that order.
							byte adtsHeaderType = dais.readByte();
							int duration = dais.readInt();
							byte bufferType = dais.readByte();
							codecConfig = dais.readByte();
							// The payload is everything after the header, from off+pos for len-pos
							// bytes.
							repeaterHolder.holder = new SanJoseTSHolder(adtsHeaderType, bufferType, data, off+pos, len-pos, repeaterHolder.timecode);
							repeaterHolder.holder.setKey(codecConfig != 0);
							repeaterHolder.holder.setDuration(duration);
							break;
						case REPEATER_END:
							break;
						case REPEATER_RESET:
							break;
						case REPEATER_SETCODECINFOVIDEO:
							repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
							int serializeSize = dais.readInt();
							// A size larger than the bytes left in the header throws EOFException,
							// which the catch below turns into a null result.
							if(serializeSize > dais.available())
								throw new EOFException();
							if(serializeSize > 0)
							{
								byte[] serializeBytes = new byte[serializeSize];
								dais.read(serializeBytes);
								repeaterHolder.codecInfoVideo.deserialize(serializeBytes, 0, serializeSize);
							}
							break;
						case REPEATER_SETCODECINFOAUDIO:
							repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
							serializeSize = dais.readInt();
							if(serializeSize > dais.available())
								throw new EOFException();
							if(serializeSize > 0)
							{
								byte[] serializeBytes = new byte[serializeSize];
								dais.read(serializeBytes);
								repeaterHolder.codecInfoAudio.deserialize(serializeBytes, 0, serializeSize);
							}
							break;
						case REPEATER_MSG:
							repeaterHolder.repeaterMessage = dais.readUTF();
							break;
					}
				}
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.startsWith(719 / 161, "").concat(String.valueOf(headerLen)).concat("").concat(String.valueOf(len)));
			}
		}
		catch (Exception e)
		{
			// Any read failure, including a header cut short, makes the whole result null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.startsWith(-18 - -16, ""), e);
			repeaterHolder = null;
		}
		
		return repeaterHolder;
	}

	/**
	 * Sequence, chunk id and timecode stay 0; only the type and text are set.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String msg)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(msg);
		return repeaterHolder;
	}
	
	/**
	 * Builds the header bytes and, for TS and METADATA, records the payload block as a separate
	 * reference. The serialized type becomes 9 for START, END, TS, METADATA and both codec-info
	 * messages, while RESET and MSG keep their own codes 4 and 100.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized repeaterHolder = new SanJoseRepeaterHolderSerialized();
		repeaterHolder.timecode = timecode;
		repeaterHolder.type = repeaterType;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);
			
			// Filled in with the real length once all fields are written.
			daos.writeShort(0);						// placeholder for header length
			
			// Version 2 means the origin context field after the START fields is always present.
			daos.writeByte(2);						// header version
			daos.writeByte(repeaterType);
			daos.writeLong(timecode);
			daos.writeLong(sequence);
			daos.writeInt(chunkId);
			
			switch(repeaterType)
			{
				case REPEATER_START:
					repeaterHolder.type = 9;
					daos.writeInt(streamMode);		// streamModeId
					daos.writeInt(videoCodec);		// videoCodec
					daos.writeInt(audioCodec);		// audioCodec
					// An empty string here reads back as null in deserialize.
					daos.writeUTF(encUrl!=null?encUrl:"");
					if(encRepeaterBytes!=null)		// encRepeaterBytes
					{
						// The length is written as a 2-byte value, and deserialize reads it back
						// as a signed short.
						daos.writeShort(encRepeaterBytes.length);
						daos.write(encRepeaterBytes);						
					}
					else
						daos.writeShort(0);	
					daos.writeUTF(originRepeaterContext!=null?originRepeaterContext:"");	
					break;
					
				case REPEATER_END:
					repeaterHolder.type = 9;
					break;
					
				case REPEATER_TS:
				case REPEATER_METADATA:
					repeaterHolder.type = 9; 
					daos.writeByte(holder.getType());
					daos.writeInt(holder.getDuration());
					daos.writeByte(holder.getCodec());
					daos.writeByte(holder.isKey()?1:0);
					// The payload is not written into the header stream; a receiver finds it right
					// after the hlen header bytes.
					repeaterHolder.data = holder.getBlock();
					repeaterHolder.doffset = holder.getOffset();
					repeaterHolder.dlen = holder.getLen();
					break;
					
				case REPEATER_RESET:
					break;
					
				case REPEATER_SETCODECINFOVIDEO:
					repeaterHolder.type = 9; 
					if(codecInfoVideo != null)
					{
						int serializeSize = codecInfoVideo.getSerializeSize();
						// The size prefix comes first so deserialize can check it against the
						// bytes left before allocating; a null codec info writes size 0.
						daos.writeInt(serializeSize);
						byte[] serializeBytes = new byte[serializeSize];
						codecInfoVideo.serialize(serializeBytes, 0);
						daos.write(serializeBytes);
					}
					else
						daos.writeInt(0);
					
					break;
					
				case REPEATER_SETCODECINFOAUDIO:
					repeaterHolder.type = 9; 
					if(codecInfoAudio != null)
					{
						int serializeSize = codecInfoAudio.getSerializeSize();
						daos.writeInt(serializeSize);
						byte[] serializeBytes = new byte[serializeSize];
						codecInfoAudio.serialize(serializeBytes, 0);
						daos.write(serializeBytes);
					}
					else
						daos.writeInt(0);
					
					break;
					
				case REPEATER_MSG:
					daos.writeUTF(repeaterMessage);
					break;
			}

			byte[] bytes = baos.toByteArray();
			int tmpLen = bytes.length;
			// Back-fills the length, not counting its own two bytes. An END message has 24 bytes
			// (2+1+1+8+8+4), so the field holds 22.
			BufferUtils.intToByteArray(tmpLen - 2, bytes, 0, 2);
			repeaterHolder.header = bytes;
			repeaterHolder.hoffset = 0;
			repeaterHolder.hlen = tmpLen;
			
		}
		catch (Exception e)
		{
			// On failure the result keeps timecode and type, but no header bytes are assigned to
			// it.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 1131 / 207), e);
		}
		
		return repeaterHolder;		
	}
	
	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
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

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext)
	{
		this.originRepeaterContext = originRepeaterContext;
	}
	
	
}
