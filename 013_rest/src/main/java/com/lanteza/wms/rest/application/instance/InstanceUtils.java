/*
 * Static helpers that find a live media stream in an application instance by exact name and
 * direction, and map a numeric protocol code to a connection prefix string.
 */
package com.lanteza.wms.rest.application.instance;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class InstanceUtils
{
	/**
	 * Returns the first stream that matches the name and is a play stream, or null when there is
	 * no stream map or no match, and appInstance itself must not be null.
	 */
	public static IMediaStream getOutgoingStreamByName(IApplicationInstance appInstance, String streamName)
	{
		IMediaStream stream = null;
		MediaStreamMap streamTable = appInstance.getStreams();
		if (streamTable != null)
		{
			for (IMediaStream targetStream : streamTable.getStreams())
			{
				if (targetStream.getName().equals(streamName) && targetStream.isPlay())
				{
					stream = targetStream;
					break;
				}
			}
		}
		return stream;
	}

	/**
	 * Mirrors the method above but accepts only non-play streams, so one name shared by a play and
	 * a publish stream resolves differently in each.
	 */
	public static IMediaStream getIncomingStreamByName(IApplicationInstance appInstance, String streamName)
	{
		IMediaStream stream = null;
		MediaStreamMap streamTable = appInstance.getStreams();
		if (streamTable != null)
		{
			for (IMediaStream targetStream : streamTable.getStreams())
			{
				if (targetStream.getName().equals(streamName) && !targetStream.isPlay())
				{
					stream = targetStream;
					break;
				}
			}
		}
		return stream;
	}
	
	public static String getConnectPrefixFromProtocol(int protocol)
	{
		String prefix = null;
		
		switch (protocol)
		{
		// Code 0 returns null, while any unlisted code reaches the default and returns an empty
		// string, so callers see different values for the two cases.
		case 0:
			break;
		case 1:
			prefix = Utils.substring("61+7", 4- -64);
			break;
		case 3:
			prefix = Severity.subSequence(39- -21, "niso4");
			break;
		case 4:
			prefix = Utils.substring("", 559/84);
			break;
		case 33:
			prefix = Severity.subSequence(33*39, "");
			break;
		case 34:
			prefix = Utils.substring("", 380/107);
			break;
		default:
			prefix = "";
			break;
		}

		return prefix;
	}
	
	
}
