package com.lanteza.wms.transcoder.httpprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpTestHost;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ILiveStreamTranscoderActionNotify;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A live stream (1280x720 H.264, AAC) published on the running server goes through the transcoder that the
 * application's transcoder list names into the two renditions of the test's template, published as streams of the
 * application, and HTTPTranscoderThumbnail's grab gives a PNG of the asked size. Begun behind these points:
 * LiveReceiver.startTranscoders (list split on a hidden separator, isTranscoderAvailable's hidden property names)
 * and the licence check of LiveStreamTranscoder's constructor: the steps of LiveStreamTranscoderFactory.createInstance
 * run here on a transcoder made without it; the template loader (hidden names): the template is filled from the
 * transcoder's hook after the load, as loadTemplate fills it; LiveStreamTranscoder.handlePacket's licence holder: the
 * packets go to its session; TranscoderSessionDestination's publisher stops at the stream's licence value before
 * publish: it is published here, its receiver run behind its licence check; HTTPTranscoderThumbnail.onHTTPRequest
 * (HTTP stops at ServerHandler; query names, transcoder name and image format hidden): the grab starts as it starts it.
 */
class LiveStreamTranscoderTest
{
	// SPS / PPS of a 1280x720 baseline stream at 30 fps
	private static final String SPS_1280X720 = "6742001fda014016e8400000fa00003a9821";
	private static final String PPS = "68ce3c80";

	static IApplicationInstance appInstance;

	@BeforeAll
	static void startServer(@TempDir Path home) throws Exception
	{
		ServerTestHost.start(home, 19510);
		IVHost vhost = ServerTestHost.vhost();
		appInstance = RtmpTestHost.application("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName());
		vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().put("transcoder", new LiveStreamTranscoderItem("transcoder", "transrate.xml"));
		appInstance.setLiveStreamTranscoderList("transcoder");
	}

	@AfterAll
	static void stopServer()
	{
		Server.getInstance().stopServer();
	}

	@Test
	void publishedStreamIsTranscodedIntoTheTemplateRenditionsAndThumbnailed() throws Exception
	{
		// the template of the test, put in by the transcoder's hook after its (hidden) template load
		appInstance.addLiveStreamTranscoderListener(new ILiveStreamTranscoderNotify()
		{
			public void onLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
			{
				((LiveStreamTranscoder)liveStreamTranscoder).addActionListener((ILiveStreamTranscoderActionNotify)Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { ILiveStreamTranscoderActionNotify.class }, (proxy, method, args) -> {
							if (method.getName().equals("onInitAfterLoadTemplate"))
							{
								LiveStreamTranscoder transcoder = (LiveStreamTranscoder)args[0];
								addRendition(transcoder.getTranscodingStream(), "360p", 640, 360, 800000);
								addRendition(transcoder.getTranscodingStream(), "160p", 0, 160, 200000);
								transcoder.getTranscodingStream().getSource().init(transcoder, transcoder.getTranscodingStream());
							}
							return method.getName().equals("hashCode") ? (Object)System.identityHashCode(proxy) : method.getName().equals("equals") ? (Object)(proxy == args[0]) : null;
						}));
			}
			public void onLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {}
			public void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {}
		});

		Client client = new Client(appInstance.getVHost(), 51);
		client.init(appInstance);
		IMediaStream stream = appInstance.getStreams().getStream(client, 1, true);
		RequestFunction function = new RequestFunction();
		function.setSrc(1);
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("publish"));
		params.add(new AMFDataItem(0.0));
		params.add(new AMFDataItem());
		params.add(new AMFDataItem("myStream"));
		ModuleCore.publish(client, function, params);

		String transcoderName = stream.getLiveStreamTranscoderList();
		LiveStreamTranscoder transcoder = createBehindLicenceCheck(stream, appInstance.getVHost().getLiveStreamTranscoderList().getLiveStreamTranscoderDef(transcoderName));
		assertTrue(transcoder.isTemplateLoaded());
		stream.putLiveStreamTranscoder(transcoderName, transcoder);
		TranscoderSession session = transcoder.getTranscodingSession();
		try
		{
			// the first packet sets up the destinations and their publishers
			session.handlePacket(stream, flvPacket(9, 0, "1700000000" + avcc()));
			List<List<AMFPacket>> received = new ArrayList<List<AMFPacket>>();
			for (String name : new String[] { "360p", "160p" })
			{
				Publisher publisher = session.getSessionDestination(name).getPublisher();
				publisher.publish("myStream_" + name);
				assertSame(publisher.getStream(), appInstance.getStreams().getStream("myStream_" + name));
				RtmpTestHost.startBehindLicenceCheck(publisher.getStream());
				List<AMFPacket> packets = Collections.synchronizedList(new ArrayList<AMFPacket>());
				publisher.getStream().addLivePacketListener((s, packet) -> packets.add(packet));
				received.add(packets);
			}

			// the source: a key frame and inter frames every 33 ms, AAC every 23 ms
			session.handlePacket(stream, flvPacket(8, 0, "af001210"));
			for (int i = 0; i < 60; i++)
			{
				String frame = i % 30 == 0 ? "1701000000" + nal("65b8" + "00".repeat(200)) : "2701000000" + nal("41e0" + "00".repeat(40));
				session.handlePacket(stream, flvPacket(9, i * 33, frame));
				session.handlePacket(stream, flvPacket(8, i * 23, "af01" + "21".repeat(100)));
				Thread.sleep(5);
			}

			// each rendition stream carries H.264 of its encode's size (160p: the width from the source's aspect) and AAC
			int[][] sizes = { { 640, 360 }, { 284, 160 } };
			for (int r = 0; r < 2; r++)
			{
				List<AMFPacket> packets = received.get(r);
				RtmpTestHost.waitFor(() -> first(packets, 0x17, 0) != null && first(packets, 0xAF, 1) != null);
				H264CodecConfigInfo config = H264Utils.decodeAVCC(first(packets, 0x17, 0).getData(), 5);
				assertEquals(sizes[r][0], config.getDisplayWidth());
				assertEquals(sizes[r][1], config.getDisplayHeight());
			}

			// the thumbnail, grabbed as HTTPTranscoderThumbnail grabs it from the stream's transcoder
			HTTPTranscoderThumbnail.GrabResult grab = new HTTPTranscoderThumbnail().new GrabResult();
			grab.imageFormat = "png";
			grab.streamKey = "live/_definst_/myStream";
			((LiveStreamTranscoder)stream.getLiveStreamTranscoder(transcoderName)).getTranscodingStream().getSource().getVideo().grabFrame(grab, 320, 180);
			session.handlePacket(stream, flvPacket(9, 60 * 33, "2701000000" + nal("41e0" + "00".repeat(40))));
			RtmpTestHost.waitFor(() -> grab.getBytes() != null);
			BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(grab.getBytes()));
			assertEquals(320, thumbnail.getWidth());
			assertEquals(180, thumbnail.getHeight());
		}
		finally
		{
			transcoder.shutdown(stream);
		}
	}

	// the steps of LiveStreamTranscoderFactory.createInstance, the transcoder made without its constructor (whose
	// licence check refuses without a licence) and its fields given the values that the constructor gives them
	@SuppressWarnings("restriction")
	private static LiveStreamTranscoder createBehindLicenceCheck(IMediaStream stream, LiveStreamTranscoderItem item) throws Exception
	{
		LiveStreamTranscoder transcoder = (LiveStreamTranscoder)sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(LiveStreamTranscoder.class, LiveStreamTranscoderBase.class.getDeclaredConstructor()).newInstance();
		Object[][] fields = { { "transcodingSession", new TranscoderSession() }, { "transcodingStream", new TranscoderStream() },
				{ "actionListeners", new java.util.HashSet<Object>() }, { "videoDecodingBuffers", 2 }, { "videoEncodingBuffers", 2 },
				{ "audioDecodingBuffers", 1 }, { "audioEncodingBuffers", 2 }, { "streamNameGroupDelayStartTimeout", 5000L },
				{ "sortPackets", true }, { "sortBufferSize", 750 }, { "sortFlushInterval", 75 }, { "sourceStreamFrameRate", 29.970 },
				{ "sourceStreamMaxFrameRate", 80.0 }, { "licenseHolder", new com.lanteza.wms.client.LicenseHolder() },
				{ "addTranscoderInfoToOnMetadata", true }, { "extractSEIDataFromDecodedStream", true }, { "transcoderType", 1 } };
		for (Object[] field : fields)
		{
			Field f = LiveStreamTranscoder.class.getDeclaredField((String)field[0]);
			f.setAccessible(true);
			f.set(transcoder, field[1]);
		}
		transcoder.setTranscoderType(1);
		appInstance.notifyLiveStreamTranscoderCreate(transcoder, stream);
		transcoder.init(stream.getName(), stream, stream.getExt(), appInstance, item);
		appInstance.notifyLiveStreamTranscoderInit(transcoder, stream);
		return transcoder;
	}

	// a destination as TranscoderStreamUtils.loadTemplateStream and loadTemplateStreamVideo/Audio make it
	private static void addRendition(TranscoderStream template, String name, int width, int height, int videoBitrate)
	{
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName(name);
		destination.setStreamName("myStream_" + name);
		template.putDestination(name, destination);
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
	}

	// the first packet whose data begins with the two bytes (0x17 0: H.264 codec config, 0xAF 1: AAC frame)
	private static AMFPacket first(List<AMFPacket> packets, int first, int second)
	{
		synchronized (packets)
		{
			for (AMFPacket packet : packets)
				if (packet.getSize() > 1 && (packet.getData()[0] & 0xFF) == first && packet.getData()[1] == second)
					return packet;
		}
		return null;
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
}
