package com.lanteza.wms.httpstreamer;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackAtomBase;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The server as an HTTP streamer runs in it: ServerTestHost's vhost with one protocol's HTTP streamer, live stream
 * packetizer and MP4 media reader defined and its adapter made as VHostUtils.loadHTTPStreamerAdapter makes it
 * (VHost.xml lists them under hidden names), an application instance whose lists name them, a live stream that a
 * client publishes into it, and an MP4 file of the test's.
 * The application instance and the live receiver split their lists with a hidden separator, which cuts every name
 * into its characters: names of one character come through. The live stream packetizers ask for their HTTP streamer's
 * application context under a hidden name (""), so the streamer is also defined under that name. The MP4 reader is
 * defined under the name that the format's file index asks for (readerName): the stream's extension as the adapter
 * resolves it ("": the extension names are hidden) and the format's suffix (hidden too, but for HLS's "cupertino").
 */
public class HTTPStreamingTestHost
{
	public static final String APPLICATION = "live";
	public static final String STREAMER = "h";
	public static final String PACKETIZER = "p";
	public static final String ADAPTER = "a";

	// H.264 baseline 1280x720 (SPS, PPS) and AAC LC 44.1 kHz stereo
	public static final byte[] SPS = hex("6742001fda014016e8400000fa00003a9821");
	public static final byte[] PPS = hex("68ce3c80");
	public static final byte[] AUDIOCONFIG = {(byte)0xAF, 0, 0x12, 0x10};
	public static final int VIDEOFRAME = 100;
	public static final int KEYFRAMEINTERVAL = 2000;

	public static IApplicationInstance appInstance;
	public static IHTTPStreamerAdapter adapter;

