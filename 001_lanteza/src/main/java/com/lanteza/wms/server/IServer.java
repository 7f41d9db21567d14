/*
 * Server-wide contract for properties, tuning, thread pools, the command interface, UDP ports, I/O
 * and connection counters, HTTP header values, and starting or stopping virtual hosts by name.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public void addServerListener(IServerNotify listener);

	public WMSProperties getProperties();

	public WMSProperties getManagerProperties();

	public ServerTuningHandler getTuningHandler();

	/**
	 * Only the transport pool size has a getter here; the handler pool size can only be set.
	 */
	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public ThreadPool getHandlerThreadPool();

	public ThreadPool getTransportThreadPool();

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public List<String> getAdminInterfaceObjectList();

	public String getDefaultStreamPrefix();

	public void setDefaultStreamPrefix(String defaultStreamPrefix);

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public UDPPortManager getUDPPortManager();

	public void setRestServerEnabled(boolean restServerEnabled);

	public IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * Besides the aggregate counters, counters can be fetched by index, and the indexed connection
	 * counter is the ConnectionCounterSimple type.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int idx);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int idx);

	public Properties getDynamicLogProperties();

	public boolean isDynamicLogContextLoaded(String contextName);

	public String getHTTPHeaderServer();

	public String getRTMPTHeaderServer();

	public boolean isAcceptWOWZConnections();

	/**
	 * Virtual hosts are started and stopped by name, not by object.
	 */
	public void startVHost(String vhostName);

	public void stopVHost(String vhostName);
}
