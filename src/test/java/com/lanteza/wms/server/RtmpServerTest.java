package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.netconnection.NetConnectionProcessData;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgStart;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.security.ModuleOnConnectAuthenticate;
import com.lanteza.wms.security.ModuleRequireSecureConnection;
import com.lanteza.wms.server.RtmpTestHost.Message;
import com.lanteza.wms.server.RtmpTestHost.RtmpClient;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.HostPortSSLConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RTMP clients on sockets to the running server, through the server's codec, handler, request adapter, the
 * application's modules and streams: one publishes a live stream and a second one plays it (handshake, connect,
 * createStream, publish / play, audio and video messages); two share a shared object. Starts behind the hidden
 * names and licence checks named in RtmpTestHost; the live receiver's first-packet licence check is started behind
 * as well.
 */
class RtmpServerTest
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
			RtmpTestHost.startBehindLicenceCheck(published);

			RtmpClient player = new RtmpClient(19411);
			player.connect(RtmpTestHost.APPLICATION);
			RtmpTestHost.acceptConnect(appInstance);
			int playId = player.createStream();
			player.call(playId, "play", "myStream");

			byte[] video = new byte[300];
			video[0] = 0x12; // key frame, Sorenson H.263
			byte[] audio = new byte[200];
			audio[0] = 0x2F; // MP3, 44 kHz, 16 bit, stereo
			List<Message> played = new ArrayList<Message>();
			for (int i = 0; i < 200 && played.size() < 5; i++)
			{
				video[1] = (byte)i;
				audio[1] = (byte)i;
				publisher.send(4, 9, publishId, i * 40, video);
				publisher.send(5, 8, publishId, i * 40 + 20, audio);
				Thread.sleep(40);
				for (Message m = player.received.poll(); m != null; m = player.received.poll())
					if (m.type == 9)
						played.add(m);
			}
			// the play stream starts with the latest key frame as its first picture, then the video messages follow in
			// the order and at the pace they were published
			assertTrue(played.size() >= 5, "video messages played: " + played.size());
			assertEquals(0, played.get(0).timestamp);
			for (int i = 0; i < played.size(); i++)
			{
				Message m = played.get(i);
				assertEquals(playId, m.streamId);
				assertEquals(video.length, m.body.length);
				assertArrayEquals(Arrays.copyOfRange(video, 2, video.length), Arrays.copyOfRange(m.body, 2, m.body.length));
				if (i > 1)
				{
					int step = (m.body[1] & 0xff) - (played.get(i - 1).body[1] & 0xff);
					assertEquals(1, step);
					assertEquals(40, m.timestamp - played.get(i - 1).timestamp);
				}
			}
			player.close();
		}
	}

	// a shared object message: name, version, persistence flags, then events (type, length, data)
	static byte[] sharedObjectMessage(String name, Object... events) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		for (int i = 0; i < events.length; i += 2)
		{
			byte[] data = (byte[])events[i + 1];
			out.write((Integer)events[i]);
			out.writeInt(data.length);
			out.write(data);
		}
		return bytes.toByteArray();
	}

	static byte[] slot(String key, String value) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(key);
		new AMFDataItem(value).serialize(out);
		return bytes.toByteArray();
	}

	// the slot changes (event 4) of the shared object messages a client got, as key=value
	static List<String> changes(Message message)
	{
		List<String> changes = new ArrayList<String>();
		ByteBuffer buffer = ByteBuffer.wrap(message.body);
		buffer.position(2 + buffer.getShort() + 12);
		while (buffer.remaining() >= 5)
		{
			int type = buffer.get();
			byte[] data = new byte[buffer.getInt()];
			buffer.get(data);
			if (type == 4)
			{
				int keyLength = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
				changes.add(new String(data, 2, keyLength) + "=" + new AMFDataList(data, 2 + keyLength, data.length - 2 - keyLength).getString(0));
			}
		}
		return changes;
	}

	@Test
	void sharedObjectChangesReachTheOtherClient() throws Exception
	{
		try (RtmpClient first = new RtmpClient(19411); RtmpClient second = new RtmpClient(19411))
		{
			first.connect(RtmpTestHost.APPLICATION);
			RtmpTestHost.acceptConnect(appInstance);
			second.connect(RtmpTestHost.APPLICATION);
			RtmpTestHost.acceptConnect(appInstance);

			// use (1) and a change request (3)
			first.send(3, 0x13, 0, 0, sharedObjectMessage("chat", 1, new byte[0], 3, slot("text", "hello")));
			RtmpTestHost.waitFor(() -> appInstance.getSharedObjects().get("chat") != null
					&& ((SharedObject)appInstance.getSharedObjects().get("chat")).getProperty("text") != null);
			second.send(3, 0x13, 0, 0, sharedObjectMessage("chat", 1, new byte[0]));
			Message joined = second.await(m -> m.type == 0x13);
			assertEquals(List.of("text=hello"), changes(joined));

			first.send(3, 0x13, 0, 0, sharedObjectMessage("chat", 3, slot("text", "bye")));
			Message changed = second.await(m -> m.type == 0x13 && !changes(m).isEmpty());
			assertEquals(List.of("text=bye"), changes(changed));
			assertEquals("bye", ((SharedObject)appInstance.getSharedObjects().get("chat")).getProperty("text").getValue());
		}
	}

	// a user name / password source for ModuleOnConnectAuthenticate
	public static class Passwords implements IAuthenticateUsernamePasswordProvider
	{
		public void setClient(IClient client)
		{
		}

		public String getPassword(String username)
		{
			return username.equals("ann") ? "secret" : null;
		}
	}

	@Test
	void onConnectAuthenticationAndSecureConnectionRules() throws Exception
	{
		// the module reads its provider class under a hidden property name: the value is given under that name
		IApplicationInstance auth = RtmpTestHost.application("auth", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName());
		auth.getProperties().setProperty("", Passwords.class.getName());
		ModuleOnConnectAuthenticate authenticate = new ModuleOnConnectAuthenticate();
		authenticate.onAppStart(auth);
		IApplicationInstance secure = RtmpTestHost.application("secure", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName());
		ModuleRequireSecureConnection requireSecure = new ModuleRequireSecureConnection();
		requireSecure.onAppStart(secure);

		try (RtmpClient right = new RtmpClient(19411); RtmpClient wrong = new RtmpClient(19411); RtmpClient plain = new RtmpClient(19411))
		{
			Client accepted = RtmpTestHost.connect(auth, right.connect("auth", "ann", "secret"), authenticate);
			assertTrue(accepted.isConnected());
			assertTrue(auth.getClients().contains(accepted));
			assertTrue(right.createStream() > 0);

			Client rejected = RtmpTestHost.connect(auth, wrong.connect("auth", "ann", "guess"), authenticate);
			assertFalse(rejected.isConnected());
			assertFalse(rejected.isAcceptConnection());

			// a connection over a plain socket is not secure
			Client notSecure = RtmpTestHost.connect(secure, plain.connect("secure"), requireSecure);
			assertFalse(notSecure.isSecure());
			assertFalse(notSecure.isConnected());
		}
	}

	@Test
	void outgoingNetConnectionCallsTheServer() throws Exception
	{
		// the server's own RTMP client (as push publishing uses it), connecting to the server itself
		NetConnection netConnection = new NetConnection(appInstance, 1);
		CompletableFuture<Boolean> handshake = new CompletableFuture<Boolean>();
		netConnection.connect("127.0.0.1", 19411, false, null, 5000, (connection, function, params) -> handshake.complete(true));
		assertTrue(handshake.get(15, TimeUnit.SECONDS));

		AMFDataObj connectParams = new AMFDataObj();
		connectParams.put("app", RtmpTestHost.APPLICATION);
		netConnection.callConnect(null, connectParams);
		Client client = RtmpTestHost.acceptConnect(appInstance);

		// call results are told apart from callbacks by the hidden names of "_result" and "_error": each "_result"
		// goes to the call results as NetConnectionProcessFunctions would hand it on
		netConnection.registerCallback("_result", (connection, function, params) -> netConnection.getCallResults().handleResult(connection, function, params));
		CompletableFuture<AMFDataList> created = new CompletableFuture<AMFDataList>();
		netConnection.call("createStream", (connection, function, params) -> created.complete(params));
		AMFDataList result = created.get(15, TimeUnit.SECONDS);
		assertEquals("_result", result.getString(0));
		int streamId = (int)result.getDouble(3);
		assertTrue(streamId > 0);
		assertNotNull(appInstance.getStreams().getStream(client, streamId));
		netConnection.close();
	}

	@Test
	void outgoingSSLConnectionWithoutItsKeyStoreIsNotMade() throws Exception
	{
		// SSL asked for with a key store that is not there: no connection, and none in the clear
		HostPortSSLConfig sslConfig = new HostPortSSLConfig();
		sslConfig.setKeyStorePath(home.resolve("missing.jks").toString());
		sslConfig.setKeyStorePass("password");
		try (ServerSocket listener = new ServerSocket(0, 2, InetAddress.getLoopbackAddress()))
		{
			NetConnection netConnection = new NetConnection(appInstance, 1);
			assertNull(appInstance.getVHost().getNetConnectionConnection().connect(netConnection, "127.0.0.1", listener.getLocalPort(), true, sslConfig, 5000));
			assertNull(appInstance.getVHost().getNetConnectionConnection().connect(netConnection, "127.0.0.1", listener.getLocalPort(), true, sslConfig, 5000));
		}
	}

	// a reader whose file lasts one second per letter of its name
	public static class NameLengthReader extends MediaReaderMP3
	{
		String name;

		@Override
		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
		{
			name = mediaName;
		}

		@Override
		public long getDuration()
		{
			return name.length() * 1000L;
		}

		@Override
		public void close()
		{
		}
	}

	@Test
	void streamLengthsOfAnArrayOfNamesComeEachForItsName() throws Exception
	{
		// names resolve to the default extension (its separator is hidden), so the reader is registered for it
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put("", new MediaReaderItem("", NameLengthReader.class.getName()));
		try (RtmpClient client = new RtmpClient(19411))
		{
			client.connect(RtmpTestHost.APPLICATION);
			Client connected = RtmpTestHost.acceptConnect(appInstance);
			// the array's keys are read under a hidden charset name, so the call is made here as the request adapter
			// would make it; its result goes out with the next response
			AMFDataMixedArray names = new AMFDataMixedArray();
			names.put("0", "a");
			names.put("1", "abc");
			AMFDataList params = new AMFDataList();
			params.add("getStreamLength");
			params.add(7.0);
			params.add(new AMFDataItem());
			params.add(names);
			synchronized (connected.getRequestLock())
			{
				ModuleCore.getStreamLength(connected, new RequestFunction(), params);
			}
			client.call(0, "createStream");
			Message result = client.await(m -> "_result".equals(m.name()) && m.command().getDouble(1) == 7.0);
			AMFDataArray lengths = (AMFDataArray)result.command().get(3);
			assertEquals(2, lengths.size());
			assertEquals(1.0, ((AMFDataItem)lengths.get(0)).doubleValue());
			assertEquals(3.0, ((AMFDataItem)lengths.get(1)).doubleValue());
		}
	}

	@Test
	void wowzProtocolMessageLongerThan512BytesIsReadWhole() throws Exception
	{
		// a WOWZ framed connection gets a start message with 600 bytes of payload, then a set chunk size message
		WOWZSession wowzSession = new WOWZSession(1, 0);
		byte[] bytes = new byte[1024];
		WOWZHeader start = new WOWZHeader();
		start.isProtocol = true;
		start.size = 600;
		start.updateFlags();
		int pos = wowzSession.serializeHeader(start, bytes, 0);
		new WOWZProtocolMsgStart().serialize(bytes, pos);
		pos += start.size;
		WOWZHeader chunkSize = new WOWZHeader();
		chunkSize.type = 1;
		chunkSize.cid = 2;
		chunkSize.size = 4;
		chunkSize.updateFlags();
		pos += wowzSession.serializeHeader(chunkSize, bytes, pos);
		bytes[pos + 2] = 0x10; // 4096
		pos += 4;

		// as the server's own RTMP client reads it
		NetConnection netConnection = new NetConnection(appInstance, 1);
		netConnection.setProtocol(4);
		netConnection.setWowzSession(wowzSession);
		NetConnectionProcessData.processNextRequest(netConnection, org.apache.mina.common.ByteBuffer.wrap(bytes, 0, pos), 0, pos, new ArrayList<Object>());
		assertEquals(4096, netConnection.getReceiveChunkSize());
		assertNull(netConnection.getLeftOverData());

		// as the server reads it from a client
		Client client = new Client(appInstance.getVHost(), 9);
		client.setProtocol(4);
		client.setWowzSession(new WOWZSession(1, 0));
		RequestProcessData.processNextRequest(appInstance.getVHost(), client, org.apache.mina.common.ByteBuffer.wrap(bytes, 0, pos), 0, pos, new ArrayList<Object>());
		assertEquals(4096, client.getReceiveChunkSize());
		assertNull(client.getLeftOverData());
	}

	// a message whose time does not fit the chunk header's 24 bits: 0xFFFFFF there, the full time after the header
	@Test
	void timecodeAbove24BitsIsSentAsExtendedTimestamp() throws Exception
	{
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] {IMediaStream.class},
				(proxy, method, args) -> method.getName().equals("getSrc") ? 1 : null);
		AMFPacket packet = new AMFPacket(AMFPacket.TYPE_VIDEO, 1, 2);
		packet.setDataBuffer(new byte[] {0x17, 0x01});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtils.packetOutput(out, stream, packet, 0x1000001L, new AMFObj(5), new byte[64], 4096);
		assertArrayEquals(new byte[] {5, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0, 0, 2, 9, 1, 0, 0, 0, 1, 0, 0, 1, 0x17, 0x01}, out.toByteArray());
	}
}
