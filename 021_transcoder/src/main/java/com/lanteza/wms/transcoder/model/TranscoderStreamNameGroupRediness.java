package com.lanteza.wms.transcoder.model;

/**
 * Collects whether every member of a name group knows the codec of what it sends; the group is
 * registered once it does.
 */
public class TranscoderStreamNameGroupRediness
{
	private boolean ready = true;

	public boolean isReady()
	{
		return ready;
	}

	public void setNotReady()
	{
		ready = false;
	}
}
