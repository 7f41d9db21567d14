/*
 * Hands out consecutive int ids, starting from the constructor's value, under a lock.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int startId)
	{
		this.mediaCasterId = startId;
	}

	public synchronized int incMediaCasterID()
	{
		return mediaCasterId++;
	}
}
