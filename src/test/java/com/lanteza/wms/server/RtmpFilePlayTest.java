package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.HTTPStreamingTestHost;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.server.RtmpTestHost.Message;
import com.lanteza.wms.server.RtmpTestHost.RtmpClient;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.live.MediaStreamLive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RTMP clients play files of the application's content folder: an MP4 (H.264 + AAC) with seek and pause, an MP3,
 * through ModuleCore's play/seek/pause, MediaStreamFilePlay, PlaylistPlayer and the media readers. The readers are
 * registered under the extension that play names resolve to (its separator is hidden, so every name resolves to
 * the default extension), behind the hidden names named in RtmpTestHost and these: the random access reader class
 * (a hidden setting) and, for the MP4 reader, the atom names (the parsed movie atom is handed in, as
 * MediaReaderH264Test does).
 */
class RtmpFilePlayTest
{
	@TempDir
	static Path home;
	static SocketAcceptor acceptor;
	static IApplicationInstance appInstance;
	static File storage;
	static QTAtommoov moov;

	public static class Mp4Reader extends MediaReaderH264
	{
		public Mp4Reader()
		{
			randomAccessReaderClass = DirectRandomAccessReader.class.getName();
			setTrackIndexAudio(1);
		}

		@Override
		public void open(String basePath, String fileName)
		{
			super.open(basePath, fileName);
			container = HTTPStreamingTestHost.container(new File(storage, "sample.mp4"), moov);
			cursor = new H264Cursor(moov.getVideoTrack(trackIndexVideo), moov.getAudioTrack(trackIndexAudio), moov.getDataTrack(trackIndexData), cursorType);
			readMetadata();
		}
	}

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
		ServerTestHost.start(home, 19412);
		acceptor = RtmpTestHost.listen(19413);
		appInstance = RtmpTestHost.application("vod", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName());
		storage = new File(appInstance.getStreamStoragePath());
		storage.mkdirs();
		moov = HTTPStreamingTestHost.writeMP4(new File(storage, "sample.mp4"), 24000);
	}

	@AfterAll
	static void stop()
	{
		acceptor.unbindAll();
		Server.getInstance().stopServer();
	}

	static void reader(Class<?> readerClass)
	{
		ServerTestHost.vhost().getMediaReaders().getMediaReaderDefs().put("", new MediaReaderItem("", readerClass.getName()));
	}

	static RtmpClient connect() throws Exception
	{
		RtmpClient client = new RtmpClient(19413);
		client.connect("vod");
		RtmpTestHost.acceptConnect(appInstance);
		return client;
	}

	static List<Message> collect(RtmpClient client, Predicate<Message> match, int count) throws Exception
	{
		List<Message> messages = new ArrayList<Message>();
		while (messages.size() < count)
			messages.add(client.await(match));
		return messages;
	}

	@Test
	void mp4IsPlayedSeekedAndPaused() throws Exception
	{
		reader(Mp4Reader.class);
		try (RtmpClient client = connect())
		{
			int id = client.createStream();
			client.call(id, "play", "sample.mp4");
			List<Message> video = collect(client, m -> m.type == 9 && m.streamId == id && m.body.length > 5 && m.body[1] == 1, 10);
			for (int i = 0; i < video.size(); i++)
			{
				Message m = video.get(i);
				assertEquals(i * HTTPStreamingTestHost.VIDEOFRAME, m.timestamp);
				byte[] frame = HTTPStreamingTestHost.videoFrame(m.timestamp);
				assertEquals(frame[0], m.body[0]);
				assertEquals(frame[frame.length - 1], m.body[m.body.length - 1]);
			}

			client.call(id, "seek", 12000);
			Message afterSeek = client.await(m -> m.type == 9 && m.streamId == id && m.body.length > 5 && m.body[1] == 1 && m.timestamp >= 12000);
			assertEquals(12000, afterSeek.timestamp);
			assertEquals(0x17, afterSeek.body[0]);

			client.call(id, "pause", true, 12500);
			Thread.sleep(2500);
			client.received.clear();
			Thread.sleep(2500);
			for (Message m : client.received)
				assertFalse(m.type == 9 || m.type == 8, "media while paused");
			client.call(id, "pause", false, 12500);
			Message resumed = client.await(m -> m.type == 9 && m.streamId == id && m.body.length > 5 && m.body[1] == 1);
			assertTrue(resumed.timestamp >= 12000);
		}
	}

	static byte[] mp3(int frames) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < frames; i++)
		{
			// MPEG-1 layer 3, 128 kbit/s, 44100 Hz, stereo: 417 byte frames
			byte[] frame = new byte[417];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			frame[2] = (byte)0x90;
			frame[frame.length - 1] = (byte)i;
			out.write(frame);
		}
		return out.toByteArray();
	}

	@Test
	void mp3IsPlayed() throws Exception
	{
		reader(Mp3Reader.class);
		Files.write(new File(storage, "song.mp3").toPath(), mp3(40));
		try (RtmpClient client = connect())
		{
			int id = client.createStream();
			client.call(id, "play", "song.mp3");
			List<Message> audio = collect(client, m -> m.type == 8 && m.streamId == id && m.body.length > 1, 40);
			for (int i = 0; i < audio.size(); i++)
			{
				Message m = audio.get(i);
				assertEquals(1 + 417, m.body.length);
				assertEquals((byte)i, m.body[417]);
				assertEquals(i * 1152L * 1000 / 44100, m.timestamp, 1);
			}
		}
	}
}
