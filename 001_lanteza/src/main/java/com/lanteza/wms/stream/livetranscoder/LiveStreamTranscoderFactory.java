package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

/**
 * Makes the live stream transcoder of a published stream (LiveReceiver, for each name of the
 * application's transcoder list that the virtual host defines): creates it, tells the
 * application's transcoder listeners, loads its template and sets up its session.
 */
public class LiveStreamTranscoderFactory
{
	/**
	 * @return the transcoder, or null where its licence check refuses it
	 */
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem, int transcoderType)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		LiveStreamTranscoder liveStreamTranscoder = null;
		try
		{
			liveStreamTranscoder = new LiveStreamTranscoder();
		}
		catch (LicensingException e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).warn("LiveStreamTranscoderFactory.createInstance[" + appInstance.getContextStr() + "/" + stream.getName() + "]: " + e.getMessage());
			return null;
		}

		liveStreamTranscoder.setTranscoderType(transcoderType);
		appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		liveStreamTranscoder.init(stream.getName(), stream, stream.getExt(), appInstance, liveStreamTranscoderItem);
		appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		return liveStreamTranscoder;
	}
}
