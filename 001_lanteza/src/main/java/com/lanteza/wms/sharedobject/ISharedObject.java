/*
 * Lets owners read a shared object's name and persistence, drop a client from it, and save it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObject
{
	public String getName();
	public boolean isPersistent();
	public void disconnect(IClient client);
	public void removeClient(IClient client);
	public void flush();
}
