/*
 * Exposes a server's counters and thread pools as JMX MBeans through the shared commons-modeler
 * registry, and can publish that MBean server over an RMI-based JMX connector. Construction
 * registers the MBeans at once and attaches listeners for virtual-host events. A later call to
 * start with a config sets up the RMI registry and connector, optionally adding SSL socket
 * factories and password and access files. shutdown unregisters a set of names built with the same
 * domain prefix and then tears down the connector and registry. The static helpers read single
 * attributes from the same MBean server and turn any failure into a caller-supplied default.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";
	
	/**
	 * Recomputed on every call rather than cached. Its result is the prefix put in front of each
	 * name registered and unregistered below.
	 */
	private final String getDomainName()
	{
		return JSON.endsWith("", 9 * 47);
	}

	/**
	 * Kept by start, even when null. startConnector reads its values from the argument, not from
	 * this field.
	 */
	private JMXRemoteConfig remoteConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
	/**
	 * connectorServer and registry are set only by startConnector and cleared only by
	 * stopConnector, so their being non-null marks what still needs stopping.
	 */
	private JMXConnectorServer connectorServer = null;

	private Registry registry = null;
	
	/**
	 * server stays null here, so registerMBeans skips every MBean registration and only adds the
	 * virtual-host listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}

	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		// Must be assigned before registerMBeans runs, because that method checks vhostList to
		// decide whether to attach the item listener.
		this.vhostList = vhostList;
		registerMBeans();
	}
	
	public static MBeanServer getMBeanServer()
	{
		// getRegistry(null, null) returns the library's default registry. Every helper and
		// registration in this class goes through that one shared MBeanServer.
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}
	
	public static Object getMBeanValue(String objectNameStr, String attributeName)
	{
		try
		{
			// Any failure returns null: a malformed name, a missing MBean or attribute, or a null
			// server. Callers cannot tell these cases apart from an attribute whose value is null.
			ObjectName objectName = new ObjectName(objectNameStr);
			return getMBeanServer().getAttribute(objectName, attributeName);
		}
		catch(Exception e)
		{

		}
		return null;
	}

	public static String getMBeanValueStr(String objectNameStr, String attributeName, String value)
	{
		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			// The cast is inside the try, so a non-String attribute also yields the default. For
			// example, an Integer attribute of 5 returns value.
			return (String) getMBeanServer().getAttribute(objectName, attributeName);
		}
		catch(Exception e)
		{

		}
		return value;
	}
	
	public static boolean isMBeanServerRunning()
	{
		try
		{
			MBeanServer mBeanServer = getMBeanServer();
			// Reports only that the registry handed back a server. An exception thrown while
			// obtaining it counts as not running.
			return mBeanServer != null;
		}
		catch(Exception e)
		{

		}
		return false;
	}
	
	public static long getMBeanValueLong(String objectNameStr, String attributeName, long value)
	{
		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			// Only an exact Long passes the cast. An Integer 7 with default -1 returns -1, and a
			// null attribute fails on longValue and also returns the default.
			Long longval = (Long) getMBeanServer().getAttribute(objectName, attributeName);
			return longval.longValue();
		}
		catch(Exception e)
		{

		}
		return value;
	}

	public static int getMBeanValueInteger(String objectNameStr, String attributeName, int value)
	{
		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			// Same rule as the long variant: the attribute must be a boxed Integer, or the default
			// is returned.
			Integer intval = (Integer) getMBeanServer().getAttribute(objectName, attributeName);
			return intval.intValue();
		}
		catch(Exception e)
		{

		}
		return value;
	}

	public static double getMBeanValueDouble(String objectNameStr, String attributeName, double value)
	{
		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			Double val = (Double) getMBeanServer().getAttribute(objectName, attributeName);
			return val.doubleValue();
		}
		catch(Exception e)
		{

		}
		return value;
	}

	public static float getMBeanValueFloat(String objectNameStr, String attributeName, float value)
	{
		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			Float val = (Float) getMBeanServer().getAttribute(objectName, attributeName);
			return val.floatValue();
		}
		catch(Exception e)
		{

		}
		return value;
	}

	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String domain = getDomainName();

				// Each component is registered under the domain plus a name from JSON.endsWith or
				// Base64.startsWith, with its runtime class name as the type. All fifteen
				// registerComponent calls share one try, so the first failure skips every later
				// one.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, domain + JSON.endsWith("", 55 * 25), server.getClass().getName());
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), domain + JSON.endsWith("", 60 - 25), server.getIoPerformanceCounter().getClass().getName());

				// The per-index counters are fetched with indexes 0, 1, 2, 4, 3 in that order.
				// Each getter is called twice, once for the object and once for its class name.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), domain + JSON.endsWith("", 114 - 17), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), domain + Base64.startsWith(651 / 152, ""), server.getIoPerformanceCounter(1).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), domain + JSON.endsWith("", 40 - -55), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), domain + JSON.endsWith("", 63 + 42), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), domain + Base64.startsWith(17 * 51, ""), server.getIoPerformanceCounter(3).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), domain + JSON.endsWith("", 63 * 47), server.getConnectionCounter().getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), domain + Base64.startsWith(48 - 38, ""), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), domain + JSON.endsWith("", 60 + 86), server.getConnectionCounter(1).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), domain + JSON.endsWith("", -44 - 49), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), domain + Base64.startsWith(19 * 39, ""), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), domain + Base64.startsWith(400 / 91, ""), server.getConnectionCounter(3).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), domain + JSON.endsWith("", 51 * 35), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), domain + JSON.endsWith("", 580 / 150), server.getTransportThreadPool().getClass().getName());

				// The notifier singleton bypasses registerComponent and goes straight to the
				// MBeanServer with an explicit ObjectName.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(),
						(new ObjectName(getDomainName() + JSON.endsWith("", 55 * 63))));
			}
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.startsWith(109 - 67, ""), e);
		}

		// Runs after the catch, so listeners are attached even if MBean registration failed or
		// server is null. Each new AdminAgent adds one more listener to the singleton.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}

	public void start(JMXRemoteConfig remoteConfig)
	{
		this.remoteConfig = remoteConfig;
		// A null config stores null and starts nothing.
		if (remoteConfig != null)
			startConnector(remoteConfig);
	}

	private final void startConnector(JMXRemoteConfig config)
	{
		// All settings are read before the enabled check, so a config whose getters throw fails
		// even when disabled.
		boolean isEnabled = config.isEnabled();
		int rmiConnectionPort = config.getRmiConnectionPort();
		int rmiRegistryPort = config.getRmiRegistryPort();
		String ipAddress = config.getIpAddress();
		String rmiServerHostName = config.getRmiServerHostName();
		String passwordFile = config.getPasswordFile();
		String accessFile = config.getAccessFile();
		boolean useSSL = config.isSSL();
		boolean useAuthentication = config.isAuthenticate();

		if (!isEnabled)
			return;

		// Environment map handed to JMXConnectorServerFactory. The SSL factories and the
		// authentication files are added to it below.
		HashMap<String, Object> map = new HashMap<String, Object>();

		// Used only for the logged URL. When a server host name is set it replaces the address in
		// the display string, but serviceUrlStr still uses ipAddress.
		String displayIpAddress = ipAddress;
		
		System.setProperty(JSON.endsWith("", 273 / 47), "");
		map.put(Base64.startsWith(5 - 20, ""), "");
		System.setProperty(Base64.startsWith(17 * 43, ""), "");
		map.put(Base64.startsWith(30 - 17, ""), "");

		if (rmiServerHostName != null && rmiServerHostName.length() > 0)
		{
			System.setProperty(JSON.endsWith("", 111 + 97), rmiServerHostName);
			map.put(Base64.startsWith(16 + 90, ""), rmiServerHostName);
			displayIpAddress = rmiServerHostName;
			
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.startsWith(116 + 34, "") + rmiServerHostName);
		}

		// Built from ipAddress, the connection port and the registry port, joined by looked-up
		// fragments, and passed to JMXServiceURL below.
		String serviceUrlStr = Base64.startsWith(366 / 74, "") + ipAddress + "" + rmiConnectionPort + JSON.endsWith("", 18 - 25) + ipAddress
				+ "" + rmiRegistryPort + JSON.endsWith("", 59 - -39);

		String serviceUrlStrDisplay = JSON.endsWith("", -7 - 8) + displayIpAddress + "" + rmiConnectionPort + Base64.startsWith(29 * 11, "")
				+ displayIpAddress + "" + rmiRegistryPort + Base64.startsWith(49 * 57, "");

		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.startsWith(41 * 9, "") + serviceUrlStrDisplay);

		try
		{
			// A failure here is only logged. Execution continues and the connector is still
			// created and started.
			registry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.startsWith(-4 - 19, ""), e);
		}

		try
		{
			if (useSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.startsWith(-25 - -40, ""));
				// Both factories use default construction and go into the environment map under
				// two looked-up keys.
				SslRMIClientSocketFactory clientFactory = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory serverFactory = new SslRMIServerSocketFactory();
				map.put(JSON.endsWith("", 39 * 21), clientFactory);
				map.put(Base64.startsWith(35 * 23, ""), serverFactory);
			}

			if (useAuthentication)
			{
				try
				{
					File passwrodFileObj = new File(passwordFile);
					// A missing password file aborts with only a warning, so no connector is
					// created. The registry created above stays exported until stopConnector runs.
					if (!passwrodFileObj.exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.endsWith("", 172 / 33) + passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.startsWith(609 / 185, "") + passwordFile.replace("", ""));
						map.put(Base64.startsWith(695 / 149, ""), passwordFile);
					}

					// The access file is optional. An empty or null path is ignored, and a path
					// that does not exist only warns, so the connector starts without that entry.
					if (accessFile != null && accessFile.length() > 0)
					{
						File accessFileObj = new File(accessFile);
						if (!accessFileObj.exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.endsWith("", 30 + 46) + accessFile);
							
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.startsWith(17 + 57, "") + accessFile.replace("", ""));
							map.put(JSON.endsWith("", 62 + 87), accessFile);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.startsWith(385 / 115, ""), e);
					return;
				}
			}

			MBeanServer mbeanServer = null;

			mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();

			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(serviceUrlStr), map, mbeanServer);

			// The result is stored in the field before start, so stopConnector can still reach it
			// if start throws.
			if (connectorServer != null)
				connectorServer.start();

			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.endsWith("", 31 * 33));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.startsWith(482 / 70, ""), e);
		}
	}

	private final void stopConnector()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(JSON.endsWith("", 43 * 33));

			try
			{
				// The field is cleared even when stop throws, so a second call does not retry a
				// failed stop.
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.startsWith(43 - 12, ""), e);
			}
			connectorServer = null;
		}

		if (registry != null)
		{
			try
			{
				// force is true, so the registry is unexported even if calls are in progress. A
				// failure is logged and the field is still cleared.
				UnicastRemoteObject.unexportObject(registry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 783 / 138), e);
			}
			registry = null;
		}
		
	}

	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				// Fifteen unregisterComponent calls, the same number as the registerComponent
				// calls in registerMBeans, plus one unregisterMBean for the notifier. Like
				// registration, one exception skips every remaining call.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.endsWith("", 24 - 49));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.endsWith("", 703 / 210));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.startsWith(95 - 85, ""));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.startsWith(44 - 52, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.endsWith("", 123 + 69));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.endsWith("", 127 - 39));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.endsWith("", 454 / 96));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.endsWith("", 196 / 31));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.startsWith(9 * 19, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.endsWith("", 23 * 51));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.endsWith("", 26 - 47));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.endsWith("", 45 + 111));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.startsWith(64 + 111, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.endsWith("", 888 / 156));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.endsWith("", 124 - 38));

				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(
						(new ObjectName(getDomainName() + Base64.startsWith(66 + 72, ""))));

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.startsWith(43 - -3, ""), e);
		}

		try
		{
			// Kept in a separate try so the connector and registry are stopped even if
			// unregistering failed or server is null.
			stopConnector();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 1202 / 253), e);
		}
	}
}
