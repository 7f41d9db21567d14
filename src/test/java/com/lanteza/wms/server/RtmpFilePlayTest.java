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
import java.util.stream.Collectors;

import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RTMP clients play files of the application's content folder: an MP4 (H.264 + AAC) to its end, with its codec configs, seek and pause, an MP3 with seek,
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

	static boolean isVideoFrame(Message m, int id)
	{
		return m.type == 9 && m.streamId == id && m.body.length > 5 && m.body[1] == 1;
	}

	// a video frame's time, from its content (HTTPStreamingTestHost.videoFrame): the reader sends the video config
	// that follows a seek with a relative timestamp, so video timestamps after a seek go on from the ones before it
	static long frameTime(Message m)
	{
		return ((m.body[m.body.length - 1] - 48) & 0xff) * (long)HTTPStreamingTestHost.VIDEOFRAME;
	}

	// the frames go on from the given one to the first that does not follow it (repeats of a frame aside)
	static Message nextUnfollowed(RtmpClient client, int id, Message before) throws Exception
	{
		long last = frameTime(before);
		while (true)
		{
			Message m = client.await(m2 -> isVideoFrame(m2, id));
			if (frameTime(m) != last && frameTime(m) != last + HTTPStreamingTestHost.VIDEOFRAME)
				return m;
			last = frameTime(m);
		}
	}

	@Test
	void mp4IsPlayedWithCodecConfigsToTheEndSeekedAndPaused() throws Exception
	{
		reader(Mp4Reader.class);
		try (RtmpClient client = connect())
		{
			int id = client.createStream();
			client.call(id, "play", "sample.mp4");
			List<Message> media = collect(client, m -> (m.type == 8 || m.type == 9) && m.streamId == id && m.body.length > 1, 40);
			Message firstVideo = media.stream().filter(m -> m.type == 9).findFirst().get();
			Message firstAudio = media.stream().filter(m -> m.type == 8).findFirst().get();
			assertEquals(0, firstVideo.body[1], "AVC sequence header first");
			assertEquals(0x17, firstVideo.body[0]);
			assertEquals(0, firstAudio.body[1], "AAC config first");
			assertEquals(HTTPStreamingTestHost.AUDIOCONFIG[2], firstAudio.body[2]);
			assertEquals(HTTPStreamingTestHost.AUDIOCONFIG[3], firstAudio.body[3]);
			List<Message> video = media.stream().filter(m -> isVideoFrame(m, id)).collect(Collectors.toList());
			for (int i = 0; i < video.size(); i++)
			{
				Message m = video.get(i);
				assertEquals(i * HTTPStreamingTestHost.VIDEOFRAME, m.timestamp);
				byte[] frame = HTTPStreamingTestHost.videoFrame(m.timestamp);
				assertEquals(frame[0], m.body[0]);
				assertEquals(frame[frame.length - 1], m.body[m.body.length - 1]);
			}
			// past the first buffer (2 s)
			Message played = client.await(m -> isVideoFrame(m, id) && m.timestamp == 4000);

			// the nearest key frame (one every 2 s) to 7300 is 8000; continued play would give 7300
			client.call(id, "seek", 7300);
			Message seeked = nextUnfollowed(client, id, played);
			assertEquals(8000, frameTime(seeked));
			assertEquals(0x17, seeked.body[0]);

			client.call(id, "pause", true, 8500);
			Thread.sleep(2500);
			client.received.clear();
			Thread.sleep(2500);
			for (Message m : client.received)
				assertFalse(m.type == 9 || m.type == 8, "media while paused");
			client.call(id, "pause", false, 8500);
			Message resumed = client.await(m -> isVideoFrame(m, id));
			assertTrue(frameTime(resumed) >= 8000);

			client.call(id, "seek", 20500);
			seeked = nextUnfollowed(client, id, resumed);
			assertEquals(20000, frameTime(seeked));
			// to the file's last frame
			while (frameTime(seeked) < 24000 - HTTPStreamingTestHost.VIDEOFRAME)
			{
				Message m = client.await(m2 -> isVideoFrame(m2, id));
				assertTrue(frameTime(m) == frameTime(seeked) || frameTime(m) == frameTime(seeked) + HTTPStreamingTestHost.VIDEOFRAME);
				seeked = m;
			}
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
	void mp3IsPlayedAndSeeked() throws Exception
	{
		reader(Mp3Reader.class);
		Files.write(new File(storage, "song.mp3").toPath(), mp3(500));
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

			// the frame that starts at or after 6000 ms: frame 230 (6008 ms); continued play would give frame 192 (5015 ms)
			client.call(id, "seek", 6000);
			Message afterSeek = client.await(m -> m.type == 8 && m.streamId == id && m.body.length > 1 && m.timestamp >= 5000);
			assertEquals((byte)230, afterSeek.body[417]);
			assertEquals(6000, afterSeek.timestamp, 30);
			Message next = client.await(m -> m.type == 8 && m.streamId == id && m.body.length > 1);
			assertEquals((byte)231, next.body[417]);
			assertTrue(next.timestamp > afterSeek.timestamp);
		}
	}
}
