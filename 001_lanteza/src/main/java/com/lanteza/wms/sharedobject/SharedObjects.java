/*
 * Keeps a registry of shared objects by name, guarded by a read-write lock, and tells registered
 * listeners when objects are created, destroyed, connected or disconnected. Lookups take the read
 * lock and changes take the write lock. removeClient, flush, getClientUpdates and disconnect first
 * copy the values under the read lock, then call each object with no lock held. Listener lists are
 * copied under their own monitor before each notification. When persistent, load walks storageDir
 * and registers an object for each matching file whose name is not already present.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Directory-walk callback that maps each matching file under the storage root to a shared
	 * object name. rootPath comes from the owner's storage dir at construction, so storageDir must
	 * be non-null before one is built, or new File throws.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String rootPath = "";
		int rootPathLength = 0;
		
		public FileProcessor(SharedObjects sharedObjects)
		{
			this.owner = sharedObjects;
			this.rootPath = (new File(owner.getStorageDir())).getPath();
			this.rootPathLength = rootPath.length();
		}
		
		public void onFile(File file)
		{
			if (!file.isFile())
				return;

			String filePath = file.getPath();
			if (filePath.endsWith(JSON.endsWith("", 7*41)))
			{
				try
				{
					// Cuts the root path and the separator after it. For example, a root of
					// /data/so (length 8) and a file /data/so/chat/roomABCD give chat/roomABCD,
					// and the next line then drops the last four characters to give chat/room.
					String fileName = filePath.substring(rootPathLength+1).replace("", "");
					String soName = fileName.substring(0, fileName.length()-4);
					
					// Objects already registered, for example by getOrCreate, are kept and not
					// reloaded from disk.
					if (owner.exists(soName))
						return;
				
					try
					{
						// owner.put registers the object under the write lock, sets its parent and
						// fires the create notification. A failing constructor is logged and that
						// file is skipped.
						SharedObject so = new SharedObject(soName, owner.persistent, owner.getStorageDir());
						owner.put(soName, so);
						so.setParent(owner);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.startsWith(59*59, ""),e);
					}									
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 19*13) ,e);
				}
			}
		}
		
	}
	
	/**
	 * Maps a name to its ISharedObject. It is only read or changed while holding lock.
	 */
	private Map objects = new HashMap();
	/**
	 * Passed to every SharedObject that getOrCreate or load creates.
	 */
	private boolean persistent = false;
	/**
	 * Guarded by synchronizing on the list itself, not by lock.
	 */
	private List listeners = new ArrayList();
	private String storageDir = null;
	
	/**
	 * Guards the objects map only. getLock exposes it so callers can hold it across several calls.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock(); 
	
	public SharedObjects()
	{
	}

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#size()
	 */
	public int size()
	{
		// If the body throws, the error is logged, the lock is released and 0 is returned.
		this.lock.readLock().lock();
		try
		{
			return objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.startsWith(-15-46, ""),e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}

		return 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#get(java.lang.String)
	 */
	public ISharedObject get(String name)
	{
		this.lock.readLock().lock();
		try
		{
			return (ISharedObject)objects.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.startsWith(24-46, ""),e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#getOrCreate(java.lang.String)
	 */
	public ISharedObject getOrCreate(String name)
	{
		// Lookup and insert run under one write lock, so concurrent callers with the same name get
		// the same instance. Unlike put, no create notification is fired.
		ISharedObject so = null;
		this.lock.writeLock().lock();
		try
		{
			so = (ISharedObject)objects.get(name);
			if (so == null)
			{
				so = new SharedObject(name, persistent, storageDir);
				objects.put(name, so);
				((SharedObject)so).setParent(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.startsWith(24-11, ""),e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}

		return so;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#getObjectNames()
	 */
	public List<String> getObjectNames()
	{
		List<String> names = new ArrayList<String>();

		this.lock.readLock().lock();
		try
		{
			names.addAll(objects.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.startsWith(13*27, ""),e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return names;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#put(java.lang.String, com.lanteza.wms.sharedobject.ISharedObject)
	 */
	public void put(String name, ISharedObject so)
	{
		// Replaces any existing object under that name with no destroy notification for it. The
		// parent is set and listeners are called after the lock is released, so callbacks run
		// unlocked.
		this.lock.writeLock().lock();
		try
		{
			objects.put(name, so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.startsWith(47*37, ""),e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		((SharedObject)so).setParent(this);
		
		notifySharedObjectCreate(so);
	}

	/**
	 * Returns the removed object, or null if the name was absent. It fires no notification; remove
	 * adds that.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject so = null;
		this.lock.writeLock().lock();
		try
		{
			so = (ISharedObject)objects.get(name);
			objects.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.endsWith("", 100-55),e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return so;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#remove(java.lang.String)
	 */
	public void remove(String name)
	{
		ISharedObject so = removeInternal(name);
		if (so != null)
			notifySharedObjectDestroy(so);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#exists(java.lang.String)
	 */
	public boolean exists(String name)
	{
		this.lock.readLock().lock();
		try
		{
			return objects.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.startsWith(88+62, ""),e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#exists(com.lanteza.wms.sharedobject.ISharedObject)
	 */
	public boolean exists(ISharedObject so)
	{
		this.lock.readLock().lock();
		try
		{
			// containsValue scans every entry and relies on the object's equals.
			return objects.containsValue(so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.startsWith(39+75, ""),e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#isPersistent()
	 */
	public boolean isPersistent()
	{
		return persistent;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#setPersistent(boolean)
	 */
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	/**
	 * Snapshot taken so that callers can iterate and call into objects without holding the read
	 * lock. Objects added or removed after the copy are not seen.
	 */
	private final List<ISharedObject> copyObjects()
	{
		List<ISharedObject> objectsCopy = new ArrayList<ISharedObject>();
		this.lock.readLock().lock();
		try
		{
			objectsCopy.addAll(objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.endsWith("", -46-47),e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return objectsCopy;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#removeClient(com.lanteza.wms.client.IClient)
	 */
	public void removeClient(IClient client)
	{
		for (Iterator i = copyObjects().iterator();i.hasNext();)
		{
			ISharedObject so = (ISharedObject)i.next();
			so.removeClient(client);
		}
	}
	
	public void flush()
	{
		for (Iterator i = copyObjects().iterator();i.hasNext();)
		{
			ISharedObject so = (ISharedObject)i.next();
			so.flush();
		}
	}


	public void getClientUpdates(IClient client)
	{
		for (Iterator i = copyObjects().iterator();i.hasNext();)
		{
			// The cast requires every registered object to be a SharedObject; any other
			// ISharedObject in the map makes this throw ClassCastException.
			SharedObject so = (SharedObject)i.next();
			so.getClientUpdates(client);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#disconnect(com.lanteza.wms.client.IClient)
	 */
	public void disconnect(IClient client)
	{
		for (Iterator i = copyObjects().iterator();i.hasNext();)
		{
			ISharedObject so = (ISharedObject)i.next();
			so.disconnect(client);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#addSharedObjectListener(com.lanteza.wms.sharedobject.ISharedObjectNotify)
	 */
	public void addSharedObjectListener(ISharedObjectNotify sharedObject)
	{
		synchronized (listeners)
		{
			listeners.add(sharedObject);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#removeSharedObjectListener(com.lanteza.wms.sharedobject.ISharedObjectNotify)
	 */
	public void removeSharedObjectListener(ISharedObjectNotify sharedObject)
	{
		synchronized (listeners)
		{
			listeners.remove(sharedObject);
		}
	}
	
	public void notifySharedObjectCreate(ISharedObject so)
	{
		// Copying under the monitor lets a callback add or remove listeners without disturbing
		// this loop. An exception from one listener is not caught, so it skips the remaining
		// listeners.
		ArrayList<ISharedObjectNotify> listenerCopies = null;
		synchronized (listeners)
		{
			listenerCopies = new ArrayList<ISharedObjectNotify>(listeners); 
		}

		for (ISharedObjectNotify listener : listenerCopies)
		{
			listener.onSharedObjectCreate(so);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> listenerCopies = null;
		synchronized (listeners)
		{
			listenerCopies = new ArrayList<ISharedObjectNotify>(listeners); 
		}

		for (ISharedObjectNotify listener : listenerCopies)
		{
			listener.onSharedObjectDestroy(so);
		}
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listenerCopies = null;
		synchronized (listeners)
		{
			listenerCopies = new ArrayList<ISharedObjectNotify>(listeners); 
		}

		for (ISharedObjectNotify listener : listenerCopies)
		{
			listener.onSharedObjectConnect(so, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listenerCopies = null;
		synchronized (listeners)
		{
			listenerCopies = new ArrayList<ISharedObjectNotify>(listeners); 
		}

		for (ISharedObjectNotify listener : listenerCopies)
		{
			listener.onSharedObjectDisconnect(so, client);
		}
	}
	
	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}
	
	public void load()
	{
		// Non-persistent registries load nothing. Otherwise the walk needs storageDir set, because
		// FileProcessor and new File both use it.
		if (!persistent)
			return;
		
		SharedObjects.FileProcessor fp = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), fp);
		
	}
}
