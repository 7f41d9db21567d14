/*
 * A named collection of shared objects with a read-write lock, a persistence setting and a storage
 * directory. getOrCreate and put add objects, remove and removeInternal drop them, and load reads
 * saved ones back. Listeners register here, and the notify methods mirror the ISharedObjectNotify
 * callbacks; SharedObject calls the connect and disconnect notifications.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import java.util.List;

public interface ISharedObjects
{
	public WMSReadWriteLock getLock();
	public int size();
	public ISharedObject get(String name);
	public ISharedObject getOrCreate(String name);
	public List<String> getObjectNames();
	public void put(String name, ISharedObject so);
	public ISharedObject removeInternal(String name);
	public void remove(String name);
	public boolean exists(String name);
	public boolean exists(ISharedObject so);
	public boolean isPersistent();
	public void setPersistent(boolean persistent);
	public void removeClient(IClient client);
	public void flush();
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify sharedObject);
	public void removeSharedObjectListener(ISharedObjectNotify sharedObject);
	public void notifySharedObjectCreate(ISharedObject so);
	public void notifySharedObjectDestroy(ISharedObject so);
	public void notifySharedObjectConnect(ISharedObject so, IClient client);
	public void notifySharedObjectDisconnect(ISharedObject so, IClient client);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
