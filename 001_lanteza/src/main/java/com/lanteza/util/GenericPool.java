package com.lanteza.util;

import java.util.LinkedList;
import java.util.function.Supplier;

/**
 * A pool of at most maxSize objects made by its factory on demand; acquire() hands out an idle one, makes a new one
 * while the pool is below its size, else waits until one is released.
 */
public class GenericPool<T>
{
	private Supplier<? extends T> factory = null;
	private int maxSize = 0;
	private LinkedList<T> idle = new LinkedList<T>();
	private int activeCount = 0;
	private int waitingCount = 0;

	public GenericPool(Supplier<? extends T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	public synchronized T acquire() throws InterruptedException
	{
		while (idle.isEmpty() && activeCount >= maxSize)
		{
			waitingCount++;
			try
			{
				wait();
			}
			finally
			{
				waitingCount--;
			}
		}
		T obj = idle.isEmpty() ? factory.get() : idle.removeFirst();
		activeCount++;
		return obj;
	}

	public synchronized void release(T obj)
	{
		activeCount--;
		idle.addFirst(obj);
		notify();
	}

	public synchronized int getActiveCount()
	{
		return activeCount;
	}

	public synchronized int getWaitingCount()
	{
		return waitingCount;
	}

	public int getMaxSize()
	{
		return maxSize;
	}
}
