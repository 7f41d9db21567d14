package com.lanteza.wms.transcoder.model;

/**
 * A frame size that encodes asked for, with the size it comes to once the source size is known
 * and the index of the scaler buffer that the native library made for it.
 */
public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	private long actualWidth = 0;
	private long actualHeight = 0;
	private long frameIndex = -1;

	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	/**
	 * Works out the encoded picture size from the source picture size: the source area is the
	 * source rectangle or the source less the crop (left, top, right, bottom); fit width and fit
	 * height keep its aspect ratio, match source keeps its size, the other modes take the asked
	 * size. A side that the template leaves at 0 follows the source. Both sides are rounded
	 * down to the codec's multiple.
	 */
	public void calculateActualSize(long srcWidth, long srcHeight)
	{
		int[] srcRect = videoFrameSize.getSrcRect();
		int[] crop = videoFrameSize.getCrop();
		if (srcRect != null && srcRect[2] > 0 && srcRect[3] > 0)
		{
			srcWidth = srcRect[2];
			srcHeight = srcRect[3];
		}
		else if (crop != null)
		{
			srcWidth = Math.max(1, srcWidth - crop[0] - crop[2]);
			srcHeight = Math.max(1, srcHeight - crop[1] - crop[3]);
		}

		long width = videoFrameSize.getWidth();
		long height = videoFrameSize.getHeight();
		switch (videoFrameSize.getFitMode())
		{
			case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
				if (width <= 0)
					width = srcWidth;
				height = (srcHeight * width) / srcWidth;
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
				if (height <= 0)
					height = srcHeight;
				width = (srcWidth * height) / srcHeight;
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
				width = srcWidth;
				height = srcHeight;
				break;
			default:
				if (width <= 0)
					width = srcWidth;
				if (height <= 0)
					height = srcHeight;
				break;
		}

		int round = Math.max(1, videoFrameSize.getRound());
		actualWidth = Math.max(round, width - (width % round));
		actualHeight = Math.max(round, height - (height % round));
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	@Override
	public String toString()
	{
		return "{TranscoderVideoFrameSizeHolder: " + videoFrameSize + " actual:" + actualWidth + "x" + actualHeight + " frameIndex:" + frameIndex + "}";
	}
}
