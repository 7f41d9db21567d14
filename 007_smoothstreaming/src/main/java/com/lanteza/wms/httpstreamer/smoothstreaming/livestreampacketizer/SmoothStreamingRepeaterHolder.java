/*
 * Converts one repeater item to and from bytes. serialize writes a fixed header (version, item
 * kind, track type, sequence, fragment id, start and end time), then kind-specific fields, then
 * patches the first two bytes with the header length; a sample's bytes are returned separately as
 * data. deserialize reverses this from one buffer in which the data directly follows the header,
 * and returns null on any read failure. createRepeaterMessage builds a message item without the
 * other fields.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;

/**
 * One item of a Smooth Streaming live repeater stream, for the audio (8) or video (9) track: fragment start (1), sample
 * (2), fragment header (3), fragment end (4), clear (5), PlayReady key info (6) or message (100). On the wire: a 2 byte
 * header length, the header, then a sample's bytes.
 */
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Track type, 8 for audio and 9 for video; in a header item it decides which media info is
	 * written and read back.
	 */
	private int type = 0;
	/**
	 * Item kind: serialize and deserialize switch on it, and kinds other than 2, 3, 6 and 100
	 * carry only the fixed header fields.
	 */
	private int repeaterType = 0;
	/**
	 * The repeater list sets this when the item is added, counting up from 0 within each list.
	 */
	private long sequence = 0;
	private long fragmentId = 0;
	/**
	 * Start and end are in 100ns units; getTimecode divides by 10000 to get milliseconds.
	 */
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	/**
	 * Only the kind and the message are set; the track type and times stay 0, so the serialized
	 * timecode is 0.
	 */
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String message)
	{
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.repeaterType = 100;
		repeaterHolder.repeaterMessage = message;
		return repeaterHolder;
	}

	/**
	 * The item's time in milliseconds (fragment start times are in 100ns units).
	 */
	public long getTimecode()
	{
		// Integer division drops the sub-millisecond rest: 123456789 becomes 12345 ms.
		return startTime / 10000;
	}

	private static void writeBytes(DataOutputStream dos, byte[] bytes) throws Exception
	{
		// Length-prefixed field: a 4 byte count, then the bytes. Null is written as count 0 with
		// no bytes, and readBytes turns a count of 0 back into null, so an empty array also comes
		// back as null.
		dos.writeInt(bytes == null ? 0 : bytes.length);
		if (bytes != null)
			dos.write(bytes);
	}

	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		// The count is checked against the bytes left before the array is allocated, so a corrupt
		// length raises EOFException instead of allocating a huge array; a count of 0 or less
		// yields null.
		int len = dis.readInt();
		if (len > dis.available())
			throw new EOFException();
		if (len <= 0)
			return null;
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized serialized = new SmoothStreamingRepeaterHolderSerialized();
		serialized.timecode = getTimecode();
		// The serialized packet type is 9 whatever the track type; the track type travels inside
		// the header.
		serialized.type = 9;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Holds the place of the header length, which is patched once the whole header is
			// written, since only then is its size known.
			dos.writeShort(0);
			// Header version 1; deserialize reads this byte and skips it.
			dos.writeByte(1);
			dos.writeByte(repeaterType);
			dos.writeByte(type);
			dos.writeLong(sequence);
			dos.writeLong(fragmentId);
			dos.writeLong(startTime);
			dos.writeLong(endTime);
			// The fixed part after the length is 1+1+1+8+8+8+8 = 35 bytes; the kind-specific
			// fields follow it.
			switch (repeaterType)
			{
				case 2:
					// A sample puts its type, timecode, frame type and composition offset in the
					// header and its bytes in data, so deserialize expects the data to follow the
					// header in the same buffer.
					dos.writeByte(mediaPacket.getType());
					dos.writeLong(mediaPacket.getTimecode());
					dos.writeInt(mediaPacket.getFrameType());
					dos.writeInt(mediaPacket.getCTTS());
					byte[] data = mediaPacket.getFragmentList().toByteArray();
					serialized.data = data;
					serialized.doffset = 0;
					serialized.dlen = data.length;
					break;
				case 3:
					PacketFragment headerData = fragmentHeader.getHeaderData();
					// Written as a 4 byte length followed by the bytes, the same layout writeBytes
					// uses, so readBytes can read it back.
					dos.writeInt(headerData.getLen());
					dos.write(headerData.getBuffer(), headerData.getOffset(), headerData.getLen());
					// Only the media info that matches the track type is written; the other one is
					// dropped.
					if (type == 8)
						writeBytes(dos, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
					else
						writeBytes(dos, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
					break;
				case 6:
					writeBytes(dos, playReadyKeyInfo == null ? null : playReadyKeyInfo.serialize());
					break;
				case 100:
					// writeUTF uses a 2 byte length prefix, so a message longer than 65535 encoded
					// bytes throws, and the item is logged as failed.
					dos.writeUTF(repeaterMessage);
					break;
			}
			dos.flush();
			byte[] header = baos.toByteArray();
			// Stores the array length minus the 2 length bytes. Example: a message "hello" gives 2
			// + 35 + 7 = 44 bytes, and 42 is stored.
			BufferUtils.intToByteArray(header.length - 2, header, 0, 2);
			serialized.header = header;
			serialized.hoffset = 0;
			serialized.hlen = header.length;
		}
		catch (Exception e)
		{
			// The error is logged and the object is still returned; when the failure comes before
			// the header is set, the header stays null.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize: ", e);
		}
		return serialized;
	}

	public static SmoothStreamingRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		try
		{
			// Reads the 2 byte header length and rejects a buffer too short to hold it before any
			// field is read.
			int headerLen = BufferUtils.byteArrayToInt(buffer, offset, 2);
			if (headerLen > len - 2)
				throw new EOFException();
			int dataPos = offset + 2 + headerLen;
			// The stream is bounded to the header, so the available check in readBytes counts only
			// the header bytes left.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, offset + 2, headerLen));
			dis.readByte(); // header version
			repeaterHolder.repeaterType = dis.readByte();
			repeaterHolder.type = dis.readByte();
			repeaterHolder.sequence = dis.readLong();
			repeaterHolder.fragmentId = dis.readLong();
			repeaterHolder.startTime = dis.readLong();
			repeaterHolder.endTime = dis.readLong();
			byte[] bytes;
			switch (repeaterHolder.repeaterType)
			{
				case 2:
					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					mediaPacket.setType(dis.readByte());
					mediaPacket.setTimecode(dis.readLong());
					mediaPacket.setFrameType(dis.readInt());
					mediaPacket.setCTTS(dis.readInt());
					// A sample header holds 35 fixed bytes plus 17 sample bytes, so headerLen is
					// 52 and dataPos is offset + 54; with len 1000 the sample gets the remaining
					// 946 bytes.
					int dataLen = offset + len - dataPos;
					byte[] data = new byte[dataLen];
					System.arraycopy(buffer, dataPos, data, 0, dataLen);
					// The data is copied out of the caller's buffer, so the item keeps no
					// reference to that buffer.
					mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, 0, dataLen));
					repeaterHolder.mediaPacket = mediaPacket;
					break;
				case 3:
					byte[] headerData = readBytes(dis);
					repeaterHolder.fragmentHeader = new SmoothStreamingFragmentHeader();
					// An empty header field comes back as a PacketFragment over a null array with
					// length 0.
					repeaterHolder.fragmentHeader.setHeaderData(new PacketFragment(headerData, 0, headerData == null ? 0 : headerData.length));
					bytes = readBytes(dis);
					if (bytes != null)
					{
						// The track type read earlier in the header decides which media info class
						// parses the bytes, matching serialize.
						if (repeaterHolder.type == 8)
							repeaterHolder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(bytes, 0, bytes.length);
						else
							repeaterHolder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(bytes, 0, bytes.length);
					}
					break;
				case 6:
					bytes = readBytes(dis);
					if (bytes != null)
						repeaterHolder.playReadyKeyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(bytes));
					break;
				case 100:
					repeaterHolder.repeaterMessage = dis.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			// Any parse error, including the EOF checks above, is logged and yields null instead
			// of a partly filled item.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: ", e);
			repeaterHolder = null;
		}
		return repeaterHolder;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	/**
	 * Only sample items (kind 2) get a packet from deserialize; other kinds leave it null.
	 */
	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
}
