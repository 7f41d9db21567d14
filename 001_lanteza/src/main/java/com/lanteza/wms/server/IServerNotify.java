/*
 * Lifecycle callbacks that Server sends to each registered listener as it starts up and shuts
 * down.
 */
package com.lanteza.wms.server;

public interface IServerNotify
{
	public void onServerCreate(IServer server);

	public void onServerInit(IServer server);

	public void onServerShutdownStart(IServer server);

	public void onServerShutdownComplete(IServer server);
}
