/*
 * Callbacks that tell listeners when a shared object is created or destroyed, or gains or loses a
 * client; SharedObject sends the connect and disconnect ones through its parent.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject sharedObject);
	public void onSharedObjectDestroy(ISharedObject sharedObject);
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client);
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client);
}
