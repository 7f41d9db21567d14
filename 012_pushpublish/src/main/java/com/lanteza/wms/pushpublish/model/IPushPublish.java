/*
 * Contract of a push publishing target. init gives it the application, source stream name and
 * stream, the settings of its profile and map entry, and the debug flag; connect and disconnect
 * start and stop it.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;

public interface IPushPublish
{
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> profileData, HashMap<String, String> allData, boolean debugLogging);
	public IPushPublishSession createPushPublishSession();
	public void connect();
	public void disconnect();
	public void setReconnectWaitTime(int reconnectWaitTime);
	public int getPushPublishType();
}
