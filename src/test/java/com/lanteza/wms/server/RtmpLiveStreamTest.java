package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.RtmpTestHost.Message;
import com.lanteza.wms.server.RtmpTestHost.RtmpClient;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One RTMP client publishes a live stream to the running server, a second one plays it: handshake, connect,
 * createStream, publish / play, audio and video messages, over sockets through the server's codec, handler,
 * request adapter, ModuleCore, MediaStreamMap and the live stream classes. Starts behind the licence checks
 * named in RtmpTestHost; the live receiver's first-packet licence check is started behind as well.
 */
class RtmpLiveStreamTest
{
	@TempDir
	static Path home;
	static SocketAcceptor acceptor;
	static IApplicationInstance appInstance;

	@BeforeAll
	static void start() throws Exception
	{
		ServerTestHost.start(home, 19410);
		acceptor = RtmpTestHost.listen(19411);
		appInstance = RtmpTestHost.application(RtmpTestHost.APPLICATION, MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName());
	}

	@AfterAll
	static void stop()
	{
		acceptor.unbindAll();
		Server.getInstance().stopServer();
	}

	static void startBehindLicenceCheck(IMediaStream stream) throws Exception
	{
		Field receiverField = MediaStreamLive.class.getDeclaredField("liveReceiver");
		receiverField.setAccessible(true);
		Field check = LiveReceiver.class.getDeclaredField("firstPacketCheck");
		check.setAccessible(true);
		check.set(receiverField.get(stream), false);
	}

	@Test
	void publishedStreamIsPlayedToAnotherClient() throws Exception
	{
		try (RtmpClient publisher = new RtmpClient(19411))
		{
			publisher.connect(RtmpTestHost.APPLICATION);
			RtmpTestHost.acceptConnect(appInstance);
			int publishId = publisher.createStream();
			assertTrue(publishId > 0);
			publisher.call(publishId, "publish", "myStream", "live");
			// the status message (its name and fields are hidden texts) on the published stream
			publisher.await(m -> m.type == 20 && m.streamId == publishId);
			IMediaStream published = appInstance.getStreams().getStream("myStream");
			assertNotNull(published);
			assertTrue(published instanceof MediaStreamLive);
			startBehindLicenceCheck(published);

			RtmpClient player = new RtmpClient(19411);
			player.connect(RtmpTestHost.APPLICATION);
			com.lanteza.wms.client.Client playClient = RtmpTestHost.acceptConnect(appInstance);
			int playId = player.createStream();
			player.call(playId, "play", "myStream");

			byte[] video = new byte[300];
			video[0] = 0x12; // key frame, Sorenson H.263
			byte[] audio = new byte[200];
			audio[0] = 0x2F; // MP3, 44 kHz, 16 bit, stereo
			Message received = null;
			for (int i = 0; i < 200 && received == null; i++)
			{
				video[1] = (byte)i;
				audio[1] = (byte)i;
				publisher.send(4, 9, publishId, i * 40, video);
				publisher.send(5, 8, publishId, i * 40 + 20, audio);
				Thread.sleep(40);
				for (Message m : player.received)
					if (m.type == 9 && m.streamId == playId)
						received = m;
			}
			System.out.println("DBG packets " + ((MediaStreamLive)published).getPacketCount() + " play " + ((MediaStreamLive)published).getPlayPackets().size());
			IMediaStream ps = appInstance.getStreams().getStream(playClient, playId);
			System.out.println("DBG ps " + ps + " play=" + (ps == null ? "" : ps.isPlay() + " name=" + ps.getName() + " player=" + ps.getPlayer() + " open=" + ps.isOpen()) + " resp=" + playClient.getRespFunctions().isPending() + " canSend " + playClient.canSendData());
			for (Message m : player.received) System.out.println("DBG player type=" + m.type + " sid=" + m.streamId + " len=" + m.body.length);
			assertNotNull(received, "no video message played");
			assertEquals(video.length, received.body.length);
			assertEquals(0x12, received.body[0]);
			assertArrayEquals(Arrays.copyOfRange(video, 2, video.length), Arrays.copyOfRange(received.body, 2, received.body.length));
			player.close();
		}
	}
}
