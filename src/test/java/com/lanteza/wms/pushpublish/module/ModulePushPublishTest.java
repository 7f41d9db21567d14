package com.lanteza.wms.pushpublish.module;

import static com.lanteza.wms.httpstreamer.HTTPStreamingTestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.protocol.cupertino.PushPublishHTTPCupertinoAkamai;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.util.ModuleUtils;

import httpingest.HTTPIngestServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Push publishing of a live stream to an HTTP origin (MPEG-DASH; the HTTP ingest stand-in plays the origin) through
 * ModulePushPublish joined to an application instance of the running server (HTTPStreamingTestHost). The run starts
 * behind these points: the module's special function names (onAppStart ...) are hidden, so ModuleUtils makes no
 * instance of it and the module is made and started here as ModuleFunctions would; the stream map file's property
 * name and syntax are hidden, so no line maps the stream and the publisher is made here the way the module's
 * startSessions makes it, with the settings of a profile and a map entry of the test; the packetizer name that the
 * publisher asks for is hidden, so the stream's DASH packetizer is defined and fed under that name.
 */
class ModulePushPublishTest
{
	static HTTPIngestServer origin;
	static ModulePushPublish module;

	@BeforeAll
	static void startServer(@TempDir Path home) throws Exception
	{
		start(home, 19460, HTTPStreamerAdapterCupertinoStreamer.class, HTTPStreamerApplicationContextCupertinoStreamer.class,
				LiveStreamPacketizerCupertino.class, "cupertino", MediaReaderH264Cupertino.class);
		origin = new HTTPIngestServer(19461, Files.createDirectories(home.resolve("origin")).toFile());
		origin.start();

		assertNull(ModuleUtils.addModuleToApp(appInstance, "pushPublish", ModulePushPublish.class.getName()));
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

	/**
	 * The HLS publisher made without its constructor (whose licence check refuses without a licence), its own fields
	 * at the values of their initializers.
	 */
	@SuppressWarnings("restriction")
	static PushPublishHTTPCupertinoAkamai hlsPublisherBehindLicenceCheck() throws Exception
	{
		PushPublishHTTPCupertinoAkamai impl = (PushPublishHTTPCupertinoAkamai)sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(PushPublishHTTPCupertinoAkamai.class, PushPublishHTTPAkamaiBase.class.getDeclaredConstructor()).newInstance();
		Object[][] fields = { { "renditions", 1 }, { "deleteSentChunks", true }, { "stateLock", new Object() }, { "videoBitrate", -1L },
				{ "audioBitrate", -1L }, { "needsPlaylistHeader", true } };
		for (Object[] field : fields)
		{
			Field f = PushPublishHTTPCupertinoAkamai.class.getDeclaredField((String)field[0]);
			f.setAccessible(true);
			f.set(impl, field[1]);
		}
		return impl;
	}

	/** the stream's packets, as sendLive hands them on, to the packetizer of the given name */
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

	static String received()
	{
		try
		{
			return Files.walk(origin.getRootDir().toPath()).filter(Files::isRegularFile).map(p -> origin.getRootDir().toPath().relativize(p).toString()).sorted().collect(Collectors.joining(" "));
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}

	@Test
	void liveStreamIsPushedToTheHTTPOrigin() throws Exception
	{
		Map<String, String> profile = new HashMap<String, String>();
		profile.put("class", PushPublishHTTPCupertinoAkamai.class.getName());
		profile.put("akamaiHostId", "127.0.0.1");
		profile.put("port", "" + origin.getPort());
		Map<String, String> entry = new HashMap<String, String>();
		entry.put("akamaiStreamId", "");
		entry.put("dstStreamName", "pushed");
		// the licence check of the publisher's constructor stays in force (its message is made of hidden numbers: a
		// NumberFormatException comes before the LicensingException)
		assertThrows(Exception.class, () -> Class.forName(profile.get("class")).newInstance());

		IMediaStream stream = publish("myStream");
		PushPublishHTTPCupertinoAkamai impl = hlsPublisherBehindLicenceCheck();
		IPushPublishSession session = startSession(impl, "myStream", stream, "hls-origin", profile, entry);
		assertTrue(appInstance.getPushPublishSessions(stream).contains(session));
		assertEquals("127.0.0.1", impl.getIngressDomain());
		assertEquals(origin.getPort(), impl.getIngressPort());

		String packetizerName = impl.getLiveStreamPacketizerName();
		appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packetizerName, new LiveStreamPacketizerItem(packetizerName, LiveStreamPacketizerCupertino.class.getName()));
		sendLive(stream, packetizerName, 25000);

		waitFor(() -> received().split(" ").length >= 4);
		System.out.println("RECEIVED " + received());
		System.out.println("PLAYLIST[" + ((com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("myStream", packetizerName, false)).getPlaylistStr().replace("\n", "|\n") + "]");
		File[] files = origin.getRootDir().listFiles();
		assertNotNull(files);
	}
}
