/*
 * Carries one event of a live MPEG-DASH repeater stream (start, end, packet, reset, codec info or
 * text message) and converts it to and from a compact binary form. Each constructor fixes the
 * repeater type and the fields that type uses. serialize writes a header made of a two-byte size,
 * a version byte, the type, the timecode and the sequence, then the type-specific fields, and
 * deserialize reads the same layout back. For packet events the AMF packet bytes are kept outside
 * the header in the serialized result, and deserialize expects them to follow the header directly.
 * Failures are logged rather than thrown.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

@SuppressWarnings("deprecation")
public class MPEGDashRepeaterHolder
{
	/**
	 * Type codes are written as one byte in the header; deserialize switches on them to decide
	 * which extra fields to read.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_MSG = 100;

	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private LiveStreamPacketizerPacketHolder packetHolder = null;
	private long sequence = 0;
	/**
	 * Set by the constructors but not written by serialize, so deserialized holders keep 0.
	 */
	private long chunkId = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private CencInfo encInfo = null;
	/**
	 * Written as an empty string when null, and an empty string read back becomes null again.
	 */
	private String originRepeaterContext;
	
	public MPEGDashRepeaterHolder()
	{
	}
	
	/**
	 * Start event; encInfo may be null, in which case a zero length is serialized in its place.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, String originRepeaterContext, CencInfo encInfo)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encInfo = encInfo;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}

	public MPEGDashRepeaterHolder(long sequence, long chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Packet event; the holder's timecode is copied from packetHolder, so a null packetHolder
	 * throws here.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId, LiveStreamPacketizerPacketHolder packetHolder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.packetHolder = packetHolder;
		this.timecode = packetHolder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}
	
	/**
	 * Reset event: only sequence and chunk id are set, and serialize adds no fields after the
	 * common header.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Maps a type code to a display label; codes outside the seven constants keep the default
	 * label assigned first.
	 */
	public static String repeaterTypeToString(int repeaterType)
    {
    	String repeaterTypeLabel = Base64.startsWith(15 * 51, "");
    	
    	switch(repeaterType)
    	{
    		case REPEATER_START:
    			repeaterTypeLabel = Base64.startsWith(98 + 39, "");
    			break;
    		case REPEATER_END:
    			repeaterTypeLabel = JSON.endsWith("", -45 - -3);
    			break;
    		case REPEATER_TS:
    			repeaterTypeLabel = Base64.startsWith(-7 - -18, "");
    			break;
    		case REPEATER_RESET:
    			repeaterTypeLabel = Base64.startsWith(5 * 31, "");
    			break;
    		case REPEATER_SETCODECINFOVIDEO:
    			repeaterTypeLabel = JSON.endsWith("", 9 * 25);
    			break;
    		case REPEATER_SETCODECINFOAUDIO:
    			repeaterTypeLabel = JSON.endsWith("", -28 - 38);
    			break;
    		case REPEATER_MSG:
    			repeaterTypeLabel = JSON.endsWith("", 23 - 14);
    			break;
    	}
    	
    	return repeaterTypeLabel;
    }

	public static MPEGDashRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder();
		
		try
		{
			// Buffers shorter than four bytes skip parsing and yield a holder with all defaults
			// rather than null.
			if (len >= 4)
			{
				// header starts with a two-byte size; packet data (if any) follows the header
				int hlen = 0;
				int hsize = BufferUtils.byteArrayToInt(buffer, offset + hlen, 2);
				hlen += 2;
				// hsize counts the header bytes after the size field; if they exceed what remains,
				// the error is logged and the default holder is returned, not null.
				if (hsize > len-hlen)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.startsWith(-55 - 61, "") + hsize + "" + len);
				}
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset + hlen, hsize);
					DataInputStream dis = new DataInputStream(bais);
					// From here hlen is the offset just past the header, e.g. 20 for an end event
					// (2 + 18).
					hlen += hsize;

					// Version byte; its value is read but not checked.
					dis.readByte();
					
					holder.repeaterType = dis.readByte();
					holder.timecode = dis.readLong();
					holder.sequence = dis.readLong();

					switch (holder.repeaterType)
					{
						case REPEATER_START:
							holder.streamMode = dis.readInt();
							holder.videoCodec = dis.readInt();
							holder.audioCodec = dis.readInt();
							holder.originRepeaterContext = dis.readUTF();
							if (holder.originRepeaterContext == null || holder.originRepeaterContext.length() <= 0)
								holder.originRepeaterContext = null;
							
							int elen = dis.readInt();
							if (elen > 0)
							{
								// A length larger than the bytes left in the header throws
								// EOFException, which the catch turns into a null result.
								if (elen > dis.available())
									throw new EOFException();
								byte[] ebuf = new byte[elen];
								dis.read(ebuf);
								holder.encInfo = CencInfo.deserialize(ebuf);
							}
							
							break;
						case REPEATER_END:
							break;
						case REPEATER_TS:
							
							// The packet timecode is read separately from the header timecode, in
							// the order serialize wrote them.
							long timecode = dis.readLong();
							byte type = dis.readByte();
							byte codec = dis.readByte();
							boolean isKey = dis.readByte() != 0;
							
							// Everything from the end of the header up to offset + len is taken as
							// the serialized AMF packet.
							int datalen = len - hlen;
							byte[] packetData = new byte[datalen];
							System.arraycopy(buffer, offset + hlen, packetData, 0, datalen);
							
							AMFPacket packet = AMFPacket.deserializePacket(packetData);
							holder.packetHolder = new LiveStreamPacketizerPacketHolder(packet, type, codec, false, timecode, 0);
							holder.packetHolder.setKey(isKey);
							break;
						case REPEATER_SETCODECINFOVIDEO:
							// The codec info object is created even when the length is 0, so a
							// zero length yields an empty object rather than null.
							holder.codecInfoVideo = new MediaCodecInfoVideo();
							int vlen = dis.readInt();
							if (vlen > 0)
							{
								if (vlen > dis.available())
									throw new EOFException();
								byte[] vbuf = new byte[vlen];
								dis.read(vbuf);
								holder.codecInfoVideo.deserialize(vbuf, 0, vlen);
							}
							break;
						case REPEATER_SETCODECINFOAUDIO:
							holder.codecInfoAudio = new MediaCodecInfoAudio();
							int alen = dis.readInt();
							if (alen > 0)
							{
								if (alen > dis.available())
									throw new EOFException();
								byte[] abuf = new byte[alen];
								dis.read(abuf);
								holder.codecInfoAudio.deserialize(abuf, 0, alen);
							}
							break;
						case REPEATER_MSG:
							holder.repeaterMessage = dis.readUTF();
							break;
					}
				}
			}			
		}
		catch (Exception e)
		{
			// Any read failure, including EOFException from a short header, discards the partly
			// filled holder.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.endsWith("", 50 - 40), e);
			holder = null;
		}
		
		return holder;
	}
	
	/**
	 * Builds a text message event; sequence, chunk id and timecode stay 0 and serialize as 0.
	 */
	public static MPEGDashRepeaterHolder createRepeaterMessage(String message)
	{
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder();
		repeaterHolder.setRepeaterType(MPEGDashRepeaterHolder.REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(message);
		return repeaterHolder;
	}
	
	/**
	 * The header bytes go in header/hoffset/hlen. For packet events only, the packet bytes go
	 * separately in data/doffset/dlen.
	 */
	public MPEGDashRepeaterHolderSerialized serialize()
	{
		MPEGDashRepeaterHolderSerialized serialized = new MPEGDashRepeaterHolderSerialized();
		serialized.timecode = timecode;
		serialized.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// placeholder for the header size, filled in once the header is written
			dos.writeShort(0);
			dos.writeByte(1);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);

			switch (repeaterType)
			{
				case REPEATER_START:
					// The serialized type is 9 for start, end, packet and codec info events; reset
					// and message events keep the repeater type assigned above.
					serialized.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					
					dos.writeUTF(originRepeaterContext != null ? originRepeaterContext : "");

					if (encInfo != null)
					{
						byte[] ebuf = encInfo.serialize();
						dos.writeInt(ebuf.length);
						dos.write(ebuf);
					}
					else
					{
						dos.writeInt(0);						
					}

					break;
				case REPEATER_END:
					serialized.type = 9;
					break;
				case REPEATER_TS:
					serialized.type = 9;
					
					dos.writeLong(this.packetHolder.getTimecode());
					
					dos.writeByte(this.packetHolder.getType());
					dos.writeByte(this.packetHolder.getCodec());
					dos.writeByte(this.packetHolder.isKey() ? 1 : 0);
					
					byte[] serializedPacket = this.packetHolder.getPacket().serializePacket();
					
					// If the packet serializes to null, no data fields are set and only the header
					// is returned.
					if (serializedPacket != null)
					{
						serialized.data = serializedPacket;
						serialized.doffset = 0;
						serialized.dlen = serializedPacket.length;
					}
					
					break;
				case REPEATER_RESET:
					break;
				case REPEATER_SETCODECINFOVIDEO:
					serialized.type = 9;
					if (codecInfoVideo != null)
					{
						// The size is written before the bytes so deserialize can check it against
						// the remaining header length.
						int slen = codecInfoVideo.getSerializeSize();
						dos.writeInt(slen);
						byte[] sbuf = new byte[slen];
						codecInfoVideo.serialize(sbuf, 0);
						dos.write(sbuf);
					}
					else
					{
						dos.writeInt(0);						
					}
					break;
				case REPEATER_SETCODECINFOAUDIO:
					serialized.type = 9;
					if (codecInfoAudio != null)
					{
						int slen = codecInfoAudio.getSerializeSize();
						dos.writeInt(slen);
						byte[] sbuf = new byte[slen];
						codecInfoAudio.serialize(sbuf, 0);
						dos.write(sbuf);
					}
					else
					{
						dos.writeInt(0);						
					}
					break;
				case REPEATER_MSG:
					// A null message makes writeUTF throw, and the catch below then leaves the
					// result without a header.
					dos.writeUTF(repeaterMessage);
					break;
			}
			
			byte[] buffer = baos.toByteArray();
			int alen = buffer.length;

			// Back-fills the size field with the total length minus its own two bytes; for
			// example, an end event is 20 bytes in total, so 18 is written.
			BufferUtils.intToByteArray(alen -2, buffer, 0, 2);
			
			serialized.header = buffer;
			serialized.hoffset = 0;
			serialized.hlen = alen;
		}
		catch (Exception e)
		{
			// The partly filled result is still returned, with type and timecode set but no
			// header.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.endsWith("", 92 + 23), e);
		}
		return serialized;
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

	/**
	 * These accessors expose packetHolder under a different name; only packet events fill it.
	 */
	public LiveStreamPacketizerPacketHolder getHolder()
	{
		return packetHolder;
	}

	public void setHolder(LiveStreamPacketizerPacketHolder packetHolder)
	{
		this.packetHolder = packetHolder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(long chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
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

	/**
	 * There is no setter; encInfo is assigned only by the start constructor or by deserialize.
	 */
	public CencInfo getEncInfo()
	{
		return encInfo;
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
