/*
 * Listener told when the acceptor of a host port is created or destroyed, with its definitions
 * map.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map mapDefs);
	public void onAcceptorDestroy(HostPort hostPort, Map mapDefs);
}
