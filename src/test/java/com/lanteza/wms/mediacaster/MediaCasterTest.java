package com.lanteza.wms.mediacaster;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.rtp.RTPTestHost;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.server.RtmpTestHost;
import com.lanteza.wms.server.RtmpTestHost.RtmpClient;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A SHOUTcast pull: the application's media caster streams (as a stream of a media caster stream type gets them)
 * start a ShoutCastReceiver on a source given as a JSON stream alias; a small MP3 sender on this machine answers.
 * Behind these hidden names: the media casters list (the MediaCasterItem is built here), the source alias's JSON
 * marker (the source is a JSON object), the request's text (the sender answers what it gets) and the response
 * headers' charset (so no metadata interval: plain MP3 after the headers); the live receiver's first-packet
 * licence check is started behind.
 * A live repeater pull from the same server on a second host port (the server is one per JVM; the repeater's
 * RTMP client connects to any host port, itself included): it stops at the origin URL's hidden separators, the
 * connect request's and result's hidden names (and the origin's connect and chunk size announcement behind them)
 * and the hidden names of its createStream and play calls; each is started behind as noted at its place.
 */
class MediaCasterTest
{
	@TempDir
	static Path home;
	static IApplicationInstance appInstance;

	@BeforeAll
	static void start() throws Exception
	{
		ServerTestHost.start(home, 19441);
		appInstance = RTPTestHost.application();
	}

	@AfterAll
	static void stop()
	{
		Server.getInstance().stopServer();
	}

	// an MPEG-1 layer III frame, 128 kbps, 44.1 kHz, joint stereo: 417 bytes, the frame's number in byte 10
	static byte[] mp3Frame(int i)
	{
		byte[] frame = new byte[417];
		frame[0] = (byte)0xFF;
		frame[1] = (byte)0xFB;
		frame[2] = (byte)0x90;
		frame[3] = (byte)0x64;
		frame[10] = (byte)i;
		return frame;
	}

	@Test
	void shoutCastStreamComesInAsLiveStream() throws Exception
	{
		try (ServerSocket sender = new ServerSocket(19442, 1, InetAddress.getByName("127.0.0.1")))
		{
			Thread thread = new Thread(() -> {
				try (Socket socket = sender.accept())
				{
					socket.getInputStream().read(new byte[1024]);
					OutputStream out = socket.getOutputStream();
					out.write("ICY 200 OK\r\nicy-name: test\r\ncontent-type: audio/mpeg\r\nicy-br: 128\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					for (int i = 0; i < 60; i++)
					{
						out.write(mp3Frame(i));
						out.flush();
						Thread.sleep(26);
					}
					Thread.sleep(2000);
				}
				catch (Exception e)
				{
				}
			});
			thread.start();

			MediaCasterItem shoutcast = new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName());
			MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire("{\"uri\":\"http://127.0.0.1:19442/\"}", shoutcast);
			IMediaStream stream = item.getMediaCaster().getStream();
			Field receiver = MediaStreamLive.class.getDeclaredField("liveReceiver");
			receiver.setAccessible(true);
			Field check = LiveReceiver.class.getDeclaredField("firstPacketCheck");
			check.setAccessible(true);
			check.set(receiver.get(stream), false);
			thread.join();

			// MP3 audio packets (44.1 kHz, 16 bit, stereo) of 4 frames each, in order, 4 x 1152 samples apart
			List<AMFPacket> audio = new ArrayList<AMFPacket>();
			for (AMFPacket packet : stream.getPlayPackets())
				if (packet.getType() == 8)
					audio.add(packet);
			assertTrue(audio.size() >= 12, audio.size() + " packets");
			for (int n = 0; n < audio.size(); n++)
			{
				byte[] data = audio.get(n).getData();
				assertEquals(1 + 4 * 417, data.length);
				assertEquals(0x2F, data[0]);
				for (int f = 0; f < 4; f++)
					assertEquals(4 * n + f, data[1 + f * 417 + 10]);
				if (n > 0)
					assertEquals(104.5, audio.get(n).getAbsTimecode() - audio.get(n - 1).getAbsTimecode(), 1);
			}
		}
	}

	@Test
	void liveRepeaterPullsTheOriginsStreamAsLiveStream() throws Exception
	{
		SocketAcceptor originPort = RtmpTestHost.listen(19530);
		IApplicationInstance origin = RtmpTestHost.application(RtmpTestHost.APPLICATION, MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName());
		try (RtmpClient publisher = new RtmpClient(19530))
		{
			publisher.connect(RtmpTestHost.APPLICATION);
			RtmpTestHost.acceptConnect(origin);
			int publishId = publisher.createStream();
			publisher.call(publishId, "publish", "cam", "live");
			publisher.await(m -> m.type == 20 && m.streamId == publishId);
			RtmpTestHost.startBehindLicenceCheck(origin.getStreams().getStream("cam"));

			// the live repeater's media caster class and its origin URL class (their package is named here by the code)
			Class<?> urlClass = MediaStreamMediaCasterUtils.class.getMethod("getRepeaterOriginURLs", String.class, IApplicationInstance.class, String.class).getReturnType().getComponentType();
			Class<?> receiverClass = Class.forName(urlClass.getPackageName() + ".LiveMediaStreamReceiver");
			MediaCasterItem repeater = new MediaCasterItem("liverepeater", "live", receiverClass.getName());
			MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire("{\"uri\":\"rtmp://127.0.0.1:19530/live/cam\"}", repeater);
			IMediaCaster receiver = item.getMediaCaster();
			// decodeURL splits the source at a hidden separator and gives no URL, so connect stops: behind it, the URL as
			// LiveMediaStreamURL.decodeURL would make it, and the reconnector started as connect starts it
			Object url = urlClass.getConstructor().newInstance();
			urlClass.getMethod("setMethod", String.class).invoke(url, "rtmp");
			urlClass.getMethod("setDomain", String.class).invoke(url, "127.0.0.1");
			urlClass.getMethod("setPort", int.class).invoke(url, 19530);
			urlClass.getMethod("setApplication", String.class).invoke(url, RtmpTestHost.APPLICATION);
			urlClass.getMethod("setAppInstance", String.class).invoke(url, "_definst_");
			urlClass.getMethod("setStreamName", String.class).invoke(url, "cam");
			Object urls = Array.newInstance(urlClass, 1);
			Array.set(urls, 0, url);
			Field urlField = receiverClass.getDeclaredField("liveMediaStreamURL");
			urlField.setAccessible(true);
			urlField.set(receiver, urls);
			Field tryConnect = receiverClass.getDeclaredField("tryConnect");
			tryConnect.setAccessible(true);
			tryConnect.set(receiver, true);
			Method startReconnector = receiverClass.getDeclaredMethod("startReconnector");
			startReconnector.setAccessible(true);
			startReconnector.invoke(receiver);

			// the receiver's connection reaches the origin; its connect request stops at the origin's hidden names
			Client edgeClient = RtmpTestHost.acceptConnect(origin);
			NetConnection connection = ((IMediaCasterNetConnection)receiver).getNetConnection();
			// the origin sends in chunks of its client's size: the connect response that would announce it is hidden
			connection.setReceiveChunkSize(edgeClient.getSendChunkSize());
			// behind the connect result's hidden names: createStream, its result to the receiver's StreamCreateResult
			connection.registerCallback("_result", (c, function, params) -> connection.getCallResults().handleResult(c, function, params));
			Constructor<?> create = Class.forName(receiverClass.getName() + "$StreamCreateResult").getDeclaredConstructor(receiverClass, receiverClass);
			create.setAccessible(true);
			INetConnectionCallResult createResult = (INetConnectionCallResult)create.newInstance(receiver, receiver);
			CompletableFuture<Integer> created = new CompletableFuture<Integer>();
			connection.call("createStream", (c, function, params) -> {
				createResult.onResult(c, function, params);
				created.complete(params.getInt(3));
			});
			int streamId = created.get(15, TimeUnit.SECONDS);
			// the play call's name is hidden too: the stream is played as it would call it
			connection.call("play", connection.getStreams().getStream(connection, streamId), null, "cam");

			IMediaStream edge = receiver.getStream();
			RtmpTestHost.startBehindLicenceCheck(edge);
			byte[] video = new byte[300];
			video[0] = 0x12;
			List<AMFPacket> repeated = new ArrayList<AMFPacket>();
			for (int i = 0; i < 200 && repeated.size() < 5; i++)
			{
				video[1] = (byte)i;
				publisher.send(4, 9, publishId, i * 40, video);
				Thread.sleep(40);
				repeated.clear();
				for (AMFPacket packet : edge.getPlayPackets())
					if (packet.getType() == 9)
						repeated.add(packet);
			}
			// the edge's stream gets the origin's video messages as published: after the origin player's first picture
			// (its latest key frame) the frames in order, 40 ms apart
			assertTrue(repeated.size() >= 5, repeated.size() + " packets");
			for (int n = 2; n < repeated.size(); n++)
			{
				assertEquals(video.length, repeated.get(n).getSize());
				assertEquals(1, (repeated.get(n).getData()[1] & 0xff) - (repeated.get(n - 1).getData()[1] & 0xff));
				assertEquals(40, repeated.get(n).getAbsTimecode() - repeated.get(n - 1).getAbsTimecode());
			}
			item.release();
		}
		finally
		{
			originPort.unbindAll();
		}
	}

	@Test
	void liveRepeaterReconnectsAfterItsReconnectorWasInterrupted() throws Exception
	{
		Class<?> urlClass = MediaStreamMediaCasterUtils.class.getMethod("getRepeaterOriginURLs", String.class, IApplicationInstance.class, String.class).getReturnType().getComponentType();
		Class<?> receiverClass = Class.forName(urlClass.getPackageName() + ".LiveMediaStreamReceiver");
		MediaCasterItem repeater = new MediaCasterItem("liverepeater", "live", receiverClass.getName());
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire("{\"uri\":\"rtmp://127.0.0.1:19531/live/gone\"}", repeater);
		IMediaCaster receiver = item.getMediaCaster();
		Field running = receiverClass.getDeclaredField("isReconnectorRunning");
		running.setAccessible(true);
		running.set(receiver, true); // as startReconnector marks it
		// the reconnector's thread is interrupted in its wait before the next try (as a pool stopping would do)
		Constructor<?> create = Class.forName(receiverClass.getName() + "$Reconnector").getDeclaredConstructor(receiverClass, receiverClass);
		create.setAccessible(true);
		Runnable reconnector = (Runnable)create.newInstance(receiver, receiver);
		Thread thread = new Thread(reconnector);
		thread.start();
		thread.interrupt();
		thread.join(5000);
		assertFalse(thread.isAlive());
		// the reconnector is no longer counted as running, so the next one can start
		assertFalse((Boolean)receiverClass.getMethod("isReconnectorRunning").invoke(receiver));
		item.release();
	}
}
