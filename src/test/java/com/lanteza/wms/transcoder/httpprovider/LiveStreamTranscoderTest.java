package com.lanteza.wms.transcoder.httpprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.transcoder.model.ITranscoderVideoEncoderNotify;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionVideoEncode;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * A live stream (1280x720 H.264, AAC) goes through the transcoder session of a template with two
 * renditions: each rendition's encoder sends frames whose codec config has the rendition's size,
 * its audio is encoded as AAC, and HTTPTranscoderThumbnail's grab gives a PNG of the asked size.
 * The run begins behind three points: the licence check of LiveStreamTranscoder's constructor
 * (the transcoder is made without it), the template loader (its element names are hidden, so the
 * template is built in code) and the destinations' publishers (made on the first packet of a
 * published stream; frames are taken from the encoders here).
 */
class LiveStreamTranscoderTest
{
	// SPS / PPS of a 1280x720 baseline stream at 30 fps
	private static final String SPS_1280X720 = "6742001fda014016e8400000fa00003a9821";
	private static final String PPS = "68ce3c80";

	@Test
	void liveStreamIsTranscodedIntoTheTemplateRenditionsAndThumbnailed() throws Exception
	{
		ThreadPool threadPool = null;
		TranscoderSession session = null;
		try
		{
			Map<String, Object> vhostAnswers = new HashMap<String, Object>();
			vhostAnswers.put("getName", "_defaultVHost_");
			IVHost vhost = answering(IVHost.class, vhostAnswers);
			threadPool = new ThreadPool(vhost, "transcoderTest");
			threadPool.init(2);
			vhostAnswers.put("getHandlerThreadPool", threadPool);
			Map<String, Object> appAnswers = new HashMap<String, Object>();
			appAnswers.put("getContextStr", "live/_definst_");
			appAnswers.put("getName", "_definst_");
			appAnswers.put("getVHost", vhost);
			IApplicationInstance appInstance = answering(IApplicationInstance.class, appAnswers);

			LiveStreamTranscoder transcoder = transcoderBehindLicenceCheck(appInstance, "myStream");
			TranscoderStream template = transcoder.getTranscodingStream();
			addRendition(template, "360p", 640, 360, 800000);
			addRendition(template, "160p", 0, 160, 200000);

			TranscoderSession running = transcoder.getTranscodingSession();
			session = running;
			running.init(transcoder, template);

			AtomicInteger encoded360 = new AtomicInteger();
			running.getSessionVideo().getEncode("360p").addFrameListener(new ITranscoderVideoEncoderNotify()
			{
				public void onBeforeEncodeFrame(TranscoderSessionVideoEncode encode, TranscoderStreamDestinationVideo destination, long frameNumber)
				{
				}

				public void onAfterEncodeFrame(TranscoderSessionVideoEncode encode, TranscoderStreamDestinationVideo destination, long frameNumber)
				{
					encoded360.incrementAndGet();
				}
			});

			HTTPTranscoderThumbnail thumbnailProvider = new HTTPTranscoderThumbnail();
			HTTPTranscoderThumbnail.GrabResult grab = thumbnailProvider.new GrabResult();
			grab.imageFormat = "png";
			grab.streamKey = "live/_definst_/myStream";
			template.getSource().getVideo().grabFrame(grab, 320, 180);

			// the source: codec configs, then a key frame and inter frames every 33 ms, AAC every 23 ms
			running.getVideoDecoderWorker().handlePacket(null, flvPacket(9, 0, "1700000000" + avcc()));
			running.getAudioDecoderWorker().handlePacket(null, flvPacket(8, 0, "af001210"));
			for (int i = 0; i < 30; i++)
			{
				String frame = i == 0 ? "1701000000" + nal("65b8" + "00".repeat(200)) : "2701000000" + nal("41e0" + "00".repeat(40));
				running.getVideoDecoderWorker().handlePacket(null, flvPacket(9, i * 33, frame));
				running.getAudioDecoderWorker().handlePacket(null, flvPacket(8, i * 23, "af01" + "21".repeat(100)));
				Thread.sleep(5);
			}

			waitFor(() -> running.getSessionVideo().getEncode("360p").getCodecInfo() != null && running.getSessionVideo().getEncode("160p").getCodecInfo() != null);
			MediaCodecInfoVideo video360 = running.getSessionVideo().getEncode("360p").getCodecInfo();
			assertEquals(7, video360.getCodecId());
			assertEquals(640, video360.getDisplayWidth());
			assertEquals(360, video360.getDisplayHeight());
			MediaCodecInfoVideo video160 = running.getSessionVideo().getEncode("160p").getCodecInfo();
			assertEquals(284, video160.getDisplayWidth());
			assertEquals(160, video160.getDisplayHeight());
			waitFor(() -> encoded360.get() == 30);

			waitFor(() -> running.getSessionAudio().getEncode("360p").getCodecInfo() != null);
			MediaCodecInfoAudio audio360 = running.getSessionAudio().getEncode("360p").getCodecInfo();
			assertEquals(10, audio360.getCodecId());
			assertEquals(44100, audio360.getAudioSampleFrequency());

			waitFor(() -> grab.getBytes() != null);
			BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(grab.getBytes()));
			assertNotNull(thumbnail);
			assertEquals(320, thumbnail.getWidth());
			assertEquals(180, thumbnail.getHeight());
		}
		finally
		{
			if (session != null)
				session.shutdown(null);
			if (threadPool != null)
				threadPool.terminate();
		}
	}

	/**
	 * Makes the transcoder without its constructor (whose licence check refuses without a
	 * licence) and gives its fields the values that the constructor would.
	 */
	@SuppressWarnings("restriction")
	private static LiveStreamTranscoder transcoderBehindLicenceCheck(IApplicationInstance appInstance, String streamName) throws Exception
	{
		LiveStreamTranscoder transcoder = (LiveStreamTranscoder)sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(LiveStreamTranscoder.class, LiveStreamTranscoderBase.class.getDeclaredConstructor()).newInstance();
		Object[][] fields = { { "transcodingSession", new TranscoderSession() }, { "transcodingStream", new TranscoderStream() },
				{ "actionListeners", new HashSet<Object>() }, { "videoDecodingBuffers", 2 }, { "videoEncodingBuffers", 2 },
				{ "audioDecodingBuffers", 1 }, { "audioEncodingBuffers", 2 }, { "streamNameGroupDelayStartTimeout", 5000L },
				{ "sortPackets", true }, { "sortBufferSize", 750 }, { "sortFlushInterval", 75 }, { "sourceStreamFrameRate", 29.970 },
				{ "sourceStreamMaxFrameRate", 80.0 }, { "addTranscoderInfoToOnMetadata", true }, { "extractSEIDataFromDecodedStream", true },
				{ "transcoderType", 1 } };
		for (Object[] field : fields)
			set(transcoder, LiveStreamTranscoder.class, (String)field[0], field[1]);
		set(transcoder, LiveStreamTranscoderBase.class, "streamName", streamName);
		set(transcoder, LiveStreamTranscoderBase.class, "appInstance", appInstance);
		return transcoder;
	}

	private static void addRendition(TranscoderStream template, String name, int width, int height, int videoBitrate)
	{
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName(name);
		destination.setStreamName("myStream_" + name);
		TranscoderStreamDestinationVideo video = destination.addVideo();
		video.setCodec(7);
		video.setBitrate(videoBitrate);
		video.setFrameSizeWidth(width);
		video.setFrameSizeHeight(height);
		video.init(destination);
		TranscoderStreamDestinationAudio audio = destination.addAudio();
		audio.setCodec(10);
		audio.setBitrate(64000);
		audio.init(destination);
		template.putDestination(name, destination);
	}

	private static String avcc()
	{
		return "0142001fff" + "e1" + String.format("%04x", SPS_1280X720.length() / 2) + SPS_1280X720 + "01" + String.format("%04x", PPS.length() / 2) + PPS;
	}

	private static String nal(String hex)
	{
		return String.format("%08x", hex.length() / 2) + hex;
	}

	private static AMFPacket flvPacket(int type, long timecode, String hex)
	{
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.setAbsTimecode(timecode);
		packet.addData(data, 0, data.length);
		return packet;
	}

	@SuppressWarnings("unchecked")
	private static <T> T answering(Class<T> type, Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object answer = answers.get(method.getName());
			if (answer != null || !method.getReturnType().isPrimitive() || method.getReturnType() == void.class)
				return answer;
			return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
		});
	}

	private static void set(Object target, Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long start = System.currentTimeMillis();
		while (!condition.getAsBoolean() && System.currentTimeMillis() - start < 10000)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}
}
