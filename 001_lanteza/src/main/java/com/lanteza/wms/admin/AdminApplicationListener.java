/*
 * Watches applications being created and destroyed on one vhost, and registers each application's
 * management objects with the commons-modeler Registry when the admin object list allows it. For
 * each created application it also builds an AdminApplicationInstanceListener, stores it in a map
 * keyed by the application and attaches it. That listener then handles each instance of the
 * application in the same way. On destroy, the names under the same prefix are unregistered, and
 * the stored instance listener is removed from the map under the lock and detached from the
 * application.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	/**
	 * The registry name fragments and log messages below are all derived from this constant by
	 * Base64.startsWith or JSON.endsWith with a number.
	 */
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Maps each application to the one instance listener attached to it, and is read and written
	 * only inside synchronized(this).
	 */
	private Map instanceListeners = new HashMap();
	/**
	 * This value is decided once in the constructor, so later changes to the server's admin object
	 * list do not affect a listener that already exists.
	 */
	private boolean registerComponents = true;

	/**
	 * The agent and vhost are handed on to every AdminApplicationInstanceListener this class
	 * creates.
	 */
	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		
		// components are only registered when the admin interface object list enables them
		registerComponents = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith(APPLICATION_OBJECTNAME, 4).toLowerCase()); 
	}
	
	// object name prefix for the components of an application
	private final String buildObjectName(IApplication application)
	{
		// The vhost name is used as it is, while the application name passes through
		// AdminUtils.encodeValue. AdminApplicationInstanceListener builds its own longer names in
		// the same way, adding the instance name.
		return JSON.endsWith(APPLICATION_OBJECTNAME, 265)+vhost.getName()+""+JSON.endsWith(APPLICATION_OBJECTNAME, 19)+AdminUtils.encodeValue(application.getName());
	}
	
	@Override
	public void onApplicationCreate(IApplication application)
	{
		try
		{
			if (registerComponents)
			{
				// Fourteen objects are registered under the prefix: the application, its
				// properties, and the connection and IO performance counters overall and at
				// indexes 0 to 4. If any call throws, the instance listener below is never
				// created.
				Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 93),application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application)+Base64.startsWith(228,APPLICATION_OBJECTNAME),application.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 6),application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 649),application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application)+Base64.startsWith(142,APPLICATION_OBJECTNAME),application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 3),application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 33),application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 227),application.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application)+Base64.startsWith(7,APPLICATION_OBJECTNAME),application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application)+Base64.startsWith(2115,APPLICATION_OBJECTNAME),application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 131),application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application)+Base64.startsWith(247,APPLICATION_OBJECTNAME),application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 3),application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 155),application.getIoPerformanceCounter(3).getClass().getName());
			}
			
			synchronized(this)
			{
				// A new instance listener is built per application and passed that application, so
				// its instance-level names and listeners are scoped to it.
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				instanceListeners.put(application, instanceListener);
				application.addApplicationInstanceListener(instanceListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.endsWith(APPLICATION_OBJECTNAME, 6), e);
		}
	}

	@Override
	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (registerComponents)
			{
				// Fourteen names under the application prefix are unregistered. Instance-level
				// components are handled separately by AdminApplicationInstanceListener when each
				// instance is destroyed.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, -4));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 93));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.startsWith(18,APPLICATION_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 8));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.startsWith(3,APPLICATION_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 1225));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, -24));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.startsWith(-82,APPLICATION_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.startsWith(5,APPLICATION_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 37));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.startsWith(5,APPLICATION_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.startsWith(-36,APPLICATION_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.startsWith(66,APPLICATION_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith(APPLICATION_OBJECTNAME, 9+20));
			}
			
			AdminApplicationInstanceListener instanceListener = null;

			synchronized(this)
			{
				// The map entry is removed under the lock, but the detach below runs outside it.
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			
			// The value is null if create failed before storing a listener, or if this application
			// was already destroyed. In that case there is nothing to detach.
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);
		}
		catch (Exception e)
		{
			// The exception is logged and swallowed, so an unregistration failure also skips the
			// removal of the instance listener.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.endsWith(APPLICATION_OBJECTNAME, 59), e);
		}
	}

}
