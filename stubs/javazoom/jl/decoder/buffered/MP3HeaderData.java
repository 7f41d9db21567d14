/*
 * Replacement for an outside library that no registry serves: the fields of one MPEG audio
 * frame header, as MP3BufferedDecoder decodes them. Written from its callers.
 */
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	/** 1 = MPEG-1, 0 = MPEG-2, 2 = MPEG-2.5 */
	public int h_version = 1;
	/** layer number: 1, 2 or 3 */
	public int h_layer = 3;
	public boolean h_protection = false;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public boolean h_padding = false;
	/** channel mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel */
	public int h_mode = 0;
	public int h_mode_extension = 0;

	private static final int[][][] BITRATES = {
		// MPEG-2 and 2.5, layers 1, 2, 3 (kbit/s)
		{{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}},
		// MPEG-1, layers 1, 2, 3
		{{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0},
		 {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0},
		 {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}},
	};

	/**
	 * The bit rate of this frame in bits per second.
	 */
	public int bitrate_instant()
	{
		return BITRATES[h_version == 1 ? 1 : 0][h_layer - 1][h_bitrate_index] * 1000;
	}
}
