/*
 * Hands out connection ids counting up from startId; synchronized, so concurrent callers never get
 * the same id.
 */
package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int startId)
	{
		this.netConnectionId = startId;
	}

	public synchronized int incNetConnectionID()
	{
		return netConnectionId++;
	}
}
