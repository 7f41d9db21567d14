/*
 * Registers each idle worker of one vhost in the default Commons Modeler registry when the worker
 * is created and unregisters it when it is destroyed. Both happen only when the server's admin
 * object list holds this listener's key, which is checked once in the constructor. The name is
 * built from the vhost name, fixed segments and the worker's index, and create and destroy rebuild
 * it the same way.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";

	@SuppressWarnings("unused")
	private AdminAgent agent = null;
    private IVHost vhost = null;
	private boolean enabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		// Checked once per vhost, when AdminVHostListener builds this listener in onVHostCreate.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 25 + 17).toLowerCase());
	}
	
	private final String buildObjectName(IdleWorkerUtil i)
	{
		// The worker's index is the only part that changes within one vhost, so two workers with
		// the same index would get the same name.
		return JSON.endsWith("", 50 - 29) + vhost.getName() + ""
			+ Base64.startsWith(22 + 32, "")
			+ Base64.startsWith(42 - -16, "") + i.getIndex();
	}

	public void onIdleWorkerCreate(IdleWorkerUtil i)
	{
		try
		{
			if (enabled)
			{
				// The worker itself is the bean, with its class name as the type.
				Registry
					.getRegistry(null, null)
					.registerComponent(i, buildObjectName(i), i.getClass().getName());
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.endsWith("", 21 + 29), err);
		}
	}
	
	public void onIdleWorkerDestroy(IdleWorkerUtil i)
	{
		try
		{
			if (enabled)
			{
				// No suffix is added, so the name here is exactly the one registered in
				// onIdleWorkerCreate.
				Registry
					.getRegistry(null, null)
					.unregisterComponent(buildObjectName(i));
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.startsWith(580 / 127, ""), err);
		}
	}
}
