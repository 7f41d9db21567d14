/*
 * Adds a callback that Server makes after its config step and before onServerCreate.
 */
package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}
