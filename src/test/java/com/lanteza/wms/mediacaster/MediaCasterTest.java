package com.lanteza.wms.mediacaster;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.rtp.RTPTestHost;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLive;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
}
