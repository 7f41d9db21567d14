/*
 * Listener for entries of the virtual host list; VHostList calls one of these methods per listener
 * as an entry is created, updated or destroyed.
 */
package com.lanteza.wms.vhost;

public interface IVHostItemNotify
{
	public void onVHostItemCreate(VHostItem item);
	public void onVHostItemUpdate(VHostItem item);
	public void onVHostItemDestroy(VHostItem item);
}
