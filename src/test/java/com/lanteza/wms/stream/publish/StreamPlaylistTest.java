package com.lanteza.wms.stream.publish;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.server.RtmpTestHost;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.live.MediaStreamLive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server-side playlist of two MP3 files of the application's content folder, published as a live stream by
 * Stream through its Publisher and PublishingProviderMediaReader: the files' frames come out of the live stream one
 * file after the other, in real time. Starts behind the hidden names and the live receiver's licence check named in
 * RtmpTestHost; the MP3 reader's random access reader class is a hidden setting (given by the reader here).
 */
class StreamPlaylistTest
{
	@TempDir
	static Path home;
	static IApplicationInstance appInstance;

	public static class Mp3Reader extends MediaReaderMP3
	{
		public Mp3Reader()
		{
			randomAccessReaderClass = DirectRandomAccessReader.class.getName();
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		ServerTestHost.start(home, 19414);
		appInstance = RtmpTestHost.application("playlist", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName());
		ServerTestHost.vhost().getMediaReaders().getMediaReaderDefs().put("", new MediaReaderItem("", Mp3Reader.class.getName()));
	}

	@AfterAll
	static void stop()
	{
		Server.getInstance().stopServer();
	}

	// MPEG-1 layer 3 frames, 128 kbit/s, 44100 Hz, stereo (417 bytes), each marked with its file and number
	static void mp3(File file, char mark, int frames) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < frames; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			frame[2] = (byte)0x90;
			frame[415] = (byte)mark;
			frame[416] = (byte)i;
			out.write(frame);
		}
		Files.write(file.toPath(), out.toByteArray());
	}

	@Test
	void playlistOfTwoFilesIsPublishedInOrder() throws Exception
	{
		File storage = new File(appInstance.getStreamStoragePath());
		storage.mkdirs();
		mp3(new File(storage, "first.mp3"), 'A', 20);
		mp3(new File(storage, "second.mp3"), 'B', 20);

		Stream stream = Stream.createInstance(appInstance, "channel");
		stream.setRepeat(false);
		IMediaStream published = stream.getPublisher().getStream();
		assertSame(published, appInstance.getStreams().getStream("channel"));
		RtmpTestHost.startBehindLicenceCheck(published);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		published.addLivePacketListener((s, packet) -> {
			synchronized (packets)
			{
				if (packet.getType() == 8 && packet.getSize() > 1)
					packets.add(packet);
			}
		});

		long start = System.currentTimeMillis();
		stream.play("first.mp3", 0, -1, true);
		stream.addToPlaylist(1, "second.mp3", 0, -1);
		RtmpTestHost.waitFor(() -> {
			synchronized (packets)
			{
				return packets.size() >= 40;
			}
		});
		// 40 frames of 26 ms are published in real time
		assertTrue(System.currentTimeMillis() - start >= 700);
		stream.close();

		synchronized (packets)
		{
			for (int i = 0; i < 40; i++)
			{
				byte[] data = packets.get(i).getData();
				assertEquals(i < 20 ? 'A' : 'B', (char)data[1 + 415], "frame " + i);
				assertEquals((byte)(i % 20), data[1 + 416]);
				// the second file goes on from the first one's last timecode
				if (i > 0)
					assertTrue(packets.get(i).getAbsTimecode() >= packets.get(i - 1).getAbsTimecode());
			}
		}
	}
}
