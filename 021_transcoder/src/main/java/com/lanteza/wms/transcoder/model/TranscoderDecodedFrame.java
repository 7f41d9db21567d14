package com.lanteza.wms.transcoder.model;

/**
 * A decoded frame on its way through scaler and encoders: its timecode and frame type and the
 * decoder and encoder buffer slots that hold it.
 */
public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	public long decoderNextFrame = 0;
	public long encoderNextFrame = 0;
}
