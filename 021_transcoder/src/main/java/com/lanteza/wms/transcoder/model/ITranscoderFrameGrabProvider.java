/*
 * Takes frame grab requests for a receiver, either at the frame's size or at a width and height
 * given, and hands back the pending requests.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrab);

	public void grabFrame(ITranscoderFrameGrabResult frameGrab, int width, int height);

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
