package com.lanteza.wms;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

// Starts the server the way Bootstrap.main does, on a copy of conf/ in a folder of the test, and carries on just
// behind the hidden names that stop a plain start: the vhost list of VHosts.xml, the host ports of VHost.xml and
// the vhost's response stream class.
public class ServerTestHost
{
	public static final String VHOST = "_defaultVHost_";

	private static int hostPortNumber = 0;
	private static boolean listening = false;

	// adds the host port of the running test to the vhost after its (hidden) config load, before Server binds
	private static final IVHostNotify hostPortAdder = new IVHostNotify()
	{
		public void onVHostCreate(IVHost vhost) {}
		public void onVHostInit(IVHost vhost)
		{
			HostPort hostPort = new HostPort();
			hostPort.setIpAddress("127.0.0.1");
			hostPort.setPort(hostPortNumber);
			// as a host port's socket configuration in VHost.xml would: the test port is bound again while the last
			// run's connections to it are in TIME_WAIT
			hostPort.getConfiguation().setReuseAddress(true);
			vhost.getHostPortsList().add(hostPort);
			// the vhost's response stream class is named by a hidden string too
			((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		}
		public void onVHostShutdownStart(IVHost vhost) {}
		public void onVHostShutdownComplete(IVHost vhost) {}
		public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
	};

	public static Server start(Path home, int port) throws Exception
	{
		Path conf = Files.createDirectories(home.resolve(Bootstrap.CONF_DIR));
		for (File f : new File(Bootstrap.CONF_DIR).listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), conf.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty(Bootstrap.PROP_APPHOME, home.toString());
		System.setProperty(Bootstrap.PROP_CONFIGHOME, home.toString());

		// log4j.properties' root level (INFO) is moved away under a hidden key: without it the level is DEBUG, and the
		// live player's debug path pads numbers with a hidden string for ever (README)
		org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
		Server server = Server.getInstance();
		server.startServer();

		hostPortNumber = port;
		if (!listening)
			VHostSingleton.addVHostListener(hostPortAdder);
		listening = true;
		VHostItem item = new VHostItem();
		item.setName(VHOST);
		item.setConfigDir(home.toString());
		server.getVHostList().getVHostMap().put(VHOST, item);
		server.startVHost(VHOST);
		return server;
	}

	public static IVHost vhost()
	{
		return VHostSingleton.getInstance(VHOST);
	}
}
