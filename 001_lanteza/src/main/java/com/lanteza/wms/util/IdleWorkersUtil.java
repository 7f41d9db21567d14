/*
 * Runs a group of IdleWorkerUtil daemon threads and spreads registered clients over them, placing
 * each new client on the worker that currently holds the fewest. Clients registered before start
 * wait in a pending list and are placed once start creates the workers; halt stops every worker
 * and forgets all clients. The setters take effect at the next start. Worker listeners are guarded
 * by their own lock and are called with a copy of the set, outside the instance lock.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The idle workers of a virtual host: a set of IdleWorkerUtil threads over which the idle
 * clients are spread, each client on the worker with the fewest clients.
 */
public class IdleWorkersUtil
{
	private int workerCount = 4;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	/**
	 * Which worker each placed client is on; register counts its values to find the least loaded
	 * worker.
	 */
	private Map<IIdleNotify, IdleWorkerUtil> clients = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleNotify> pendingClients = new ArrayList<IIdleNotify>();
	private Set<IIdleWorkerNotify> listeners = new HashSet<IIdleWorkerNotify>();

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public void start()
	{
		List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		synchronized(this)
		{
			// At least one worker is created, even when the worker count is zero or less.
			for (int i = 0; i < Math.max(workerCount, 1); i++)
			{
				// The settings are read here, so changing them after start only affects the next
				// start.
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, 0);
				worker.setMinimumWaitTime(minimumWaitTime);
				worker.setDaemon(true);
				workers.add(worker);
				created.add(worker);
			}
			for (IIdleNotify client : pendingClients)
				register(client);
			pendingClients.clear();
		}
		// Workers are started and listeners notified outside the instance lock, so registering and
		// unregistering clients is not blocked while listeners run.
		for (IdleWorkerUtil worker : created)
		{
			worker.start();
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerCreate(worker);
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> halted = null;
		synchronized(this)
		{
			halted = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			// Clients are dropped rather than moved back to pending, so they must register again
			// after a new start.
			clients.clear();
		}
		for (IdleWorkerUtil worker : halted)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerDestroy(worker);
		}
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// With no workers running, the client waits in pendingClients until start.
		if (workers.size() == 0)
			pendingClients.add(client);
		else
			register(client);
	}

	private void register(IIdleNotify client)
	{
		// Recounts clients per worker from the clients map on every call, so the cost grows with
		// the client count; a worker with no clients is absent from counts and counts as zero.
		Map<IdleWorkerUtil, Integer> counts = new HashMap<IdleWorkerUtil, Integer>();
		for (IdleWorkerUtil worker : clients.values())
			counts.put(worker, counts.containsKey(worker) ? counts.get(worker) + 1 : 1);
		IdleWorkerUtil least = null;
		int leastCount = Integer.MAX_VALUE;
		for (IdleWorkerUtil worker : workers)
		{
			int count = counts.containsKey(worker) ? counts.get(worker) : 0;
			// Strict less-than keeps the first worker in list order on a tie; e.g. counts {1, 0,
			// 0} pick the second worker.
			if (count < leastCount)
			{
				least = worker;
				leastCount = count;
			}
		}
		clients.put(client, least);
		// least is null only when workers is empty, which both callers rule out, one by checking
		// the list size and the other by creating the workers first.
		least.registerIdleClient(client);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		// Removes the client whether it is pending or placed; a client that was never registered
		// is ignored.
		pendingClients.remove(client);
		IdleWorkerUtil worker = clients.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private List<IIdleWorkerNotify> getListeners()
	{
		synchronized(listeners)
		{
			return new ArrayList<IIdleWorkerNotify>(listeners);
		}
	}
}
