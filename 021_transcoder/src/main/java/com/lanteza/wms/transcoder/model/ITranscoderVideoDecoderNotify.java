/*
 * Callbacks before and after decoding, and before and after scaling, one source video frame. Each
 * is given the session video, the source video and the frame number, so a listener can pair the
 * before and after calls by frame number.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderVideoDecoderNotify
{
	public void onBeforeDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);

	public void onAfterDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);

	public void onBeforeScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);

	public void onAfterScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);
}
