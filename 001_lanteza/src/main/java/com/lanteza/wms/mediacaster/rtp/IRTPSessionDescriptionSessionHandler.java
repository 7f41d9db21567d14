/*
 * Lets a description provider report that its source connection dropped.
 */
package com.lanteza.wms.mediacaster.rtp;

public interface IRTPSessionDescriptionSessionHandler
{
	public void onDisconnect();
}
