/*
 * Holds one DVR chunk: its raw bytes, its audio and video codec info, its start times in DVR, UTC
 * and packet time, its duration, bitrate and encryption info. serialize and deserialize turn it
 * into a flat, versioned byte layout and back, with the payload optional so that a header can be
 * stored on its own. deepCopy makes an independent copy and rebuilds the encryption holder by
 * running it through that holder's own serialize and deserialize. The setters store the given
 * references as they are.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * One stored DVR chunk: the chunk file's bytes and the header values read from (or written into) it.
 */
public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;

	private byte[] bytes = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private long dvrStart = 0;
	private long utcStart = 0;
	private long packetStart = 0;
	private long packetStart90 = 0;
	private int duration = 0;
	private int bitrate = 0;
	private DvrEncryptionInfoHolder encrypts = null;

	public DvrChunk()
	{
	}

	/**
	 * Nothing mutable is shared with the source: the byte array is cloned, the codec infos are
	 * deep-copied into new objects and the encryptions are rebuilt. Any part that is null in the
	 * source becomes null here, replacing what this chunk held before.
	 */
	public void deepCopy(DvrChunk chunk)
	{
		this.bytes = chunk.bytes == null ? null : chunk.bytes.clone();
		this.mediaInfoAudio = null;
		if (chunk.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(chunk.mediaInfoAudio);
		}
		this.mediaInfoVideo = null;
		if (chunk.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(chunk.mediaInfoVideo);
		}
		this.dvrStart = chunk.dvrStart;
		this.utcStart = chunk.utcStart;
		this.packetStart = chunk.packetStart;
		this.packetStart90 = chunk.packetStart90;
		this.duration = chunk.duration;
		this.bitrate = chunk.bitrate;
		this.encrypts = null;
		if (chunk.encrypts != null)
		{
			this.encrypts = new DvrEncryptionInfoHolder();
			this.encrypts.deserialize(chunk.encrypts.serialize());
		}
	}

	/**
	 * format: version(1), dvrStart(8), utcStart(8), packetStart(8), packetStart90(8), duration(4), bitrate(4),
	 * then length-prefixed video codec, audio codec, encryptions and chunk bytes (length 0 when absent).
	 * @param headerOnly leave the chunk bytes out
	 */
	public byte[] serialize(boolean headerOnly)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			dos.writeByte(1);
			dos.writeLong(dvrStart);
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			dos.writeInt(duration);
			dos.writeInt(bitrate);
			writeBlock(dos, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
			writeBlock(dos, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
			// An empty encryption holder is written as a zero-length block, so after deserialize
			// it comes back as null rather than as an empty holder.
			writeBlock(dos, encrypts == null || encrypts.isEmpty() ? null : encrypts.serialize());
			// With headerOnly the payload block has length 0, and a later deserialize leaves the
			// bytes null.
			writeBlock(dos, headerOnly ? null : bytes);
		}
		catch (Exception e)
		{
			// Nothing is thrown on failure; the error is logged and the bytes written before it
			// are returned.
			WMSLoggerFactory.getLogger(logClass).error("serialize", e);
		}
		return baos.toByteArray();
	}

	/**
	 * A block is a 4-byte big-endian length followed by the bytes, and null is written as length 0
	 * alone; a 5-byte array therefore takes 9 bytes, and both an empty and a null array read back
	 * as null.
	 */
	private static void writeBlock(DataOutputStream dos, byte[] block) throws java.io.IOException
	{
		if (block == null)
		{
			dos.writeInt(0);
			return;
		}
		dos.writeInt(block.length);
		dos.write(block);
	}

	private static byte[] readBlock(ByteBuffer buffer)
	{
		// A length of 0 or less yields null without consuming anything further; a length longer
		// than what remains makes buffer.get throw, and deserialize catches that.
		int len = buffer.getInt();
		if (len <= 0)
			return null;
		byte[] block = new byte[len];
		buffer.get(block);
		return block;
	}

	public void deserialize(byte[] data)
	{
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			// The fields must be read in exactly the order serialize writes them; the version byte
			// is skipped without being checked.
			buffer.get(); // version
			dvrStart = buffer.getLong();
			utcStart = buffer.getLong();
			packetStart = buffer.getLong();
			packetStart90 = buffer.getLong();
			duration = buffer.getInt();
			bitrate = buffer.getInt();

			byte[] block = readBlock(buffer);
			// Each optional part is reset to null before its block is read, so a zero-length block
			// clears any value left from earlier.
			mediaInfoVideo = null;
			if (block != null)
			{
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(block, 0, block.length);
			}

			block = readBlock(buffer);
			mediaInfoAudio = null;
			if (block != null)
			{
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(block, 0, block.length);
			}

			block = readBlock(buffer);
			encrypts = null;
			if (block != null)
			{
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(block);
			}

			bytes = readBlock(buffer);
		}
		catch (Exception e)
		{
			// On an exception nothing is thrown: the fields read before the failure keep their new
			// values and the rest keep what they held.
			WMSLoggerFactory.getLogger(logClass).error("deserialize", e);
		}
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}

	@Override
	public String toString()
	{
		return "{dvrStart:" + dvrStart + ", utcStart:" + utcStart + ", packetStart:" + packetStart + ", duration:" + duration + ", bitrate:" + bitrate + ", size:" + (bytes == null ? 0 : bytes.length) + "}";
	}
}
