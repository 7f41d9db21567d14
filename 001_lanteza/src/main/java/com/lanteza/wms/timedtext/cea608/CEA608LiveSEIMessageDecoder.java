/*
 * Takes the SEI messages of each H.264 video packet from the stream it registered with in the
 * constructor. It hands every CEA-608 caption payload, with the packet's absolute timecode, to the
 * inherited parseCaption. A packet that has no captions and arrives at least the inherited idle
 * time after the last caption flushes the decoder.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

/**
 * Decodes the CEA-608 captions carried in the SEI messages of a live H.264 stream. It listens to
 * the stream's video frames from its creation.
 */
public class CEA608LiveSEIMessageDecoder extends CEA608LiveAMFDecoder implements IMediaStreamH264SEINotify
{
	public CEA608LiveSEIMessageDecoder(IMediaStream stream)
	{
		super(stream);
		if (stream != null)
			stream.addVideoH264SEIListener(this);
	}

	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages seiMessages)
	{
		long timecode = packet.getAbsTimecode();
		boolean hadCaptions = false;
		if (seiMessages != null)
		{
			for (int i = 0; i < seiMessages.getMessageCount(); i++)
			{
				H264SEIMessage message = seiMessages.getMessage(i);
				if (!CEA608SEIMessageUtils.isCEA608Message(message))
					continue;
				// The copy gives parseCaption an array that holds only this message and starts at
				// index 0.
				byte[] payload = new byte[message.getLen()];
				System.arraycopy(message.getBuffer(), message.getOffset(), payload, 0, payload.length);
				parseCaption(timecode, payload);
				hadCaptions = true;
			}
		}
		// A lastCaptionTime of -1 stops the flush; e.g. with a last caption at 10000 and an idle
		// time of 2000, a caption-free packet at 12000 or later flushes.
		if (!hadCaptions && lastCaptionTime != -1 && timecode >= lastCaptionTime + idleTimeToFlushDecoder)
			flush(timecode);
	}
}
