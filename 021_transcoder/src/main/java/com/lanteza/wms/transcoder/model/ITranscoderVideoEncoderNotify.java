/*
 * Callbacks before and after encoding a frame for one destination video, each given the session
 * encode, the destination and the frame number.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderVideoEncoderNotify
{
	public void onBeforeEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameNumber);

	public void onAfterEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameNumber);
}
