/*
 * Passed to NetConnection.ping and kept with that ping's time and id.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long pingTime, int pingId, boolean isValidate);
}
