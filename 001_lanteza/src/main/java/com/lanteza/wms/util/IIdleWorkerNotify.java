/*
 * Declares a listener that IdleWorkersUtil notifies as it starts and halts each worker.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker);
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker);
}
