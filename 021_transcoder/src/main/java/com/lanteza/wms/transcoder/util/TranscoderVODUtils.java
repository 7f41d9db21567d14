package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

public class TranscoderVODUtils
{
	/**
	 * @return a VOD transcoding session if the HTTP session asked for a transcoded rendition
	 * group, else null
	 */
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		String nameGroup = httpSession.getVODTranscodeNGRP();
		if (nameGroup == null)
			return null;
		return new TranscoderVODSession(appInstance, httpSession, nameGroup);
	}
}