	public static IApplicationInstance start(Path home, int port, Class<?> adapterClass, Class<?> contextClass, Class<?> packetizerClass, String readerName, Class<?> readerClass) throws Exception
	{
		ServerTestHost.start(home, port);
		IVHost vhost = ServerTestHost.vhost();

		HTTPStreamerItem streamer = new HTTPStreamerItem(STREAMER, adapterClass.getName());
		streamer.setApplicationContextClass(contextClass.getName());
		streamer.setLiveStreamPacketizer(PACKETIZER);
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(STREAMER, streamer);
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("", streamer);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, packetizerClass.getName()));
		MediaReaderItem reader = new MediaReaderItem(readerName, readerClass.getName());
		reader.setFileExtension("mp4");
		vhost.getMediaReaders().getMediaReaderDefs().put(readerName, reader);

		adapter = (IHTTPStreamerAdapter)adapterClass.newInstance();
		adapter.setID(ADAPTER);
		adapter.setHTTPStreamerItem(streamer);
		adapter.setVHost(vhost);
		adapter.setProperties(streamer.getProperties());
		vhost.putHTTPStreamerAdapter(ADAPTER, adapter);
		adapter.init();

		new File(Application.getApplicationPath(vhost, APPLICATION)).mkdirs();
		appInstance = vhost.getApplication(APPLICATION).getAppInstance("_definst_");
		appInstance.setHTTPStreamerList(STREAMER);
		appInstance.setLiveStreamPacketizerList(PACKETIZER);
		new File(appInstance.getStreamStoragePath()).mkdirs();
		vhost.getStreamTypes().getStreamDefs().put(appInstance.getStreamType(),
				new StreamItem(appInstance.getStreamType(), MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		return appInstance;
	}

	/**
	 * A client of the application instance publishes a stream: the publish command of ModuleCore, as the RTMP request
	 * adapter calls it once the client is connected (an RTMP connect stops at the licence check before that).
	 */
	public static IMediaStream publish(String streamName) throws Exception
	{
		Client client = new Client(appInstance.getVHost(), 11);
		client.init(appInstance);
		IMediaStream stream = appInstance.getStreams().getStream(client, 1, true);
		RequestFunction function = new RequestFunction();
		function.setSrc(1);
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("publish"));
		params.add(new AMFDataItem(0.0));
		params.add(new AMFDataItem());
		params.add(new AMFDataItem(streamName));
		ModuleCore.publish(client, function, params);
		return stream;
	}

	/**
	 * Hands the stream's packets to its live stream packetizer as the live receiver does once a packet is complete:
	 * codec configs, then H.264 frames every VIDEOFRAME ms (a key frame every KEYFRAMEINTERVAL ms) and AAC frames of
	 * 1024 samples. The live receiver itself stops at its licence check (LiveReceiver.addVideoData/addAudioData),
	 * so the packets go in just behind it, through the live receiver's LiveStreamPacketizerRunner.
	 */
	public static void sendLive(IMediaStream stream, long durationMillis) throws Exception
	{
		// what the live receiver notes of the stream's codecs
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(stream, appInstance.getVHost().getHandlerThreadPool());
		Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
		packetizers.put(PACKETIZER, null);
		runner.setLiveStreamPacketizers(packetizers);
		runner.handlePacket(packet(9, 0, videoConfig()));
		runner.handlePacket(packet(8, 0, AUDIOCONFIG));
		int a = 0;
		for (long t = 0; t < durationMillis; t += VIDEOFRAME)
		{
			runner.handlePacket(packet(9, t, videoFrame(t)));
			for (long at = a * 1024000L / 44100; at < t + VIDEOFRAME; at = ++a * 1024000L / 44100)
				runner.handlePacket(packet(8, at, audioFrame(a)));
		}
		// the packetizers that sort packets hold each one for a while (wall clock): one more packet, a second later,
		// lets the ones sent before go on
		Thread.sleep(1000);
		runner.handlePacket(packet(8, a * 1024000L / 44100, audioFrame(a)));
	}

	public static byte[] videoConfig()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{0x17, 0, 0, 0, 0, 1, SPS[1], SPS[2], SPS[3], (byte)0xff, (byte)0xe1, 0, (byte)SPS.length}, 0, 13);
		out.write(SPS, 0, SPS.length);
		out.write(new byte[]{1, 0, (byte)PPS.length}, 0, 3);
		out.write(PPS, 0, PPS.length);
		return out.toByteArray();
	}

	public static boolean isKeyFrame(long t)
	{
		return t % KEYFRAMEINTERVAL == 0;
	}

	// FLV video tag body: frame type/codec, AVC packet type, composition offset, then the NAL unit with its length
	public static byte[] videoFrame(long t)
	{
		boolean key = isKeyFrame(t);
		byte[] frame = new byte[5 + 4 + 40];
		frame[0] = (byte)(key ? 0x17 : 0x27);
		frame[1] = 1;
		frame[8] = 40;
		frame[9] = (byte)(key ? 0x65 : 0x41);
		for (int i = 10; i < frame.length; i++)
			frame[i] = (byte)(t / VIDEOFRAME + i);
		return frame;
	}

	public static byte[] audioFrame(int n)
	{
		byte[] frame = new byte[2 + 20];
		frame[0] = (byte)0xAF;
		frame[1] = 1;
		for (int i = 2; i < frame.length; i++)
			frame[i] = (byte)(n + i);
		return frame;
	}

	public static void waitFor(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	/**
	 * Writes the same frames as sendLive into an MP4 file through the MP4 writer's track context, as MediaWriterH264
	 * does once its files are open (their open mode is a hidden name), and returns the movie atom that the MP4 parser
	 * would make of it (its atom names are hidden: the parse stops at the first atom).
	 */
	public static QTAtommoov writeMP4(File file, long durationMillis) throws Exception
	{
		QTWriterContext context = new QTWriterContext();
		context.setOutPath(file.getPath());
		RandomAccessFile dstFile = new RandomAccessFile(file, "rw");
		RandomAccessFile tmpFile = new RandomAccessFile(file.getPath() + ".tmp", "rw");
		context.setTmpOut(tmpFile);
		QTWriterUtils.writeNewFileHeader(dstFile, context);
		QTWriterContextTrack videoTrack = context.getVideoTrack();
		QTWriterContextTrack audioTrack = context.getAudioTrack();
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(null, videoTrack, 0, packet(9, 0, videoConfig()));
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(null, audioTrack, 0, packet(8, 0, AUDIOCONFIG));
		int a = 0;
		for (long t = 0; t < durationMillis; t += VIDEOFRAME)
		{
			byte[] data = videoFrame(t);
			videoTrack.addPacket(dstFile, data, 5, data.length - 5, isKeyFrame(t), videoTrack.millisToTimecode(t), 0);
			for (long at = a * 1024000L / 44100; at < t + VIDEOFRAME; at = ++a * 1024000L / 44100)
			{
				data = audioFrame(a);
				audioTrack.addPacket(dstFile, data, 2, data.length - 2, false, audioTrack.millisToTimecode(at));
			}
		}
		QTWriterUtils.flush(dstFile, tmpFile, context);
		dstFile.close();
		tmpFile.close();
		new File(file.getPath() + ".tmp").delete();

		QTAtommoov moov = new QTAtommoov("", 0, 0, 8);
		QTAtomtrak videoTrak = track(moov, 1, videoTrack, "avc1");
		AVCCData avcc = new AVCCData();
		avcc.setCodecSpecificBytes(((QTWriterCodecConfigH264)videoTrack.getCodecConfigs().get(0)).getH264CodecConfig());
		videoTrak.getMdiaAtom().getMinfAtom().getStblAtom().addAVCCData(avcc);
		QTAtomtrak audioTrak = track(moov, 2, audioTrack, "mp4a");
		ESDSData esds = new ESDSData();
		esds.specData = ((QTWriterCodecConfigAAC)audioTrack.getCodecConfigs().get(0)).getAACCodecConfig();
		audioTrak.getMdiaAtom().getMinfAtom().getStblAtom().addESDSData(esds);
		return moov;
	}

	public static QTMediaContainer container(File file, QTAtommoov moov)
	{
		QTMediaContainer container = new QTMediaContainer("", 0, file.length(), 0);
		container.setMoovAtom(moov);
		return container;
	}

	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addDataEx(data, 0, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	static byte[] rows(QTWriterContextTrackAtomBase table)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < table.getBlockCount(); i++)
		{
			byte[] block = table.getBlock(i);
			out.write(block, 0, block.length);
		}
		return out.toByteArray();
	}

	static FastIntDirect intTable(int entrySize, byte[] data)
	{
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(data);
		return table;
	}

	static QTAtomtrak track(QTAtommoov moov, int trackId, QTWriterContextTrack written, String dataType)
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 0, 8));
		stbl.addDataType(dataType);
		stbl.setTimeToSample(intTable(8, rows(written.getSTTS())));
		stbl.setSampleToChunk(intTable(12, rows(written.getSTSC())));
		FastLongDirect chunkOffsets = new FastLongDirect();
		chunkOffsets.setEntrySize(8);
		chunkOffsets.setDataSize(8);
		chunkOffsets.setData(rows(written.getSTCO()));
		stbl.setChunkOffsets(chunkOffsets);
		byte[] sizes = rows(written.getSTSZ());
		stbl.setSampleSizes(intTable(4, sizes));
		stbl.setSampleCount(sizes.length / 4);
		if (written.getSTSS().getItemCount() > 0)
		{
			FastLongDirect syncSamples = new FastLongDirect();
			syncSamples.setData(rows(written.getSTSS()));
			stbl.setSyncSamples(syncSamples);
		}
		stbl.setCttsValues(intTable(8, rows(written.getCTTS())));

		QTAtom atom = new QTAtom("", 0, 0, 8);
		QTAtomtrak trak = new QTAtomtrak(atom);
		QTAtomtkhd tkhd = new QTAtomtkhd(atom);
		tkhd.setTrackId(trackId);
		trak.setTkhdAtom(tkhd);
		QTAtommdia mdia = new QTAtommdia(atom);
		mdia.setTimescale(written.getTimescale());
		mdia.setDuration(written.getDuration());
		QTAtomminf minf = new QTAtomminf(atom);
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		trak.setTrackIndex(trackId - 1);
		moov.putTrack(trackId, trak);
		moov.addTrak(trak);
		return trak;
	}

	public static byte[] join(List<byte[]> blocks)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] block : blocks)
			out.write(block, 0, block.length);
		return out.toByteArray();
	}

	public static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}
}
