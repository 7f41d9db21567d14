/*
 * Callbacks a ConnectionCounter makes when it accepts, rejects (with a reason code) or disconnects
 * a held connection, with a date and stamp.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long stamp);
	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long stamp);
	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean isConnectionGranted, Date date, long stamp);
}
