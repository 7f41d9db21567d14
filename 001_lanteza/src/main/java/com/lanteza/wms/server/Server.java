/*
 * Server is a lazily created singleton whose startServer runs a fixed order of steps. It loads
 * Server.xml, tells listeners, builds the handler and transport pools, the watchdog and the admin
 * agent, and binds the command interface. It then loads VHosts.xml and binds every host port of
 * each vhost, starts statistics and the optional REST server, and sends onServerInit last.
 * stopServer undoes these steps in roughly reverse order, ending with the pools and
 * onServerShutdownComplete. The watchdog calls doWatchdog, which folds each vhost's IO counters
 * into the server totals using snapshots kept per vhost and slot. The pool-size, command-interface
 * and REST setters take effect only if they are called before startServer reaches the step that
 * reads them.
 */
package com.lanteza.wms.server;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCodecFactory;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggerIDs;
import com.lanteza.wms.rest.restserver.RESTServer;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.util.VHostListUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: reads conf/Server.xml, starts its thread pools, the virtual hosts of conf/VHosts.xml with their
 * host ports, the command interface, JMX, statistics and the REST server, and tells the server listeners.
 */
public class Server implements IServer
{
	public static ILogNotify logNotifier = null;

	/**
	 * Created on the first getInstance call and never replaced.
	 */
	private static Server instance = null;

	public boolean debugWOWZProtocol = false;

	// Counts kept for the licence server's report (SubCL), by licence type
	public class LicenseSessionTracker
	{
		/**
		 * Three slots. getAndClear hands out the whole array and puts a zeroed one in its place.
		 */
		private long[] counts = new long[3];

		// the key is left as it is: no licence is shipped, so the caller's check refuses
		public synchronized long[] getAndClear(byte[] obfuscationKey)
		{
			// The array is swapped under the lock, so the caller owns a snapshot and each call
			// starts the counts again from zero.
			long[] ret = counts;
			counts = new long[3];
			return ret;
		}
	}

	// Protocols seen since the last report to the licence server (SubCL)
	public class ProtocolUsageSessionTracker
	{
		/**
		 * Two rows of 48 flags, swapped out and reset the same way as the licence counts.
		 */
		private boolean[][] usage = new boolean[2][48];

		// the key is left as it is: no licence is shipped, so the caller's check refuses
		public synchronized boolean[][] getAndClear(byte[] obfuscationKey)
		{
			boolean[][] ret = usage;
			usage = new boolean[2][48];
			return ret;
		}
	}

