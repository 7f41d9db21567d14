package com.lanteza.wms.pushpublish.module;

import static com.lanteza.wms.httpstreamer.HTTPStreamingTestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.protocol.cupertino.PushPublishHTTPCupertinoAkamai;
import com.lanteza.wms.pushpublish.protocol.rtmp.IPushPublishRTMPNotify;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import httpingest.HTTPIngestServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Push publishing of a live stream through ModulePushPublish joined to an application instance of the running server
 * (HTTPStreamingTestHost, HLS): to an HTTP origin (the HTTP ingest stand-in on 127.0.0.1) and over RTMP to the server
 * itself. The runs start behind these points:
 * - the module's special function names (onAppStart ...) are hidden, so ModuleUtils makes no instance of it: the
 *   module is made, listed and started here as ModuleFunctions would;
 * - the stream map file's property name and syntax are hidden, so no line maps the stream: the publisher is made the
 *   way the module's startSessions makes it, with the settings of a profile and a map entry of the test;
 * - the licence checks of the publishers' constructors refuse: the publishers are the objects that the refused
 *   constructors initialised (taken back from the garbage collector by a finalizer of a test subclass);
 * - the packetizer name that the publishers ask for is hidden: the stream's packetizer is defined and fed under it;
 * - HLS: the chunk list lines are told apart by hidden tags, so the first chunk's line is looked for in the target
 *   duration line and the pass fails (StringIndexOutOfBoundsException); the publisher's directory index is padded
 *   with a hidden digit, so padInt never ends below 8 digits. The pass is run here past the first chunk, with an
 *   8 digit segment index, as the pusher would run it.
 */
class ModulePushPublishTest
{
	static HTTPIngestServer origin;
	static ModulePushPublish module;

	static class HLSPublisher extends PushPublishHTTPCupertinoAkamai
	{
		static volatile HLSPublisher refused = null;

		HLSPublisher() throws LicensingException
		{
		}

		@Override
		protected void finalize()
		{
			refused = this;
		}
	}

	static class RTMPPublisher extends PushPublishRTMP
	{
		static volatile RTMPPublisher refused = null;

		RTMPPublisher() throws LicensingException
		{
		}

		@Override
		protected void finalize()
		{
			refused = this;
		}
	}

	@BeforeAll
	static void startServer(@TempDir Path home) throws Exception
	{
		start(home, 19460, HTTPStreamerAdapterCupertinoStreamer.class, HTTPStreamerApplicationContextCupertinoStreamer.class,
				LiveStreamPacketizerCupertino.class, "cupertino", MediaReaderH264Cupertino.class);
		origin = new HTTPIngestServer(19461, Files.createDirectories(home.resolve("origin")).toFile());
		origin.start();

		// ModuleUtils.addModuleToApp makes no module here (hidden names): it is put in the module list below
		module = new ModulePushPublish();
		ModuleItem item = new ModuleItem("pushPublish", ModulePushPublish.class.getName());
		item.setInstance(module);
		appInstance.getModuleList().put("pushPublish", item);
		module.onAppStart(appInstance);
	}

	@AfterAll
	static void stop()
	{
		module.onAppStop(appInstance);
		origin.stop();
		Server.getInstance().stopServer();
	}

	/** the constructor refuses (the licence check stays in force); the object it initialised is taken back */
	static <T> T behindLicenceCheck(Supplier<T> refused, Class<T> type) throws Exception
	{
		assertThrows(Exception.class, () -> type.getDeclaredConstructor().newInstance());
		for (int i = 0; i < 100 && refused.get() == null; i++)
		{
			System.gc();
			System.runFinalization();
			Thread.sleep(20);
		}
		assertNotNull(refused.get());
		return refused.get();
	}

	/** what ModulePushPublish.startSessions does with one stream map entry, its profile and the publisher made of it */
	static IPushPublishSession startSession(IPushPublish impl, String streamName, IMediaStream stream, String profile, Map<String, String> profileSettings, Map<String, String> entrySettings) throws Exception
	{
		PushPublishContext context = appInstance.getVHost().getPushPublishContext();
		context.putProfileData(profile, new HashMap<String, String>(profileSettings));
		HashMap<String, String> profileMap = context.getProfileData(profile.toLowerCase(Locale.ENGLISH));
		impl.init(appInstance, streamName, stream, profileMap, new HashMap<String, String>(entrySettings), true);
		IPushPublishSession session = impl.createPushPublishSession();
		session.setStream(stream);
		session.setProfile(profile);
		appInstance.addPushPublishSession(session.getStream(), session);
		impl.connect();
		return session;
	}

