package com.lanteza.wms.application;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.ModuleRTMPAuthenticate;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A client joins an application instance of a virtual host and a stream is made for it, as the server joins them
 * once a connect has passed: VHost -> Application -> ApplicationInstance, Client.init, MediaStreamMap.getStream.
 * The vhost is the one the started server runs (ServerTestHost).
 * The RTMP connect stops before this at the server handler's licence check, so the client is made here. The
 * virtual host's stream types file is read under hidden names (none load), so the application's stream type is
 * given here, with the classes of a live stream and its player.
 */
class ApplicationInstanceClientStreamTest
{
	@TempDir
	static Path home;

	@BeforeAll
	static void start() throws Exception
	{
		ServerTestHost.start(home, 19401);
	}

	@AfterAll
	static void stop()
	{
		Server.getInstance().stopServer();
	}

	@Test
	void clientJoinsApplicationInstanceAndGetsAStream() throws Exception
	{
		IVHost vhost = ServerTestHost.vhost();
		// an application exists where its folder does: the home path, a separator read under a hidden name, the name
		assertTrue(new File(Application.getApplicationPath(vhost, "live")).mkdirs());

		IApplication application = vhost.getApplication("live");
		assertNotNull(application);
		assertSame(application, vhost.getApplication("live"));
		IApplicationInstance appInstance = application.getAppInstance("_definst_");
		assertNotNull(appInstance);
		assertSame(application, appInstance.getApplication());
		assertSame(appInstance, application.getAppInstance("_definst_"));

		Client client = new Client(vhost, 7);
		client.init(appInstance);
		assertSame(appInstance, client.getAppInstance());
		assertTrue(appInstance.getClients().contains(client));
		assertEquals(appInstance.getStreamType(), client.getStreamType());

		vhost.getStreamTypes().getStreamDefs().put(appInstance.getStreamType(),
				new StreamItem(appInstance.getStreamType(), MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));

		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStream(client, 1, true);
		assertTrue(stream instanceof MediaStreamLive);
		assertSame(client, stream.getClient());
		assertSame(streams, stream.getStreams());
		assertEquals(1, stream.getSrc());
		assertTrue(streams.getStreams().contains(stream));
		assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);
		assertSame(stream, stream.getPlayer().getParent());
		// the client's play stream is found again, not made anew
		assertSame(stream, streams.getStream(client, 1, false));
	}

	@Test
	void streamPublishedWhileDirectMessagesAreSentIsAddedAfterTheSend() throws Exception
	{
		// a second stream is published from another thread while the first one's direct messages are sent
		Client publishing = new Client(ServerTestHost.vhost(), 8);
		Thread[] publisher = new Thread[1];
		publishing.addPublishStreams(new MediaStreamLive()
		{
			@Override
			public void processSendDirectMessages()
			{
				publisher[0] = new Thread(() -> publishing.addPublishStreams(new MediaStreamLive()));
				publisher[0].start();
				try
				{
					publisher[0].join(500);
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		publishing.getStreamSendDirectMessages();
		publisher[0].join();
		assertEquals(2, publishing.getPublishStreamCount());
	}

	static IApplicationInstance appInstance(String name)
	{
		IVHost vhost = ServerTestHost.vhost();
		new File(Application.getApplicationPath(vhost, name)).mkdirs();
		IApplicationInstance appInstance = vhost.getApplication(name).getAppInstance("_definst_");
		vhost.getStreamTypes().getStreamDefs().put(appInstance.getStreamType(),
				new StreamItem(appInstance.getStreamType(), MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		return appInstance;
	}

	@Test
	void streamIsMadeWithoutAClient() throws Exception
	{
		IApplicationInstance appInstance = appInstance("noclient");
		// without a client the stream type is the default one, read under a hidden name
		ServerTestHost.vhost().getStreamTypes().getStreamDefs().put("", new StreamItem("", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IMediaStream stream = appInstance.getStreams().getStream((IClient)null, 2, true);
		assertTrue(stream instanceof MediaStreamLive);
		assertNull(stream.getClient());
	}

	@Test
	void sentDataReachesTheStreamCallbacksAsDataMessages() throws Exception
	{
		IApplicationInstance appInstance = appInstance("callbacks");
		Client client = new Client(ServerTestHost.vhost(), 9);
		client.init(appInstance);
		MediaStream stream = (MediaStream)appInstance.getStreams().getStream(client, 1, true);
		List<RequestFunction> received = new ArrayList<RequestFunction>();
		stream.addCalbackListener((s, function, params) -> received.add(function));
		stream.send("onText", "a");
		stream.sendAMF3("onText", "b");
		assertEquals(2, received.size());
		assertEquals(18, received.get(0).getType());
		assertEquals(15, received.get(1).getType());
	}

	@Test
	void playWithoutTheSecureTokenFlagShutsTheClientDown() throws Exception
	{
		IApplicationInstance appInstance = appInstance("securetoken");
		// the secure token key is read under a hidden name
		appInstance.getProperties().setProperty("", "key");
		ModuleRTMPAuthenticate module = new ModuleRTMPAuthenticate();
		module.onAppStart(appInstance);
		Client client = new Client(ServerTestHost.vhost(), 10);
		client.init(appInstance);
		module.play(client, new RequestFunction(), new AMFDataList());
		assertTrue(client.isShutdownClient());
		module.onAppStop(appInstance);
	}
}