	// The server's licence checks: no licence is shipped, so they refuse
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] obfuscationKey)
		{
			return false;
		}
	}

	/**
	 * Refuses every connection check, whatever the counter and holder; getConnectionValidator
	 * hands out this instance.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] obfuscationKey)
		{
			return false;
		}
	}

	/**
	 * Passed to clientIdGenerator.init only after Server.xml has loaded, so the generator sees the
	 * loaded values.
	 */
	private WMSProperties properties = new WMSProperties();
	private WMSProperties managerProperties = new WMSProperties();
	/**
	 * Supplies the suggested pool sizes in the constructor, and startServer initialises it first.
	 */
	private ServerTuningHandler tuningHandler = new ServerTuningHandler();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	/**
	 * Filled from VHosts.xml by reloadVHostConfig. startVHost looks names up here, while running
	 * vhosts are tracked by VHostSingleton.
	 */
	private VHostList vhostList = new VHostList();
	/**
	 * Guarded by its own monitor. Notifications always go through a copy taken by
	 * getServerListeners.
	 */
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	/**
	 * Stays null unless set before startServer, and then no command interface is bound.
	 */
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private AdminAgent adminAgent = null;
	private RESTServer restServer = null;
	private boolean restServerEnabled = false;
	private ServerWatchdog watchdog = null;

	/**
	 * Seeded from the tuning handler's suggestions. The setters can replace them, but only before
	 * startServer builds the pools.
	 */
	private int coreHandlerPoolSize = 0;
	private int coreTransportPoolSize = 0;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;

	private String defaultStreamPrefix = "";
	private String[] userAgents = null;
	private String httpHeaderServer = null;
	private String rtmptHeaderServer = null;
	private boolean acceptWOWZConnections = true;
	private boolean initiateWOWZConnections = false;

	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();

	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Fresh random UUIDs for each Server object, so they differ from one process run to the next.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();

	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager(udpPortManager);

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Eight slots. Slot i collects vhost.updateIOPerformance(i) from each vhost in doWatchdog.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Last counter snapshot per key: "name/" holds a vhost's total and "name/0" to "name/7" hold
	 * its slots. Guarded by its own monitor.
	 */
	private Map<String, IOPerformanceCounter> lastVHostIoCounters = new HashMap<String, IOPerformanceCounter>();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Same length as ioPerformanceCounters, because the constructor fills both in one loop over
	 * that array's length.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	/**
	 * Indexed by licence type 0 to 19. getLicenseCounter returns null from 20 upward, and
	 * licenseTrackers uses the same index range.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();

	/**
	 * Synchronized so that two callers arriving first together cannot create two servers.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	private Server()
	{
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		// Each licence counter gets its own type index and shares the one refusing validator.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		coreHandlerPoolSize = tuningHandler.getSuggestedServerHandlerThreadCount();
		coreTransportPoolSize = tuningHandler.getSuggestedServerTransportThreadCount();
	}

	/**
	 * The order matters. Config is loaded before the pools are sized, the pools exist before
	 * anything is bound to their executors, host ports are bound before statistics and REST start,
	 * and onServerInit comes only after all of it.
	 */
	public void startServer()
	{
		WMSLoggerFactory.getLogger(Server.class).info("Server.startServer: " + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion());
		tuningHandler.init(this);

		String serverXML = Bootstrap.getServerXMLURL();
		// Without Server.xml the field defaults and tuning suggestions stay in force, and startup
		// goes on.
		if (serverXML != null)
			ServerUtils.loadConfigFile(this, serverXML);
		else
			WMSLoggerFactory.getLogger(Server.class).warn("Server.startServer: Server.xml not found in " + getConfPath());
		clientIdGenerator.init(properties);

		// Only IServerNotify2 listeners get onServerConfigLoaded, and always before any listener
		// gets onServerCreate.
		for (IServerNotify listener : getServerListeners())
		{
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);

		// the handlers read MINA buffers through array() and keep what they read (an RTP depacketizer holds a frame):
		// heap buffers that are not pooled, as the server's own MINA build gives them
		org.apache.mina.common.ByteBuffer.setUseDirectBuffers(false);
		org.apache.mina.common.ByteBuffer.setAllocator(new org.apache.mina.common.SimpleByteBufferAllocator());
		// Sizes are read here, so a value set after this point has no effect on the running pools.
		handlerThreadPool = new ThreadPool(null, "ServerHandler");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "ServerTransport");
		transportThreadPool.init(coreTransportPoolSize);

		watchdog = new ServerWatchdog(this, 500);
		watchdog.start();

		// Set before any vhost is created by startVHost below.
		VHostSingleton.setServer(this);
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		// Commands are loaded whether or not a command-interface port is configured or binds.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		if (commandInterfaceHostPort != null)
		{
			try
			{
				SocketAcceptorConfig config = new SocketAcceptorConfig();
				// With MINA's MANUAL thread model no executor filter is added, so this codec and
				// its handler run on the acceptor's own IO processor.
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new CommandInterfaceCodecFactory()));
				// One IO processor, running on the server transport pool.
				commandInterfaceAcceptor = new SocketAcceptor(1, transportThreadPool.getExecutor());
				commandInterfaceAcceptor.bind(getSocketAddress(commandInterfaceHostPort), new CommandInterface(this), config);
				WMSLoggerFactory.getLogger(Server.class).info("Server.startServer: command interface on " + commandInterfaceHostPort.toString());
			}
			catch (Exception e)
			{
				// A bind failure is only logged. Startup continues without a command interface.
				WMSLoggerFactory.getLogger(Server.class).error("Server.startServer: command interface: " + commandInterfaceHostPort.toString(), e);
			}
		}

		reloadVHostConfig();
		// Iterates a copy of the names, so the vhost map can change while the vhosts start.
		for (String vhostName : new ArrayList<String>(vhostList.getVHostMap().keySet()))
			startVHost(vhostName);

		IStatsDatabaseManager statsDatabaseManager = StatsDatabaseManager.getInstance();
		statsDatabaseManager.setStorageRoot(Bootstrap.getServerHome(Bootstrap.CONFIGHOME));
		IStatsManager statsManager = StatsManager.getInstance();
		statsManager.setStatsDatabaseManager(statsDatabaseManager);
		statsManager.startManager(this);

		// A failure to create or start the REST server is logged and does not stop startup.
		if (restServerEnabled)
		{
			try
			{
				restServer = new RESTServer(getConfPath() + File.separator);
				restServer.start();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.startServer: REST server", e);
			}
		}

		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
		WMSLoggerFactory.getLogger(Server.class).info("Server.startServer: started");
	}

	public void stopServer()
	{
		WMSLoggerFactory.getLogger(Server.class).info("Server.stopServer: stopping");
		// Listeners hear shutdown start before any service stops.
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);

		if (restServer != null)
		{
			try
			{
				restServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.stopServer: REST server", e);
			}
			// Cleared even when stop threw, so a second stopServer does not retry it.
			restServer = null;
		}
		StatsManager.getInstance().stopManager();

		if (commandInterfaceAcceptor != null)
		{
			commandInterfaceAcceptor.unbindAll();
			commandInterfaceAcceptor = null;
		}

		// Names come from VHostSingleton rather than vhostList, so every running vhost stops, even
		// one no longer in the file.
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);

		if (adminAgent != null)
		{
			adminAgent.shutdown();
			adminAgent = null;
		}
		if (watchdog != null)
		{
			watchdog.halt();
			watchdog = null;
		}
		// Pools go last, after every acceptor and service that runs on their threads has stopped.
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();

		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
		WMSLoggerFactory.getLogger(Server.class).info("Server.stopServer: stopped");
	}

	private String getConfPath()
	{
		// For example, a config home of /opt/ms gives /opt/ms plus the separator plus
		// Bootstrap.CONF_DIR.
		return Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + File.separator + Bootstrap.CONF_DIR;
	}

	/**
	 * Only replaces the list's contents. Running vhosts are not started or stopped here.
	 */
	public void reloadVHostConfig()
	{
		VHostListUtils.loadConfigFile(vhostList, getConfPath() + File.separator + "VHosts.xml");
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public boolean isVHostRunning(String vhostName)
	{
		// A vhost counts as running once VHostSingleton has an instance for its name.
		return VHostSingleton.getInstance(vhostName) != null;
	}

	public void startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		// Unknown names are logged and ignored. A vhost that is already running is left alone, so
		// repeated calls do not bind its ports twice.
		if (vhostItem == null)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.startVHost: not in VHosts.xml: " + vhostName);
			return;
		}
		if (isVHostRunning(vhostName))
			return;

		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		vhost.setConnectionLimit(vhostItem.getConnectionLimit());
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());

		// Copied, so adding the admin-interface port does not change the vhost's own list.
		List<HostPort> hostPorts = new ArrayList<HostPort>(vhost.getHostPortsList());
		if (vhost.getAdminInterfaceHostPort() != null)
			hostPorts.add(vhost.getAdminInterfaceHostPort());
		// Each port is opened on its own. A failure is logged inside openHostPort and the
		// remaining ports still bind.
		for (HostPort hostPort : hostPorts)
			openHostPort(vhost, hostPort);
	}

	// Binds a host port of a vhost: RTMP/HTTP codec, SSL where the host port has an SSL configuration
	private void openHostPort(IVHost vhost, HostPort hostPort)
	{
		try
		{
			boolean secure = hostPort.getSSLConfig() != null;
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setThreadModel(ThreadModel.MANUAL);
			// The host port applies its socket settings before the filters are added.
			hostPort.configureSocketAcceptor(config);
			// The SSL filter is added before the codec, so inbound bytes are decrypted before the
			// RTMP/HTTP decoder sees them.
			if (secure)
			{
				HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
				SSLContext sslContext = WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
				SSLFilter sslFilter = new SSLFilter(sslContext);
				sslFilter.setUseClientMode(false);
				// Null lists leave the SSL engine's default cipher suites and protocols in place.
				if (sslConfig.getCipherSuites() != null)
					sslFilter.setEnabledCipherSuites(sslConfig.getCipherSuites());
				if (sslConfig.getProtocols() != null)
					sslFilter.setEnabledProtocols(sslConfig.getProtocols());
				config.getFilterChain().addLast("sslFilter", sslFilter);
			}
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			// Wrapped so that session events run on the vhost's handler pool rather than on the IO
			// threads.
			ServerHandler serverHandler = new ServerHandler(vhost.getName(), secure, hostPort, this);
			IoHandlerAdapter handler = new ServerHandlerThreaded(serverHandler, vhost.getHandlerThreadPool());
			SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), vhost.getTransportThreadPool().getExecutor());
			acceptor.bind(getSocketAddress(hostPort), handler, config);
			// Registering the acceptor lets the vhost unbind it later from stopVHost.
			vhost.addAcceptor(hostPort, acceptor, handler);

			// HTTP providers are told only after the bind has succeeded, and null entries are
			// skipped.
			for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
			{
				if (httpProvider != null)
					httpProvider.onBind(vhost, hostPort);
			}
			hostPort.setSuspended(false);
			WMSLoggerFactory.getLogger(Server.class).info("Server.openHostPort: " + vhost.getName() + ": " + hostPort.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.openHostPort: " + vhost.getName() + ": " + hostPort.toString(), e);
		}
	}

	private InetSocketAddress getSocketAddress(HostPort hostPort)
	{
		// Without an address the port binds on the wildcard address. For example, port 8080 then
		// listens on all interfaces.
		return hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
	}

	public void stopVHost(String vhostName)
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// A vhost that is not running is ignored.
		if (vhost == null)
			return;
		try
		{
			vhost.unbindAllHostPorts();
		}
		catch (Exception e)
		{
			// An unbind failure is logged, and the acceptors are still removed and the vhost still
			// shut down.
			WMSLoggerFactory.getLogger(Server.class).error("Server.stopVHost: unbind: " + vhostName, e);
		}
		for (Object hostPort : vhost.getAcceptors().keySet())
			vhost.removeAcceptor((HostPort)hostPort);
		VHostSingleton.shutdown(vhostName);
		synchronized (lastVHostIoCounters)
		{
			// Drops this vhost's snapshots, so a restarted vhost is compared against a fresh
			// counter. The slash keeps "ab/" keys safe when "a" stops.
			lastVHostIoCounters.keySet().removeIf(key -> key.startsWith(vhostName + "/"));
		}
	}

	public void onNewVHost(IVHost vhost)
	{
		vhost.setServer(this);
	}

	// Called by ServerWatchdog: adds what the vhosts moved since the last call to the server's IO counters
	public void doWatchdog()
	{
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String)vhostName);
			// A vhost can shut down between listing its name and fetching it, so a missing
			// instance is skipped.
			if (vhost == null)
				continue;
			// The vhost total goes to the overall counter, and slots 0 to 7 go to the matching
			// server slot under keys "name/0" to "name/7".
			addIOPerformance(vhostName + "/", vhost.updateIOPerformance(), ioPerformanceCounter);
			for (int i = 0; i < ioPerformanceCounters.length; i++)
				addIOPerformance(vhostName + "/" + i, vhost.updateIOPerformance(i), ioPerformanceCounters[i]);
		}
	}

	private void addIOPerformance(String key, IOPerformanceCounter vhostCounter, IOPerformanceCounter serverCounter)
	{
		// Snapshots the vhost counter before taking the lock.
		IOPerformanceCounter clonedCounter = vhostCounter.clone();
		synchronized (lastVHostIoCounters)
		{
			// The first call for a key compares against a fresh counter. The stored clone becomes
			// the reference for the next call.
			IOPerformanceCounter lastCounter = lastVHostIoCounters.get(key);
			if (lastCounter == null)
				lastCounter = new IOPerformanceCounter();
			serverCounter.addDifference(clonedCounter, lastCounter);
			lastVHostIoCounters.put(key, clonedCounter);
		}
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	/**
	 * Returns a copy, so listeners run outside the lock and can register other listeners while a
	 * notification is going on.
	 */
	private List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	public ServerTuningHandler getTuningHandler()
	{
		return tuningHandler;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	/**
	 * Like setCoreHandlerPoolSize below, this only matters before startServer builds the pools.
	 */
	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		// Returns the live list, not a copy.
		return adminInterfaceObjectList;
	}

	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public void setRestServerEnabled(boolean restServerEnabled)
	{
		// Read only in startServer.
		this.restServerEnabled = restServerEnabled;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Valid indexes are 0 to 7; any other index throws.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int idx)
	{
		return ioPerformanceCounters[idx];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int idx)
	{
		return connectionCounters[idx];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Types from 20 upward give null, while a negative type throws.
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		// No range check here: any type outside 0 to 19 throws.
		return licenseTrackers[licenseType];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] obfuscationKey)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] obfuscationKey)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
	}

	public long getTranscoderLicenseInUse()
	{
		synchronized (liveStreamTranscoders)
		{
			// Counts list entries, so a transcoder registered twice counts twice.
			return liveStreamTranscoders.size();
		}
	}

	// What the licence allows: no licence is shipped, so nothing is licensed
	public long getTranscoderLicenseTotal()
	{
		return 0;
	}

	/**
	 * Like the licence total, these report fixed values: zero maxima, and false for every feature
	 * and every in-use check.
	 */
	public long getConnectionsMaximum()
	{
		return 0;
	}

	public long getPublishersMaximum()
	{
		return 0;
	}

	public boolean isTranscoderWatermark()
	{
		return false;
	}

	public boolean isHTTPOriginAvailable()
	{
		return false;
	}

	public boolean isRESTAPIAvailable()
	{
		return false;
	}

	public boolean isDVRAvailable()
	{
		return false;
	}

	public boolean isDVRInUse()
	{
		return false;
	}

	public boolean isDRMAvailable()
	{
		return false;
	}

	public boolean isDRMInUse()
	{
		return false;
	}

	// The licence serial of a licence file line: no key is shipped, so no serial decodes
	public static boolean decodeSS(String serial)
	{
		return false;
	}

	// Keyed hash (HMAC-SHA256, hex) of the data; null where it can't be made
	public static String fS(byte[] data, String key)
	{
		try
		{
			// The key is used as its UTF-8 bytes. The 32-byte digest becomes a 64-character hex
			// string. A null key throws inside the try, so it yields null.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return BufferUtils.encodeHexString(mac.doFinal(data));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	// true where the logging of this context was set up before; marks it set up
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContexts)
		{
			// Set.add is false for a name already present. So the first call with "app" returns
			// false and every later call returns true.
			return !dynamicLogContexts.add(contextName);
		}
	}

	public void updateLoggingDuration()
	{
		// getTime is divided by 1000, so 90500 becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_x_duration, Double.valueOf(elapsedTimer.getTime() / 1000d));
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public String getVersion()
	{
		return ReleaseInfo.getVersion();
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getHTTPHeaderServer()
	{
		return httpHeaderServer;
	}

	public String getRTMPTHeaderServer()
	{
		return rtmptHeaderServer;
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public static String readXMLConfig(String path)
	{
		try
		{
			// Reads the whole file as UTF-8. Any failure returns null without logging.
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean writeXMLConfig(String path, String config)
	{
		try
		{
			// Creates the file or replaces its contents. Any failure, including a null config, is
			// logged and gives false.
			Files.write(new File(path).toPath(), config.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig: " + path, e);
			return false;
		}
	}
}
