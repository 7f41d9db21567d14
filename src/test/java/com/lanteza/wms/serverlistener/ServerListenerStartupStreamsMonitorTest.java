package com.lanteza.wms.serverlistener;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The startup streams monitor as a server listener of the started server (Server.xml's listener list is read behind a
 * hidden XPath, so it is added as Server adds the listeners it reads). Its onServerInit reads the application list
 * under a hidden property name and finds none; behind that point it watches an application instance of ours as it
 * does for each listed one: the stream files in the instance's content folder start media caster streams, and a
 * removed file stops its stream. The media caster list of the vhost is read under hidden names, so the rtp caster
 * is put into it here.
 */
class ServerListenerStartupStreamsMonitorTest
{
	@TempDir
	static Path home;

	static ServerListenerStartupStreamsMonitor monitor = new ServerListenerStartupStreamsMonitor();

	@BeforeAll
	static void start() throws Exception
	{
		Server.getInstance().addServerListener(monitor);
		ServerTestHost.start(home, 19402);
	}

	@AfterAll
	static void stop()
	{
		Server.getInstance().stopServer();
	}

	@Test
	void streamFilesStartAndStopMediaCasterStreams() throws Exception
	{
		IVHost vhost = ServerTestHost.vhost();
		assertTrue(new File(Application.getApplicationPath(vhost, "live")).mkdirs());
		vhost.getMediaCasterList().getMediaCasterDefs().put("rtp", new MediaCasterItem("rtp", "rtp", RTPMediaCaster.class.getName()));
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		Path content = Files.createDirectories(Path.of(appInstance.getStreamStoragePath()));
		Path streamFile = Files.write(content.resolve("camera.stream"), "rtsp://127.0.0.1:19409/camera".getBytes());
		Files.write(content.resolve("notes.txt"), "not a stream".getBytes());

		ServerListenerStartupStreamsMonitor.StartupStreamsAppInstance watched = monitor.new StartupStreamsAppInstance("live", appInstance);
		watched.setMediaCasterType("rtp");
		watched.init();
		watched.setExtensionFilter(new String[] { ".stream" });

		watched.run();
		// the .stream file starts its stream on the rtp caster, the other file is left alone
		assertEquals(List.of("camera.stream"), appInstance.getMediaCasterStreams().getStreamManager().getStreamList());
		assertNotNull(appInstance.getMediaCasterStreams().getMediaCaster("camera.stream"));

		Files.delete(streamFile);
		watched.run();
		assertTrue(appInstance.getMediaCasterStreams().getStreamManager().getStreamList().isEmpty());
	}
}
