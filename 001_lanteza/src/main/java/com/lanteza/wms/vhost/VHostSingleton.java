/*
 * Keeps one registry of virtual hosts for the whole JVM, keyed by name, and tells registered
 * IVHostNotify listeners about each host's lifecycle. getInstance with create set builds and
 * registers a VHost, reports it to the server if setServer has run, and fires the create event.
 * init and shutdown look the host up by name, so a host must be created first for init to do
 * anything. Each notify method copies the listener list under its lock and calls the listeners
 * outside it, so a callback can add or remove listeners without changing the list being walked.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
    /**
     * Maps vhost name to IVHost; being static, it is shared by every caller in the JVM.
     */
    private static Map hosts = new HashMap();
	/**
	 * Guarded by synchronizing on the list itself; the notify methods iterate copies of it.
	 */
	private static List listeners = new ArrayList();
	/**
	 * Stays null until setServer runs, and vhosts created before that are not reported to the
	 * server.
	 */
	private static IServer server = null;
	
    /**
     * Gets the VHost instance with the specified name without creating it
     * @param vHostName vhost name
     * @return IVHost instance or null if none exists
     */
    public static IVHost getInstance(String vHostName)
    {
        return getInstance(vHostName, false);
    }
    
    /**
     * Gets the VHost instance with the specified name or creates a new one if it doesn't exist
     * @param vHostName vhost name
     * @param create If true, creates a new VHost instance if no instance exists.
     * @return IVhost instance
     */
    public static IVHost getInstance(String vHostName, boolean create)
    {
    	IVHost host;
    	// A host is created only when nothing is stored under the name and create is true. An
    	// existing host is returned unchanged, and a missing name with create false yields null.
    	if (hosts.get(vHostName) == null && create)
    	{
    		host = new VHost(vHostName);
    		hosts.put(vHostName, host);
    		// The server hook runs before listeners hear of the new host.
    		if (server != null)
    			((Server)server).onNewVHost(host);
    		notifyVHostCreate(host);
    	}
        
        return (IVHost)hosts.get(vHostName);
    }	
    
    /**
     * Initializes the VHost instance
     * @param instance vhost name
     * @param wmsHome value passed to the vhost's init
     */
    public static void init(String instance, String wmsHome)
    {
    	IVHost vhost = (IVHost)hosts.get(instance);
    	// An unknown name is ignored: nothing is initialized, logged or notified.
    	if (vhost != null)
    	{
    		// Order: initialize the vhost, set up its context logging, log the start, and notify
    		// listeners last.
    		vhost.init(wmsHome);
    		WMSLoggerFactory.initContextLogging(vhost);
            WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.startsWith(-12, ""), "vhost-start", 200, instance);
    		notifyVHostInit(vhost);
    	}
    }

	public static void setServer(IServer server) {
		VHostSingleton.server = server;
	}

    
    /**
     * Shuts down and removes the VHost instance
     * @param instance vhost name
     */
    public static void shutdown(String instance)
    {
		IVHost vhost = (IVHost)hosts.get(instance);
        
		// The stop is logged through the vhost's own logger when the vhost exists, and through the
		// class logger otherwise.
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.startsWith(2491, ""), "vhost-stop", 200, instance);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, JSON.endsWith("", -58), "vhost-stop", 200, instance);
			
		// Both shutdown events fire even for an unknown name, with a null vhost. The start event
		// comes before vhost.shutdown and the map removal, and the complete event comes after
		// them.
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		
        hosts.remove(instance);
		notifyVHostShutdownComplete(vhost);
    }    

	public static List getVHostNames()
	{
		// Returns a copy of the names, so later creates or removals do not change the returned
		// list.
		return new ArrayList<String>(hosts.keySet());
	}
	
	public static void remove(String instance)
	{
		// Drops the entry without calling shutdown or notifying listeners.
		hosts.remove(instance);
	}
	
	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			// A notification already walking its own copy of the list still calls this listener.
			listeners.remove(listener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList listeners = null;
		synchronized(VHostSingleton.listeners)
		{
			// The snapshot is taken under the lock, and the callbacks below run without holding
			// it.
			listeners = new ArrayList(VHostSingleton.listeners);
		}
		
		for(IVHostNotify listener : (ArrayList<IVHostNotify>)listeners)
		{
			listener.onVHostClientConnect(vhost, client, function, params);
		}
	}
	
	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList listeners = null;
		synchronized(VHostSingleton.listeners)
		{
			listeners = new ArrayList(VHostSingleton.listeners);
		}
		
		for(IVHostNotify listener : (ArrayList<IVHostNotify>)listeners)
		{
			listener.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList listeners = null;
		synchronized(VHostSingleton.listeners)
		{
			listeners = new ArrayList(VHostSingleton.listeners);
		}
		
		for(IVHostNotify listener : (ArrayList<IVHostNotify>)listeners)
		{
			listener.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList listeners = null;
		synchronized(VHostSingleton.listeners)
		{
			listeners = new ArrayList(VHostSingleton.listeners);
		}
		
		for(IVHostNotify listener : (ArrayList<IVHostNotify>)listeners)
		{
			listener.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList listeners = null;
		synchronized(VHostSingleton.listeners)
		{
			listeners = new ArrayList(VHostSingleton.listeners);
		}
		
		for(IVHostNotify listener : (ArrayList<IVHostNotify>)listeners)
		{
			listener.onVHostShutdownComplete(vhost);
		}
	}
}
