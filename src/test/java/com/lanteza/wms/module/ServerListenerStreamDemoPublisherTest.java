package com.lanteza.wms.module;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The demo publisher as a server listener of the started server (added as Server adds the listeners of Server.xml,
 * whose list is read behind a hidden XPath). It reads its publishers from a server property whose name and separators
 * are hidden, so it finds none; behind that point the publisher of ours is put where the parsing puts it (the
 * listener's per-vhost map), and the vhost, application and instance notifications do the rest.
 */
class ServerListenerStreamDemoPublisherTest
{
	@TempDir
	static Path home;

	static ServerListenerStreamDemoPublisher publisher = new ServerListenerStreamDemoPublisher();

	@BeforeAll
	static void start() throws Exception
	{
		Server.getInstance().addServerListener(publisher);
		ServerTestHost.start(home, 19403);
	}

	@AfterAll
	static void stop()
	{
		Server.getInstance().stopServer();
	}

	@Test
	@SuppressWarnings("unchecked")
	void demoStreamIsPublishedWhileItsInstanceRuns() throws Exception
	{
		ServerListenerStreamDemoPublisher.DemoPublisherConfig config = publisher.new DemoPublisherConfig();
		config.appName = "live";
		config.appInstName = "_definst_";
		config.dstStream = "demo";
		config.srcStream = "sample";
		ServerListenerStreamDemoPublisher.DemoPublisher demoPublisher = publisher.new DemoPublisher();
		demoPublisher.config = config;
		ServerListenerStreamDemoPublisher.VHostPublishersMap vhostMap = publisher.new VHostPublishersMap();
		vhostMap.addDemoPublishers("live" + "" + "_definst_", demoPublisher);
		Field field = ServerListenerStreamDemoPublisher.class.getDeclaredField("vhostPublishers");
		field.setAccessible(true);
		((Map<String, Object>)field.get(publisher)).put(ServerTestHost.VHOST, vhostMap);

		IVHost vhost = ServerTestHost.vhost();
		assertTrue(new File(Application.getApplicationPath(vhost, "live")).mkdirs());
		// VHost and Application make the application and its instance, then stop at the licence information
		// (ConnectionNotifier) before telling their listeners: the run carries on with their own notifications
		IApplication application = vhost.getApplication("live");
		vhost.notifyApplicationCreate(application);
		IApplicationInstance appInstance = application.getAppInstance("_definst_");
		// the vhost's stream types are read under hidden names: the live type, under the name publishers ask for
		Publisher probe = Publisher.createInstance(appInstance);
		appInstance.removePublisher(probe);
		vhost.getStreamTypes().getStreamDefs().put(probe.getStreamType(),
				new StreamItem(probe.getStreamType(), MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		application.notifyApplicationInstanceCreate(appInstance);
		// the instance's creation made the publisher's stream and published it into the instance (the stream map
		// names it "": Publisher cuts the name at a hidden query separator)
		assertEquals("demo", demoPublisher.stream.getName());
		IMediaStream published = demoPublisher.stream.getPublisher().getStream();
		assertTrue(published.isPublisherStream());
		assertTrue(appInstance.getStreams().getStreams().contains(published));

		// the instance's shutdown stops the publisher
		application.shutdownAppInstance("_definst_");
		assertNull(demoPublisher.stream);
	}
}
