/*
 * Session record of one push publishing target: its implementation, source stream and profile,
 * plus its type and a context string for logs.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

public interface IPushPublishSession
{
	public IPushPublish getPushPublishImpl();
	public void setPushPublishImpl(IPushPublish pushPublishImpl);
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public void setProfile(String profile);
	public int getType();
	public String getContextStr();
}
