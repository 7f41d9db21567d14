/*
 * Replacement for an outside library that no registry serves: finds and decodes MPEG audio
 * (MP1/MP2/MP3) frame headers in byte buffers. Written from its callers.
 */
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	private static final int[][] FREQUENCIES = {
		{22050, 24000, 16000}, // MPEG-2
		{44100, 48000, 32000}, // MPEG-1
		{11025, 12000, 8000},  // MPEG-2.5
	};

	/**
	 * Returns the 32 bit header at the start of buf when it is a valid MPEG audio frame header, else 0.
	 */
	public static int syncHeader(byte syncMode, byte[] buf, MP3HeaderData data)
	{
		if (buf == null || buf.length < 4)
			return 0;
		int header = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		if ((header & 0xffe00000) != 0xffe00000)
			return 0;
		int version = (header >>> 19) & 3;
		int layer = (header >>> 17) & 3;
		int bitrateIndex = (header >>> 12) & 15;
		int frequency = (header >>> 10) & 3;
		if (version == 1 || layer == 0 || bitrateIndex == 15 || frequency == 3)
			return 0;
		return header;
	}

	/**
	 * Decodes a header that syncHeader accepted into data.
	 */
	public static void decodeHeader(int header, int syncMode, MP3HeaderData data)
	{
		int version = (header >>> 19) & 3;
		data.h_version = version == 3 ? 1 : (version == 2 ? 0 : 2);
		data.h_layer = 4 - ((header >>> 17) & 3);
		data.h_protection = ((header >>> 16) & 1) == 0;
		data.h_bitrate_index = (header >>> 12) & 15;
		data.h_sample_frequency = (header >>> 10) & 3;
		data.h_padding = ((header >>> 9) & 1) != 0;
		data.h_mode = (header >>> 6) & 3;
		data.h_mode_extension = (header >>> 4) & 3;
	}

	public static int frequency(MP3HeaderData data)
	{
		return FREQUENCIES[data.h_version][data.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		if (data.h_layer == 1)
			return 384;
		if (data.h_layer == 3 && data.h_version != 1)
			return 576;
		return 1152;
	}

	/**
	 * The length of the frame in bytes after its 4 byte header (the callers add the header: RTPDePacketizerRFC2250MP3,
	 * ShoutCastDecoder, RTPDePacketizerMPEGTS).
	 */
	public static int calculateFrameSize(MP3HeaderData data)
	{
		int bitrate = data.bitrate_instant();
		int frequency = frequency(data);
		if (frequency == 0)
			return 0;
		if (data.h_layer == 1)
			return (12 * bitrate / frequency + (data.h_padding ? 1 : 0)) * 4 - 4;
		int size = samples_per_frame(data) / 8 * bitrate / frequency;
		return size + (data.h_padding ? 1 : 0) - 4;
	}
}
