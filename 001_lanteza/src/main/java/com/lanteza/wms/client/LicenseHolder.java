package com.lanteza.wms.client;

/**
 * The counting state of one licensed use (a transcoder, a DVR recorder, a packetizer of a
 * stream): whether a license counter took it in yet and whether it was granted.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean granted = false;

	public synchronized boolean isValid()
	{
		return grabbed && granted;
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