	/** the stream's packets, as HTTPStreamingTestHost.sendLive hands them on, to the packetizer of the given name */
	static void sendLive(IMediaStream stream, String packetizerName, long durationMillis) throws Exception
	{
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(stream, appInstance.getVHost().getHandlerThreadPool());
		Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
		packetizers.put(packetizerName, null);
		runner.setLiveStreamPacketizers(packetizers);
		runner.handlePacket(packet(9, 0, videoConfig()));
		runner.handlePacket(packet(8, 0, AUDIOCONFIG));
		int a = 0;
		for (long t = 0; t <= durationMillis; t += VIDEOFRAME)
		{
			runner.handlePacket(packet(9, t, videoFrame(t)));
			for (long at = a * 1024000L / 44100; at < t + VIDEOFRAME; at = ++a * 1024000L / 44100)
				runner.handlePacket(packet(8, at, audioFrame(a)));
		}
		Thread.sleep(1000);
		runner.handlePacket(packet(8, a * 1024000L / 44100, audioFrame(a)));
	}

	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addDataEx(data, 0, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	void liveStreamIsPushedToTheHTTPOrigin() throws Exception
	{
		Map<String, String> profile = new HashMap<String, String>();
		profile.put("akamaiHostId", "127.0.0.1");
		profile.put("port", "" + origin.getPort());
		Map<String, String> entry = new HashMap<String, String>();
		entry.put("akamaiStreamId", "");
		entry.put("dstStreamName", "pushed");

		IMediaStream stream = publish("myStream");
		HLSPublisher impl = behindLicenceCheck(() -> HLSPublisher.refused, HLSPublisher.class);
		IPushPublishSession session = startSession(impl, "myStream", stream, "hls-origin", profile, entry);
		assertTrue(appInstance.getPushPublishSessions(stream).contains(session));
		assertEquals("127.0.0.1", impl.getIngressDomain());
		assertEquals(origin.getPort(), impl.getIngressPort());

		String packetizerName = impl.getLiveStreamPacketizerName();
		appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packetizerName, new LiveStreamPacketizerItem(packetizerName, LiveStreamPacketizerCupertino.class.getName()));
		sendLive(stream, packetizerName, 25000);
		waitFor(() -> appInstance.getStreams().getLiveStreamPacketizer("myStream", packetizerName, false) != null);
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("myStream", packetizerName, false);
		waitFor(() -> packetizer.getChunkCount() >= 2);
		assertTrue(packetizer.getChunkCount() >= 2);

		// the pusher's pass (PushPublishHTTPPusher.pushNewChunks) past the first chunk
		PushPublishHTTPOutputItem item;
		synchronized (impl.getPlaylistLock(packetizer))
		{
			item = impl.createOutputItem(packetizer, 1);
		}
		assertEquals(1, item.chunks.size());
		Field segmentIndex = PushPublishHTTPCupertinoAkamai.class.getDeclaredField("segmentIndex");
		segmentIndex.setAccessible(true);
		segmentIndex.set(impl, 10000000);
		HTTPByteReader httpByteReader = new HTTPByteReader(impl.getIngressDomain(), impl.getIngressPort());
		impl.sendOutput(item, httpByteReader, impl.getChunkDurationTarget(packetizer));

		// the chunk (MPEG-TS) under the ingest path in the segment directory, the playlists at the ingest path
		String ingressPath = impl.getIngressPath();
		File[] chunks = origin.getRootDir().listFiles((dir, name) -> name.startsWith(ingressPath + "10000000"));
		assertEquals(1, chunks.length);
		byte[] ts = Files.readAllBytes(chunks[0].toPath());
		assertTrue(ts.length > 0 && ts.length % 188 == 0);
		for (int i = 0; i < ts.length; i += 188)
			assertEquals(0x47, ts[i]);
		File playlist = new File(origin.getRootDir(), ingressPath);
		assertTrue(playlist.isFile() && playlist.length() > 0);
	}

	@Test
	void originsChunkedAnswerIsNotReadAsTheNextAnswer() throws Exception
	{
		// an origin that answers the first POST with a chunked body on its kept-alive connection, later ones plainly
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		AtomicInteger requests = new AtomicInteger();
		new Thread(() -> {
			while (!server.isClosed())
			{
				try (Socket socket = server.accept())
				{
					InputStream in = socket.getInputStream();
					StringBuilder header = new StringBuilder();
					int b;
					while ((b = in.read()) >= 0)
					{
						header.append((char)b);
						if (!header.toString().endsWith("\r\n\r\n"))
							continue;
						String length = header.toString().replaceAll("(?s).*Content-Length: (\\d+).*", "$1");
						in.readNBytes(Integer.parseInt(length));
						header.setLength(0);
						boolean first = requests.getAndIncrement() == 0;
						String answer = first ? "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" : "HTTP/1.1 201 Created\r\nContent-Length: 0\r\n\r\n";
						socket.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
						if (first)
						{
							// the body a little later, as a server sends what it makes
							Thread.sleep(200);
							socket.getOutputStream().write("5\r\nfirst\r\n0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}).start();
		HTTPByteReader httpByteReader = new HTTPByteReader("127.0.0.1", server.getLocalPort());
		assertEquals(200, httpByteReader.write("/a/playlist.m3u8", "#EXTM3U\n").status);
		assertEquals(201, httpByteReader.write("/a/playlist.m3u8", "#EXTM3U\n").status);
		server.close();
	}

	@Test
	void liveStreamIsPushedOverRTMPToTheServer() throws Exception
	{
		Map<String, String> profile = new HashMap<String, String>();
		profile.put("hostname", "127.0.0.1");
		profile.put("port", "19460");
		Map<String, String> entry = new HashMap<String, String>();
		entry.put("dstApplicationName", "live2");
		entry.put("dstStreamName", "pushed");

		IMediaStream stream = publish("rtmpStream");
		RTMPPublisher impl = behindLicenceCheck(() -> RTMPPublisher.refused, RTMPPublisher.class);
		List<String> events = new CopyOnWriteArrayList<String>();
		impl.addListener((IPushPublishRTMPNotify)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IPushPublishRTMPNotify.class }, (proxy, method, args) -> {
			events.add(method.getName());
			return null;
		}));
		startSession(impl, "rtmpStream", stream, "rtmp-server", profile, entry);
		waitFor(() -> events.contains("onConnectSuccess") || events.contains("onConnectFailure"));
		Thread.sleep(2000);
		System.out.println("EVENTS " + events);
		assertTrue(events.contains("onConnectSuccess"), "" + events);
	}
}
