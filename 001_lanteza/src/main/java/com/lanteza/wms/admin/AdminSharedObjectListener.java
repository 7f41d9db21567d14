/*
 * Exposes shared objects as managed beans in the default Apache Commons Modeler registry. Each
 * object is registered when it is created and unregistered when it is destroyed. Both steps happen
 * only if the server's admin interface object list holds this listener's lowercase key, which is
 * checked once in the constructor. The object name is rebuilt from the vhost, application,
 * application instance and shared object on each call, so the destroy path can find what the
 * create path registered.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";

	@SuppressWarnings("unused")
	private AdminAgent agent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
	/**
	 * Starts true, is overwritten in the constructor and is read only by the create and destroy
	 * callbacks.
	 */
	private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		// Read once, so a later change to the server's admin object list has no effect on a
		// listener that already exists.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.startsWith(-51 - -15, "").toLowerCase());
	}
	
	private final String buildObjectName(ISharedObject so)
	{
		// The application, instance and shared-object names go through AdminUtils.encodeValue and
		// the vhost name does not; the persistence flag picks one of two segments, so a stored and
		// a temporary object with the same name get different names, and isPersistent and every
		// name must be the same at destroy as at create or the lookup misses.
		return Base64.startsWith(-33 - -16, "") + vhost.getName() + "" + JSON.endsWith("", 60 - -62) + AdminUtils.encodeValue(application.getName())
			+ "" + Base64.startsWith(439 / 136, "") + AdminUtils.encodeValue(applicationInstance.getName())
			+ "" + (so.isPersistent() ? Base64.startsWith(3 * 43, "") : JSON.endsWith("", 51 * 29))
			+ AdminUtils.encodeValue(so.getName());
	}
	
	public void onSharedObjectCreate(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				// The shared object itself is the bean, and its runtime class name is passed as
				// the type.
				Registry
					.getRegistry(null, null)
					.registerComponent(so, buildObjectName(so) + Base64.startsWith(-61 - -15, ""), so.getClass().getName());
			}
		}
		catch (Exception err)
		{
			// Failures are logged and swallowed, so the code that sent the notification never sees
			// them.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.startsWith(-39 - -4, ""), err);
		}
	}
	
	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				// This suffix must give the same text as the one appended in onSharedObjectCreate,
				// or the name will not match the registered bean.
				Registry
					.getRegistry(null, null)
					.unregisterComponent(buildObjectName(so) + JSON.endsWith("", 4 - -56));
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.endsWith("", 5 + 60), err);
		}
	}
	
	/**
	 * Connect and disconnect events leave the registry untouched.
	 */
	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{
		
	}
	
	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{
		
	}
}
