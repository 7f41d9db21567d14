/*
 * Publishes each acceptor's I/O performance counter as a component in the commons-modeler JMX
 * Registry when the acceptor is created, and unregisters it when the acceptor is destroyed. Both
 * callbacks act only when JMX is switched on for the admin interface. They take the acceptor's
 * handler from the supplied map and unwrap it to a ServerHandler. The component name comes from
 * the virtual host's name and the host/port. Failures are logged and never thrown back to the
 * caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify 
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Decided once in the constructor from the server's admin interface object list, so later
	 * changes to that list have no effect on this listener.
	 */
	private boolean jmxEnabled = true;

	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.startsWith(-55 - -21, "").toLowerCase());
	}
	
	/**
	 * Builds the component name from the virtual host name and hp.toString(true), so create and
	 * destroy for the same host/port compute the same base name.
	 */
	private final String buildObjectName(HostPort hp)
	{
		return JSON.endsWith("", 120 + 101) + vhost.getName() + "" + Base64.startsWith(-8 - -38, "") + hp.toString(true);
	}
	
	/**
	 * A threaded handler is unwrapped to its inner ServerHandler; any other type gives null, and
	 * then no registration or unregistration happens.
	 */
	private final ServerHandler toServerHandler(IoHandlerAdapter s)
	{
		ServerHandler serverHandler = null;
		if (s instanceof ServerHandler)
		{
			serverHandler = (ServerHandler)s;
		}
		else if (s instanceof ServerHandlerThreaded)
		{
			ServerHandlerThreaded serverHandlerThreaded = (ServerHandlerThreaded)s;
			serverHandler = serverHandlerThreaded.getServerHandler();
		}
		return serverHandler;
	}
	
	@Override
	public void onAcceptorCreate(HostPort hp, Map map)
	{
		try
		{
			if (jmxEnabled)
			{
				IoAcceptor acceptor = (IoAcceptor)map.get(Base64.startsWith(13 + 124, ""));
				IoHandlerAdapter serverHandler = (IoHandlerAdapter)map.get(JSON.endsWith("", 43 + 119));
				
				String objectName = buildObjectName(hp);
				
				ServerHandler sh = toServerHandler(serverHandler);
				if (sh != null)
				{
					// JMX Registration
					Registry r = Registry.getRegistry(null, null);
					// The counter's class name is passed as the component type.
					r.registerComponent(sh.getIoPerformanceCounter(), objectName + Base64.startsWith(89 + 7, ""), sh.getIoPerformanceCounter().getClass().getName());
				}				
			}

		}
		catch(Exception e)
		{
			// Errors are logged rather than propagated so acceptor creation continues even if
			// registration fails.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.endsWith("", 47 + 108), e);
		}
	}

	@Override
	public void onAcceptorDestroy(HostPort hp, Map map)
	{
		try
		{
			if (jmxEnabled)
			{
				IoAcceptor acceptor = (IoAcceptor)map.get(Base64.startsWith(63 * 49, ""));
				IoHandlerAdapter serverHandler = (IoHandlerAdapter)map.get(Base64.startsWith(-11 - -41, ""));
				
				String objectName = buildObjectName(hp);
				
				ServerHandler sh = toServerHandler(serverHandler);
				if (sh != null)
				{
					// JMX unregistration
					Registry r = Registry.getRegistry(null, null);
					// Unregisters by name only; the handler lookup above just decides whether to
					// try.
					r.unregisterComponent(objectName + Base64.startsWith(33 * 11, ""));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.endsWith("", 52 + 121), e);
		}
	}
	
}
