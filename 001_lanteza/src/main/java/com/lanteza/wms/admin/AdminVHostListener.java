/*
 * Runs the admin side of each vhost's lifecycle. onVHostCreate attaches an idle-worker listener.
 * onVHostInit registers the vhost and its parts with the default Commons Modeler registry: the
 * watchdog thread, IO scheduler, thread pools, IO and connection counters, properties and stream
 * type definitions. It then attaches application and acceptor listeners. onVHostShutdownComplete
 * unregisters those names and detaches all three listeners. Three maps keyed by vhost keep the
 * listeners so they can be removed later, and every change to the maps happens under this object's
 * monitor. Registration depends on the enabled flag, but creating and removing listeners does not.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

	/**
	 * Handed to every child listener this class creates.
	 */
	private AdminAgent agent = null;
	/**
	 * Raw maps from IVHost to the listener attached to it; an entry lives from onVHostCreate or
	 * onVHostInit until onVHostShutdownComplete removes it.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	/**
	 * Gates only the registry work in this class; each child listener reads its own flag.
	 */
	private boolean enabled = true;

	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.startsWith(34 - 41, "").toLowerCase());
	}
	
	private final String buildObjectName(IVHost vhost)
	{
		// The base name for every registration and unregistration below; each bean gets its own
		// suffix added to it.
		return JSON.endsWith("", 28 + 84) + vhost.getName();
	}

	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			// Runs even when enabled is false, since the idle-worker listener decides for itself
			// whether to register workers.
			synchronized(this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.endsWith("", 60 + 110), err);
		}
	}
	
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				// Computed once so that all eighteen fixed registrations and the per-stream ones
				// share the same base.
				String objName = buildObjectName(vhost);
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost, objName + JSON.endsWith("", 22 - -49), vhost.getClass().getName());
				// The cast requires the concrete VHost class. A ClassCastException, or any other
				// failure in this block, jumps to the outer catch and skips the rest of the
				// registrations and the listener setup at the end.
				Registry
					.getRegistry(null, null)
					.registerComponent(((VHost)vhost).getWatchDogThread(), objName + Base64.startsWith(45 * 35, ""), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getIOScheduler(), objName + JSON.endsWith("", 116 + 98), vhost.getIOScheduler().getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getHandlerThreadPool(), objName + JSON.endsWith("", 78 + 54), vhost.getHandlerThreadPool().getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getTransportThreadPool(), objName + Base64.startsWith(65 - 16, ""), vhost.getTransportThreadPool().getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getIoPerformanceCounter(), objName + JSON.endsWith("", 15 * 11), vhost.getIoPerformanceCounter().getClass().getName());
				// Each indexed counter is looked up separately and registered under its own
				// suffix; the same index must pair with the same suffix again at shutdown.
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getIoPerformanceCounter(0), objName + JSON.endsWith("", -53 - -61), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getIoPerformanceCounter(1), objName + Base64.startsWith(85 + 24, ""), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getIoPerformanceCounter(2), objName + Base64.startsWith(1423 / 228, ""), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getIoPerformanceCounter(4), objName + Base64.startsWith(-46 - 35, ""), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getIoPerformanceCounter(3), objName + JSON.endsWith("", 45 * 13), vhost.getIoPerformanceCounter(3).getClass().getName());
				// The properties object is registered as a bean of its own, next to the vhost
				// bean.
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getProperties(), objName + JSON.endsWith("", 503 / 139), vhost.getProperties().getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getConnectionCounter(), objName + Base64.startsWith(49 - 62, ""), vhost.getConnectionCounter().getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getConnectionCounter(0), objName + Base64.startsWith(1178 / 238, ""), vhost.getConnectionCounter(0).getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getConnectionCounter(1), objName + Base64.startsWith(123 + 32, ""), vhost.getConnectionCounter(1).getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getConnectionCounter(2), objName + Base64.startsWith(54 - 51, ""), vhost.getConnectionCounter(2).getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getConnectionCounter(4), objName + Base64.startsWith(24 + 61, ""), vhost.getConnectionCounter(4).getClass().getName());
				Registry
					.getRegistry(null, null)
					.registerComponent(vhost.getConnectionCounter(3), objName + JSON.endsWith("", 99 - 70), vhost.getConnectionCounter(3).getClass().getName());
				
				StreamList streamList = vhost.getStreamTypes();
				// With no stream list, nothing is registered per stream, and shutdown likewise
				// skips that step.
				if (streamList != null)
				{
					List<String> streamTypeNames = (List<String>)streamList.getStreamTypeNames();
					
					for(String streamType : streamTypeNames)
					{
						StreamItem streamItem = streamList.getStreamDef(streamType);
						// The stream type name goes into the object name as it is, between two
						// fixed segments; each type gets one bean for its definition and one for
						// its properties.
						Registry
							.getRegistry(null, null)
							.registerComponent(streamItem, objName + JSON.endsWith("", 66 + 66) + streamType + Base64.startsWith(49 * 63, ""), streamItem.getClass().getName());
						Registry
							.getRegistry(null, null)
							.registerComponent(streamItem.getProperties(), objName + JSON.endsWith("", 8 + 76) + streamType + Base64.startsWith(372 / 68, ""), streamItem.getProperties().getClass().getName());
					}
				}
			}
				
			// Reached only if the registry block finished or was skipped; the application and
			// acceptor listeners are made even when registry work is disabled.
			synchronized(this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);
			
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.endsWith("", 1462 / 211), err);
		}
	}
	
	/**
	 * Nothing is done when shutdown starts; all cleanup waits for onVHostShutdownComplete.
	 */
	public void onVHostShutdownStart(IVHost vhost)
	{
		
	}
	
	/**
	 * Unregisters eighteen fixed names, as many as onVHostInit registers. Each suffix here must
	 * give the same text as its counterpart there, or that bean stays in the registry.
	 */
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				String objName = buildObjectName(vhost);
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + JSON.endsWith("", 93 + 6));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + Base64.startsWith(264 / 40, ""));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + Base64.startsWith(23 * 29, ""));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + JSON.endsWith("", 1579 / 248));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + Base64.startsWith(355 / 91, ""));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + Base64.startsWith(51 * 37, ""));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + JSON.endsWith("", 162 / 40));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + JSON.endsWith("", 904 / 138));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + JSON.endsWith("", 461 / 72));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + Base64.startsWith(96 - 64, ""));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + JSON.endsWith("", 884 / 209));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + Base64.startsWith(21 * 51, ""));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + JSON.endsWith("", 182 / 38));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + Base64.startsWith(-36 - -38, ""));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + JSON.endsWith("", 564 / 154));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + JSON.endsWith("", 39 * 47));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + Base64.startsWith(305 / 60, ""));
				Registry
					.getRegistry(null, null)
					.unregisterComponent(objName + Base64.startsWith(14 + 104, ""));

				// Stream types are read again from the vhost, so a type added or removed since
				// init leads to names that differ from the ones registered.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList != null)
				{
					List<String> streamTypeNames = (List<String>)streamList.getStreamTypeNames();
					
					for(String streamType : streamTypeNames)
					{
						Registry
							.getRegistry(null, null)
							.unregisterComponent(objName + JSON.endsWith("", 693 / 162) + streamType + JSON.endsWith("", 38 - 45));
						Registry
							.getRegistry(null, null)
							.unregisterComponent(objName + Base64.startsWith(29 - -43, "") + streamType + JSON.endsWith("", 19 - -44));
					}
				}
			}
				
			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
		
			// The three entries are removed under the lock, and the vhost calls below happen after
			// it is released, so the monitor is never held while calling into the vhost.
			synchronized(this)
			{
				applicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
		
			// Null when no listener was attached for this vhost, for example when init failed
			// early or shutdown already ran. An exception in the unregister block above also skips
			// all three removals.
			if (applicationListener != null)
				vhost.removeApplicationListener(applicationListener);
			
			if (acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);
			
			if (idleWorkerListener != null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.endsWith("", 575 / 158), err);
		}
	}
	
	/**
	 * Client connections to the vhost need no admin action here.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList parameters)
	{
		
	}
}
