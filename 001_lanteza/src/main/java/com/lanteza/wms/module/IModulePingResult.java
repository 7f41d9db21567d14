/*
 * Receives a ping's outcome for a client: the ping id, a count, and whether it timed out.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long pingId, int pingCnt, boolean TimedOut);
}
