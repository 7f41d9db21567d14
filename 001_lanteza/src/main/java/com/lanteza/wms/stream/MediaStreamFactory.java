package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

// makes a stream of a stream type of the virtual host: an instance of the type's stream class, and of its
// player class where the type has one
public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int createIndex)
	{
		StreamItem item = streams.getVHost().getStreamTypes().getStreamDef(streamType);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: stream type not found: " + streamType);
			return null;
		}

		IMediaStream stream = null;
		try
		{
			stream = (IMediaStream) Class.forName(item.getClassBase()).newInstance();
			WMSProperties props = new WMSProperties();
			WMSProperties.cloneProperties(item.getProperties(), props);
			stream.init(streams, createIndex, props);
			stream.setStreamType(streamType);
			if (item.getClassPlay() != null)
			{
				IMediaStreamPlay player = (IMediaStreamPlay) Class.forName(item.getClassPlay()).newInstance();
				player.init(stream, streams);
				stream.setPlayer(player);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream[" + streamType + "]: " + e.toString());
			return null;
		}
		return stream;
	}
}
