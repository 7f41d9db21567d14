/*
 * Listener called with the push publishing id and source stream when a session is created or
 * destroyed.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

public interface IPushPublishSessionNotify
{
	public void onPushPublishSessionCreate(String pushPublishID, IMediaStream stream, IPushPublishSession session);
	public void onPushPublishSessionDestroy(String pushPublishID, IMediaStream stream, IPushPublishSession session);
}
