/*
 * Hooks that receive the session's open, idle and close events from NetConnection once set through
 * setIdleHandler.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection netConnection, IoSession session);
	public void onSessionOpened(INetConnection netConnection, IoSession session);
	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
