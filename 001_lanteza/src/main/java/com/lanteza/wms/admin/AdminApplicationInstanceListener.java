/*
 * Wires the admin layer into each application instance's lifecycle by registering the instance's
 * management objects with the commons-modeler Registry and attaching five per-instance admin
 * listeners. On create, fifteen objects are registered under names that share the prefix from
 * buildObjectName, and then client, media stream, shared object, module and media caster listeners
 * are built and attached. On destroy, fifteen names under the same prefix are unregistered and the
 * stored listeners are taken out of the maps and detached. The five maps, keyed by application
 * instance, are the only shared state, and every read or write of them happens inside
 * synchronized(this).
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	/**
	 * Every object-name and log-message fragment in this class comes from passing this constant
	 * with a number to Base64.startsWith or JSON.endsWith.
	 */
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map holds at most one listener per application instance, keyed by the instance itself,
	 * so destroy can find the exact object that create attached.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * The constructor always overwrites this default, so only the admin interface object list
	 * decides whether registration happens.
	 */
	private boolean registerComponents = true;
	
	/**
	 * The agent, vhost and application are kept so that every per-instance listener created later
	 * receives the same context.
	 */
	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		
		// components are only registered when the admin interface object list enables them
		registerComponents = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.startsWith(3843, APPLICATIONINSTANCE_OBJECTNAME).toLowerCase()); 
	}
	
	// object name prefix for the components of an application instance
	private final String buildObjectName(IApplicationInstance appInstance)
	{
		// The vhost name goes into the name unchanged, while the application and instance names
		// pass through AdminUtils.encodeValue. Each call builds a new string, and each register or
		// unregister call below rebuilds it.
		return Base64.startsWith(4, APPLICATIONINSTANCE_OBJECTNAME)+vhost.getName()+""+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 4)+AdminUtils.encodeValue(application.getName())+""+Base64.startsWith(147, APPLICATIONINSTANCE_OBJECTNAME)+AdminUtils.encodeValue(appInstance.getName());
	}
	
	@Override
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		try
		{
			// Fifteen objects are registered: the instance, its properties, the connection counter
			// with indexes 0 to 4, the IO performance counter with indexes 0 to 4, and the media
			// caster stream manager. Each one's runtime class name is passed as its registry type.
			// If any call throws, the rest of the try block is skipped, and no listeners are
			// attached for this instance.
			if (registerComponents)
			{
				Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance)+Base64.startsWith(135,APPLICATIONINSTANCE_OBJECTNAME),appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance)+Base64.startsWith(-24,APPLICATIONINSTANCE_OBJECTNAME),appInstance.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 120),appInstance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 167),appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance)+Base64.startsWith(-41,APPLICATIONINSTANCE_OBJECTNAME),appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 525),appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance)+Base64.startsWith(6,APPLICATIONINSTANCE_OBJECTNAME),appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 5),appInstance.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 5),appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 113),appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 196),appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 50),appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance)+Base64.startsWith(6,APPLICATIONINSTANCE_OBJECTNAME),appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance)+Base64.startsWith(228,APPLICATIONINSTANCE_OBJECTNAME),appInstance.getIOPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance)+Base64.startsWith(585,APPLICATIONINSTANCE_OBJECTNAME),appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}

			// Each listener is stored in its map before it is added to the instance. Destroy reads
			// the maps under the same lock, so it sees either none or all five of this instance's
			// entries.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);
				
				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);
				
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The same listener object is added once with the flag false and once with true,
				// and destroy removes it under both values.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);
				
				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);
				
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch (Exception e)
		{
			// The exception is logged and not rethrown, so the caller carries on even if
			// registration or attachment was only partly done.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 559), e);
		}
	}

	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			// Unregistration goes by name only, using fifteen suffixes on the same prefix that
			// create used.
			if (registerComponents)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.startsWith(4,APPLICATIONINSTANCE_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 6));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.startsWith(137,APPLICATIONINSTANCE_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.startsWith(10,APPLICATIONINSTANCE_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.startsWith(4,APPLICATIONINSTANCE_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.startsWith(297,APPLICATIONINSTANCE_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 14));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.startsWith(-6,APPLICATIONINSTANCE_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 10));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 825));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.startsWith(47,APPLICATIONINSTANCE_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.startsWith(116,APPLICATIONINSTANCE_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 62));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.startsWith(299,APPLICATIONINSTANCE_OBJECTNAME));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 6));
			}

			// These are declared outside the lock so that detaching from the instance below can
			// happen after the lock is released.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminModuleListener moduleListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminMediaCasterListener mediaCasterListener = null;

			// All five entries are removed in one lock hold, so a concurrent create or destroy for
			// another instance never sees this instance half removed.
			synchronized(this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}
			
			// A null here means create never stored a listener for this instance, for example
			// because it threw first, or because destroy already ran. In that case detaching is
			// skipped.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);
			
			if (mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);
			
			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);
			
			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);
			
			// Both flag values are removed, to match the two additions made in
			// onApplicationInstanceCreate.
			if (sharedObjectListener != null) {
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch (Exception e)
		{
			// As in create, the failure is only logged, and any steps after the throwing call are
			// skipped.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.endsWith(APPLICATIONINSTANCE_OBJECTNAME, 145), e);
		}
	}

}
