/*
 * Names the application instance and stream that a live timed text provider serves.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * The live stream that a live timed text provider serves.
 */
public class TimedTextLiveContext implements ITimedTextContext
{
	public IApplicationInstance appInstance = null;
	public String streamName = null;

	public TimedTextLiveContext(IApplicationInstance appInstance, String streamName)
	{
		this.appInstance = appInstance;
		this.streamName = streamName;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
