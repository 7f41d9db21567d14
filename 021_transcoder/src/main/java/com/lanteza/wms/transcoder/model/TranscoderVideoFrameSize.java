package com.lanteza.wms.transcoder.model;

import java.util.Arrays;

/**
 * The picture size that an encode asks the scaler for: width and height from the template (0 =
 * follow the source), how the source is fit into it, the crop or source rectangle, the pixel
 * format and the number that both sides are rounded to. Encodes that ask for the same size
 * share one scaled picture, so it is a map key.
 */
public class TranscoderVideoFrameSize
{
	private int width = 0;
	private int height = 0;
	private int fitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	private int[] crop = null;
	private int[] srcRect = null;
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int round = 2;

	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.crop = crop;
		this.srcRect = srcRect;
		this.fourcc = fourcc;
		this.round = round;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public int getRound()
	{
		return round;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TranscoderVideoFrameSize))
			return false;
		TranscoderVideoFrameSize other = (TranscoderVideoFrameSize)obj;
		return width == other.width && height == other.height && fitMode == other.fitMode && fourcc == other.fourcc && round == other.round
				&& Arrays.equals(crop, other.crop) && Arrays.equals(srcRect, other.srcRect);
	}

	@Override
	public int hashCode()
	{
		return ((((width * 31 + height) * 31 + fitMode) * 31 + fourcc) * 31 + round) * 31 + Arrays.hashCode(crop) * 7 + Arrays.hashCode(srcRect);
	}

	@Override
	public String toString()
	{
		return "{TranscoderVideoFrameSize: " + width + "x" + height + " fitMode:" + fitMode + " crop:" + Arrays.toString(crop) + " srcRect:" + Arrays.toString(srcRect) + " fourcc:" + fourcc + " round:" + round + "}";
	}
}
