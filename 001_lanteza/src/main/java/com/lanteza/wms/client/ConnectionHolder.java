package com.lanteza.wms.client;

/**
 * The counting state of one connection (an RTMP client, an RTP or HTTP session): whether a
 * counter took it in yet, whether it was granted, and its connection type, the index of the
 * per type counters.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean granted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	public synchronized boolean grabConnection(boolean granted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.granted = granted;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[] { grabbed, granted };
		grabbed = false;
		granted = false;
		return ret;
	}
}
