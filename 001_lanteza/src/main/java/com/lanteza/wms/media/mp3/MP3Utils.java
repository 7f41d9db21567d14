package com.lanteza.wms.media.mp3;

import com.lanteza.util.BufferUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

// MPEG audio (layers 1 to 3) frame headers
public class MP3Utils
{
	public static final int WAVE_FORMAT_MPEG = 0x50;
	public static final int WAVE_FORMAT_MPEGLAYER3 = 0x55;

	// the header at offset, decoded; null when there is none
	public static MP3HeaderData decodeHeader(byte[] buffer, int offset, long endPos)
	{
		if (offset < 0 || offset + 4 > endPos || offset + 4 > buffer.length)
			return null;
		byte[] headerBytes = new byte[4];
		System.arraycopy(buffer, offset, headerBytes, 0, 4);
		MP3HeaderData data = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, data);
		if (header == 0)
			return null;
		MP3BufferedDecoder.decodeHeader(header, 0, data);
		return data;
	}

	// the layer (1 to 3) of the frame at offset, -1 when there is none
	public static int getLayer(byte[] buffer, int offset, int length)
	{
		MP3HeaderData data = decodeHeader(buffer, offset, offset + length);
		return data == null ? -1 : data.h_layer;
	}

	// the MPEG-4 audio object type of a layer: 32, 33, 34
	public static int layerToObjectType(int layer)
	{
		return 31 + layer;
	}

	/**
	 * The offset of the first frame in buffer[offset..endPos) that another frame of the same kind follows; one
	 * whose size (bytes) or bit rate (kbit/s) equals hint comes first. -1 when there is none.
	 */
	public static int decodeFirstChunkMP3(byte[] buffer, int offset, long endPos, int hint)
	{
		for (int pass = hint > 0 ? 0 : 1; pass < 2; pass++)
		{
			for (int pos = offset; pos + 4 <= endPos; pos++)
			{
				MP3HeaderData data = decodeHeader(buffer, pos, endPos);
				if (data == null)
					continue;
				int frameSize = MP3BufferedDecoder.calculateFrameSize(data) + 4;
				if (frameSize <= 4)
					continue;
				if (pass == 0 && frameSize != hint && data.bitrate_instant() / 1000 != hint)
					continue;
				MP3HeaderData next = decodeHeader(buffer, pos + frameSize, endPos);
				if (next != null && next.h_version == data.h_version && next.h_layer == data.h_layer && next.h_sample_frequency == data.h_sample_frequency)
					return pos;
			}
		}
		return -1;
	}

	// the WAVEFORMATEX (little endian; MPEGLAYER3WAVEFORMAT for layer 3) of a frame header
	public static byte[] mp3FrameToWaveFormatEX(byte[] header)
	{
		MP3HeaderData data = header == null ? null : decodeHeader(header, 0, header.length);
		if (data == null)
			return null;
		boolean layer3 = data.h_layer == 3;
		byte[] wave = new byte[layer3 ? 30 : 18];
		BufferUtils.intToByteArray(layer3 ? WAVE_FORMAT_MPEGLAYER3 : WAVE_FORMAT_MPEG, wave, 0, 2, true);
		BufferUtils.intToByteArray(data.h_mode == 3 ? 1 : 2, wave, 2, 2, true);
		BufferUtils.intToByteArray(MP3BufferedDecoder.frequency(data), wave, 4, 4, true);
		BufferUtils.intToByteArray(data.bitrate_instant() / 8, wave, 8, 4, true);
		BufferUtils.intToByteArray(1, wave, 12, 2, true);
		BufferUtils.intToByteArray(0, wave, 14, 2, true);
		BufferUtils.intToByteArray(layer3 ? 12 : 0, wave, 16, 2, true);
		if (layer3)
		{
			BufferUtils.intToByteArray(1, wave, 18, 2, true);
			BufferUtils.intToByteArray(2, wave, 20, 4, true);
			BufferUtils.intToByteArray(MP3BufferedDecoder.calculateFrameSize(data) + 4, wave, 24, 2, true);
			BufferUtils.intToByteArray(1, wave, 26, 2, true);
			BufferUtils.intToByteArray(1393, wave, 28, 2, true);
		}
		return wave;
	}
}
