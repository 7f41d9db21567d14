package com.lanteza.wms.livestreamrecord;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.http.HTTPLiveStreamRecord;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.record.MediaStreamRecordWriter;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A published live stream recorded to an FLV file through the vhost's LiveStreamRecordManager, as its HTTP provider
 * (HTTPLiveStreamRecord) starts it: StreamRecorder -> LiveStreamRecorderFLV and its worker thread.
 * The live receiver stops at its licence check before it keeps any packet (LiveReceiver.addVideoData/addAudioData),
 * so the stream type's class here hands the recorder the packets that the receiver would keep (its play packets)
 * and the codec configs go in as the receiver puts them. The file format is compared with hidden names: a format
 * other than "" gives the FLV recorder.
 */
class LiveStreamRecordTest
{
	static IApplicationInstance appInstance;
	static final List<AMFPacket> played = new ArrayList<AMFPacket>();

	public static class PublishedStream extends MediaStreamLive
	{
		@Override
		public List<AMFPacket> getPlayPackets()
		{
			synchronized (played)
			{
				return new ArrayList<AMFPacket>(played);
			}
		}
	}

	@BeforeAll
	static void startServer(@TempDir Path home) throws Exception
	{
		ServerTestHost.start(home, 19451);
		IVHost vhost = ServerTestHost.vhost();
		new File(Application.getApplicationPath(vhost, "rec")).mkdirs();
		appInstance = vhost.getApplication("rec").getAppInstance("_definst_");
		vhost.getStreamTypes().getStreamDefs().put(appInstance.getStreamType(),
				new StreamItem(appInstance.getStreamType(), PublishedStream.class.getName(), MediaStreamLivePlay.class.getName()));
	}

	@AfterAll
	static void stopServer()
	{
		Server.getInstance().stopServer();
	}

	@Test
	void publishedStreamIsRecordedToAnFLVFile(@TempDir Path out) throws Exception
	{
		Client client = new Client(appInstance.getVHost(), 41);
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
		assertSame(stream, appInstance.getStreams().getStream("myStream"));

		stream.addVideoCodecConfigPacket(0, packet(9, 0, 0, new byte[] {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1f, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1f, 1, 0, 2, 0x68, (byte)0xce}));
		// an H.264 frame every 100 ms (a key frame every second) and AAC frames; a recording starts at the latest key
		// frame the stream holds: none before the first second, the one at 1000 ms once that second comes
		sendUntil(1000);

		StreamRecorderParameters recordParams = new StreamRecorderParameters(appInstance);
		recordParams.fileFormat = "flv";
		recordParams.outputPath = out.toString();
		recordParams.outputFile = "myStream.flv";
		appInstance.getVHost().getLiveStreamRecordManager().startRecording(appInstance, "myStream", recordParams);
		IStreamRecorder recorder = appInstance.getVHost().getLiveStreamRecordManager().getRecorder(appInstance, "myStream");
		assertNotNull(recorder);
		Thread.sleep(200);
		sendUntil(2000);
		for (int i = 0; i < 100 && recorder.getCurrentDuration() < 950; i++)
			Thread.sleep(50);
		sendUntil(3100);
		for (int i = 0; i < 100 && recorder.getCurrentDuration() < 2050; i++)
			Thread.sleep(50);
		File file = out.resolve("myStream.flv").toFile();
		appInstance.getVHost().getLiveStreamRecordManager().stopRecording(appInstance, "myStream");

		// FLV: header, then tags from the first key frame (1000 ms) on, on a time line that starts there
		byte[] flv = Files.readAllBytes(file.toPath());
		assertEquals("FLV", new String(flv, 0, 3, "ISO-8859-1"));
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		in.skipBytes(9 + 4);
		List<int[]> tags = new ArrayList<int[]>();
		while (in.available() > 0)
		{
			int type = in.readUnsignedByte();
			int size = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
			int time = ((in.readUnsignedByte() << 16) | in.readUnsignedShort()) | (in.readUnsignedByte() << 24);
			in.skipBytes(3);
			byte[] body = new byte[size];
			in.readFully(body);
			assertEquals(size + 11, in.readInt());
			tags.add(new int[] {type, time, body[0], body[1]});
		}
		in.close();
		int[] config = null;
		int[] firstFrame = null;
		int videoFrames = 0;
		for (int[] tag : tags)
		{
			if (tag[0] == 9 && tag[3] == 0)
				config = tag;
			else if (tag[0] == 9)
			{
				if (firstFrame == null)
					firstFrame = tag;
				videoFrames++;
			}
		}
		assertNotNull(config);
		assertEquals(0x17, firstFrame[2]);
		assertEquals(0, firstFrame[1]);
		assertEquals(21, videoFrames);
		assertEquals(2050, tags.get(tags.size() - 1)[1]);
	}

