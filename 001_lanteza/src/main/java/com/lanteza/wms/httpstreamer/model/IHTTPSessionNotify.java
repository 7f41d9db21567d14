/*
 * Callback contract for session create and destroy events; HTTPStreamerSessions calls the destroy
 * method on sessions that implement it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

public interface IHTTPSessionNotify
{
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
}
