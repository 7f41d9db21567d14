/*
 * Receives a grabbed picture as a TranscoderNativeVideoFrame through onGrabFrame.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}