	@Test
	void recordWriterEndsItsRunWhenTheMediaWriterFails()
	{
		// the record stream type's writer thread, as RecordReceiver.submitCommit starts it, on a media writer that
		// fails: its run must end, else RecordReceiver.publish waits for it for ever
		IMediaWriter failing = (IMediaWriter)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMediaWriter.class }, (proxy, method, args) -> {
			if (method.getName().equals("writePackets"))
				throw new IllegalStateException("write failed");
			return method.getReturnType() == long.class ? 0L : null;
		});
		MediaStreamRecordWriter recordWriter = new MediaStreamRecordWriter(null, failing);
		recordWriter.add(new ArrayList<AMFPacket>(), new ArrayList<AMFPacket>(), new ArrayList<AMFPacket>(), new ArrayList<Long>(), new ArrayList<Long>(), new ArrayList<Long>(), new ArrayList<Integer>(), true, false);
		recordWriter.setRunning(true);
		recordWriter.run();
		assertFalse(recordWriter.isRunning());
	}

	@Test
	@SuppressWarnings("unchecked")
	void consolePageEscapesTheMessageOfAPostedCommand() throws Exception
	{
		HTTPLiveStreamRecord console = new HTTPLiveStreamRecord();
		console.setProperties(new WMSProperties());
		console.setRequestFilters("*");
		console.init();
		IVHost vhost = appInstance.getVHost();
		console.onBind(vhost, vhost.getHostPortsList().get(0));
		// a posted command: the form names are hidden, so one value is command, application/instance and stream; its
		// segment size isn't a number, which the warning for the next page load names
		String value = "rec/<b>live</b>";
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		IHTTPRequest post = (IHTTPRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IHTTPRequest.class }, (proxy, method, args) ->
			method.getName().equals("getHeader") ? "/console" : method.getName().equals("getParameter") ? value
				: method.getName().equals("getParameterMap") ? Collections.singletonMap("", List.of(value)) : null);
		IHTTPRequest get = (IHTTPRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IHTTPRequest.class }, (proxy, method, args) ->
			method.getName().equals("getHeader") ? "/console" : null);
		IHTTPResponse response = (IHTTPResponse)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IHTTPResponse.class }, (proxy, method, args) ->
			method.getName().equals("getOutputStream") ? page : null);
		console.onHTTPRequest(vhost, post, response);
		// the page reads its message code under a hidden query name (none here): the message is moved there
		Field pending = HTTPLiveStreamRecord.class.getDeclaredField("pendingMessages");
		pending.setAccessible(true);
		Map<String, Object> messages = (Map<String, Object>)pending.get(console);
		messages.put(null, messages.remove("1"));
		// the page template is read with a hidden charset: it is set as read (empty: the page is what the provider puts in)
		Field template = HTTPLiveStreamRecord.class.getDeclaredField("template");
		template.setAccessible(true);
		template.set(console, "");
		console.onHTTPRequest(vhost, get, response);
		String html = page.toString();
		assertTrue(html.contains("&lt;b&gt;live&lt;/b&gt;"), html);
		assertFalse(html.contains("<b>live</b>"));
		assertEquals("&lt;b&gt;live&lt;/b&gt; &amp; &quot;", HTTPLiveStreamRecord.HTMLEncode("<b>live</b> & \""));
	}

	static long seq = 0;

	static void sendUntil(long end)
	{
		synchronized (played)
		{
			for (long t = seq * 100; t < end; t += 100)
			{
				played.add(packet(9, 2 * seq + 1, t, frame(t > 0 && t % 1000 == 0 ? 0x17 : 0x27, t > 0 && t % 1000 == 0 ? 0x65 : 0x41)));
				played.add(packet(8, 2 * seq + 2, t + 50, new byte[] {(byte)0xAF, 1, 1, 2, 3, 4}));
				seq++;
			}
		}
	}

	static byte[] frame(int flags, int nalType)
	{
		return new byte[] {(byte)flags, 1, 0, 0, 0, 0, 0, 0, 4, (byte)nalType, 1, 2, 3};
	}

	static AMFPacket packet(int type, long seq, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addDataEx(data, 0, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.setSeq(seq);
		return packet;
	}
}
