/*
 * Per-thread state reset; ThreadPool calls clear on its worker threads that implement this after
 * every task.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void reset();
	public void clear();
}
