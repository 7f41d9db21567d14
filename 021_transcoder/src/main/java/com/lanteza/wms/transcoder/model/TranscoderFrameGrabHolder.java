package com.lanteza.wms.transcoder.model;

/**
 * A pending frame grab: who gets the frame and the size asked for (0 = the frame's own size).
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult frameGrab = null;
	public int width = 0;
	public int height = 0;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrab)
	{
		this.frameGrab = frameGrab;
	}

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrab, int width, int height)
	{
		this.frameGrab = frameGrab;
		this.width = width;
		this.height = height;
	}
}
