package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * Finds the CEA-608 closed captions in the SEI messages of an H.264 frame: ITU-T T.35 user data
 * (payload type 4) that starts with ClosedCaptionCEA608Utils.SEI_STARTCODE and cc_data type 3.
 */
public class CEA608SEIMessageUtils
{
	public static final int SEI_PAYLOADTYPE_USERDATA = 4;

	public static boolean isCEA608Message(H264SEIMessage message)
	{
		if (message.getPayloadType() != SEI_PAYLOADTYPE_USERDATA)
			return false;
		return isCEA608Payload(message.getBuffer(), message.getOffset(), message.getLen());
	}

	public static boolean isCEA608Payload(byte[] buffer, int offset, int len)
	{
		byte[] startCode = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		if (buffer == null || len < startCode.length + 3)
			return false;
		for (int i = 0; i < startCode.length; i++)
		{
			if (buffer[offset + i] != startCode[i])
				return false;
		}
		return buffer[offset + startCode.length] == 3;
	}

	public static void removeCEA608Captions(H264SEIMessages seiMessages)
	{
		if (seiMessages == null)
			return;
		for (int i = seiMessages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCEA608Message(seiMessages.getMessage(i)))
			{
				seiMessages.removeMessage(i);
				seiMessages.setModified(true);
			}
		}
	}
}
