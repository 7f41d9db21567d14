package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * One response written to a client: what the stream players put in it (by key), its size and
 * how many of its bytes have gone out to the network.
 */
public class ClientResponseTracker
{
	private Map<String, Object> info = new HashMap<String, Object>();
	long start = 0;
	long size = 0;
	long sent = 0;

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}

	public long getSize()
	{
		return size;
	}

	public long getSent()
	{
		return sent;
	}
}
