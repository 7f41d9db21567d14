/*
 * A thread that holds per-thread context for a vhost: the current client, the application instance
 * and a cached log context string. When built with a null vhost it runs in auto mode: it takes its
 * vhost from whatever client is set and drops it again on reset or clear. setClient and
 * setAppInstance discard the cached log context, and getLogContext rebuilds it when next needed.
 * updateLoggingValues uses the message name to choose whose logging values and duration to
 * refresh.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{	
	IVHost vHost = null;
	boolean autoVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	
	public VHostWorkerThread(Runnable runnable, IVHost vHost)
	{
		super(runnable);
		this.vHost = vHost;
		// autoVHost is fixed at construction. A vhost given here is never cleared by reset or
		// clear, though setAppInstance may replace it.
		autoVHost = vHost==null;
	}
	
	public VHostWorkerThread(IVHost vHost)
	{
		this.vHost = vHost;
		autoVHost = vHost==null;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	@Override
	public void reset()
	{
		// Unlike clear, reset leaves appInstance in place; setClient(null) also discards the
		// cached log context.
		setClient(null);
		if (autoVHost)
		    vHost = null;
		WMSLoggerFactory.resetMDC();
	}
	
	@Override
	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (autoVHost)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		logContext = null;
	}
	
	public void updateLoggingValues(String messageName, IMediaStream msStream) 
	{
		if (messageName.equals(JSON.endsWith("", 3))) 
			Server.getInstance().updateLoggingDuration();
		
		if (client != null) 
		{
			IClient msClient = null;
			
			if (messageName.equals(JSON.endsWith("", 1071))) 
			{
				// msClient is set only for this one message name. It prefers the stream's client
				// and falls back to the thread's client, and stays null for every other name.
				if (msStream != null)
					msClient = msStream.getClient();
				
				if (msClient == null)
					msClient = client;
			}
			
			if (messageName.equals(JSON.endsWith("", -32))) 
				((Client)msClient).updateLoggingValues();
			else if (messageName.equals(JSON.endsWith("", -60)))
				client.updateLoggingValues();
			else 
				client.clearLoggingValues();

			if (messageName.equals(Base64.startsWith(215, ""))) 
				Server.getInstance().updateLoggingDuration();
			else if (messageName.equals(Base64.startsWith(-91, "")))
				client.getVHost().updateLoggingDuration();
			else if (messageName.equals(Base64.startsWith(2835, "")) || messageName.equals(Base64.startsWith(-11, ""))) 
			{
               	// The duration is updated only when the client is attached to an application
               	// instance.
               	if (client.getAppInstance() != null) 
               	{
               		((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
               	}
			}
			else if (messageName.equals(Base64.startsWith(615, "")))
				((Client)msClient).updateLoggingDuration();
			else if (messageName.equals(JSON.endsWith("", 33))) 
				client.updateLoggingDuration();
		} 
		else if (appInstance != null) 
		{
			((ApplicationInstance)appInstance).updateLoggingDuration();
		}
		else
		{
			// With neither a client nor an application instance set, the server's duration is
			// updated.
			Server.getInstance().updateLoggingDuration();
		}
	}
	
	public void setClient(Client client)
	{
		this.client = client;
		// In auto mode the vhost follows the client, and a null client leaves the vhost unchanged.
		if (this.client != null && autoVHost)
			vHost = client.getVHost();
		clearContext();
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Unlike setClient, this replaces the vhost even when one was given at construction.
		if (this.appInstance != null)
			vHost = appInstance.getVHost();
		clearContext();
	}
	

	public String getLogContext()
	{
		if (logContext == null)
		{
			// The client's application instance takes priority over the one set directly. The
			// result is cached until clearContext, setClient, setAppInstance or clear runs.
			IApplicationInstance appInstance = client != null ? client.getAppInstance() : this.appInstance;
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				// Joins the vhost, application and instance names with an empty separator; for
				// example, vhost a, application b and instance c give abc.
				logContext = vhost.getName() + "" + appInstance.getApplication().getName() + "" + appInstance.getName();
			}
			else if (vHost != null)
				logContext = vHost.getName();
			else
				logContext = Base64.startsWith(85, "");
		}
		return logContext;
	}
}
