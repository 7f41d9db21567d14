/*
 * Adds the sound fields after the base's version and revision, 16 bytes of them. A pre-formatted
 * description is written from its copied bytes alone, with no fields added. parse reads the same
 * layout from a whole entry that starts with the 16-byte entry header. equals and hashCode combine
 * the sound fields with the base's version, revision and raw bytes.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * The sound description fields of an audio sample description: vendor, channel count, sample size, compression
 * id, packet size and the sample rate (16.16 fixed point).
 */
public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	/**
	 * Bytes the sound fields take: vendor 4, four 2-byte fields and the 4-byte sample rate.
	 */
	private static int baseSize = 16;

	private int vendor = 0;
	private int audioChannelCount = 2;
	private int audioSampleSize = 16;
	private int compressionId = 0;
	private int packetSize = 0;
	private int audioSampleRate = 0;

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	@Override
	public byte[] getBytes()
	{
		if (super.isPreFormatted())
			return super.getBytes();
		byte[] audioCodecBytes = new byte[getSize()];
		int offset = 0;
		System.arraycopy(super.getBytes(), 0, audioCodecBytes, offset, super.getSize());
		offset += super.getSize();
		BufferUtils.intToByteArray(vendor, audioCodecBytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannelCount, audioCodecBytes, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(audioSampleSize, audioCodecBytes, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(compressionId, audioCodecBytes, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(packetSize, audioCodecBytes, offset, 2);
		offset += 2;
		// The integer rate goes in the high 16 bits with a zero fraction, so 44100 becomes
		// 0xAC440000. A rate above 65535 keeps only its low 16 bits.
		BufferUtils.longToByteArray(((long)audioSampleRate & 0xFFFF) << 16, audioCodecBytes, offset, 4);
		return audioCodecBytes;
	}

	@Override
	public int getSize()
	{
		// A pre-formatted description is sized by its copied bytes alone.
		return super.getSize() + (super.isPreFormatted() ? 0 : baseSize);
	}

	@Override
	public int parse(byte[] audioCodecBytes)
	{
		int offset = super.parse(audioCodecBytes);
		if (offset > 0)
		{
			// An entry too short for the sound fields yields 0, like the base's result for a
			// too-short entry.
			if (audioCodecBytes.length < offset + baseSize)
				return 0;
			vendor = BufferUtils.byteArrayToInt(audioCodecBytes, offset);
			offset += 4;
			audioChannelCount = BufferUtils.byteArrayToInt(audioCodecBytes, offset, 2);
			offset += 2;
			audioSampleSize = BufferUtils.byteArrayToInt(audioCodecBytes, offset, 2);
			offset += 2;
			compressionId = BufferUtils.byteArrayToInt(audioCodecBytes, offset, 2);
			offset += 2;
			packetSize = BufferUtils.byteArrayToInt(audioCodecBytes, offset, 2);
			offset += 2;
			// Only the integer half of the 16.16 rate is read; the offset still skips all 4 bytes.
			audioSampleRate = BufferUtils.byteArrayToInt(audioCodecBytes, offset, 2);
			offset += 4;
		}
		return offset;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof QTWriterTrackCodecConfigAudio)
		{
			QTWriterTrackCodecConfigAudio that = (QTWriterTrackCodecConfigAudio)obj;
			// super.equals also requires the exact same class.
			if (audioChannelCount == that.audioChannelCount && audioSampleRate == that.audioSampleRate && audioSampleSize == that.audioSampleSize
					&& compressionId == that.compressionId && packetSize == that.packetSize && vendor == that.vendor)
				return super.equals(obj);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() + audioChannelCount * 31 + audioSampleRate;
	}
}
