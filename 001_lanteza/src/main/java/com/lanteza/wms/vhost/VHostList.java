package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The virtual hosts the server knows by name (read from its vhosts list file), and the
 * listeners told when an entry is created, updated or removed.
 */
public class VHostList
{
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private Set<IVHostItemNotify> listeners = new HashSet<IVHostItemNotify>();

	public Map<String, VHostItem> getVHostMap()
	{
		return vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	private List<IVHostItemNotify> getListeners()
	{
		synchronized(listeners)
		{
			return new ArrayList<IVHostItemNotify>(listeners);
		}
	}

	public void notifyVHostItemCreate(VHostItem item)
	{
		for (IVHostItemNotify listener : getListeners())
			listener.onVHostItemCreate(item);
	}

	public void notifyVHostItemUpdate(VHostItem item)
	{
		for (IVHostItemNotify listener : getListeners())
			listener.onVHostItemUpdate(item);
	}

	public void notifyVHostItemDestroy(VHostItem item)
	{
		for (IVHostItemNotify listener : getListeners())
			listener.onVHostItemDestroy(item);
	}
}
