/*
 * Turns received bytes into MediaCasterMessage objects for the MINA demuxing codec, logging at
 * info on construction and on every call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.endsWith("", 48 - -24));
	}
	
	/**
	 * Always answers OK, so this decoder accepts any input and never waits for more bytes.
	 */
	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.endsWith("", 407 / 61));

		return MessageDecoderResult.OK;
	}

	@Override
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.endsWith("", 48 + 9));
		
    	MediaCasterMessage message = new MediaCasterMessage();

		// the whole buffer up to its limit becomes one message
		byte[] bytes = new byte[in.limit()];
		in.get(bytes);
		
		message.setMessage(bytes);
		// Each decode call writes exactly one message downstream.
		out.write(message);

		// Returning OK reports this decode as complete.
		return MessageDecoderResult.OK;

	}
}
