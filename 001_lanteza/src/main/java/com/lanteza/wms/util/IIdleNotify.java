/*
 * Declares the callback an idle worker makes on a registered client, passing a timeout value.
 */
package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long idleTimeout);
}
