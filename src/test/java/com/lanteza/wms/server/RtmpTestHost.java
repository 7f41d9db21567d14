package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * RTMP connections to the running server (ServerTestHost), carried on behind the points where a run stops:
 * - the server handler reads the licence information before a session opens: the acceptor here binds the server's
 *   own codec and handler (as Server.openHostPort does), and a session is opened as ServerHandler.handleMessage does
 *   behind that check (the open request through RTMPRequestAdapter, the client on the session);
 * - Application.xml's module list, the module functions' return type and the vhost's stream types are read under
 *   hidden names: the application gets ModuleCore as ApplicationUtils.loadModules and ModuleUtils.addModuleToApp
 *   add modules, and its stream type is set as the stream types file would;
 * - ModuleConnect.connect stops at the request URI's hidden separator (and, after it, at the licence
 *   information): connect does what it does once the application is known (the modules' onConnect, then accept or
 *   reject);
 * - a live stream's receiver stops every packet at its licence check: startBehindLicenceCheck.
 * A plain RTMP client (handshake, chunked messages, AMF0 commands) talks to the server over a socket.
 */
public class RtmpTestHost
{
	public static final String APPLICATION = "live";
	// the clients of the sessions opened, in order
	static final LinkedBlockingQueue<Client> opened = new LinkedBlockingQueue<Client>();

	// the server's handler, with sessions opened as handleMessage does behind its licence check
	static class SessionHandler extends ServerHandler
	{
		private final String vhostName;
		private final boolean secure;

		SessionHandler(String vhostName, boolean secure, HostPort hostPort, IServer server)
		{
			super(vhostName, secure, hostPort, server);
			this.vhostName = vhostName;
			this.secure = secure;
		}

		@Override
		public void messageReceived(IoSession session, Object message)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(WMSSESSIONINFO);
			synchronized (session)
			{
				if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
				{
					VHost vhost = (VHost)sessionInfo.getVHost();
					int protocol = sessionInfo.getProtocol();
					RtmpRequestMessage rqm = new RtmpRequestMessage(sessionInfo, vhostName, protocol, secure);
					rqm.setType(1);
					rqm.setClientId(-1);
					rqm.setVHost(vhost);
					rqm.setHostPort(sessionInfo.getHostPort());
					RtmpResponseMessage rm = new RtmpResponseMessage(vhostName);
					RTMPRequestAdapter.service(rqm, rm);
					sessionInfo.setClientId(rm.getClientId());
					Client client = (Client)vhost.getClient(rm.getClientId());
					client.setIoSession(session);
					session.addWriteListener(client.getWriteListener());
					vhost.notifySessionOpen(session, protocol, client);
					sessionInfo.setOpen(true);
					opened.add(client);
				}
			}
			super.messageReceived(session, message);
		}
	}

	public static SocketAcceptor listen(int port) throws Exception
	{
		IVHost vhost = ServerTestHost.vhost();
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setThreadModel(ThreadModel.MANUAL);
		hostPort.configureSocketAcceptor(config);
		// a test run binds again soon after the last: no wait for the port's closed connections
		config.setReuseAddress(true);
		config.getSessionConfig().setReuseAddress(true);
		config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
		SessionHandler handler = new SessionHandler(vhost.getName(), false, hostPort, Server.getInstance());
		SocketAcceptor acceptor = new SocketAcceptor(1, vhost.getTransportThreadPool().getExecutor());
		acceptor.bind(new InetSocketAddress("127.0.0.1", port), new ServerHandlerThreaded(handler, vhost.getHandlerThreadPool()), config);
		return acceptor;
	}

	// the application's instance with ModuleCore and the stream type's classes
	public static IApplicationInstance application(String name, String streamClass, String playClass) throws Exception
	{
		IVHost vhost = ServerTestHost.vhost();
		new File(Application.getApplicationPath(vhost, name)).mkdirs();
		IApplicationInstance appInstance = vhost.getApplication(name).getAppInstance("");
		if (appInstance.getModuleList().exists("base"))
			return appInstance;
		addModule(appInstance, "base", ModuleCore.class);
		vhost.getStreamTypes().getStreamDefs().put(appInstance.getStreamType(), new StreamItem(appInstance.getStreamType(), streamClass, playClass));
		return appInstance;
	}

	// a module as ApplicationUtils.loadModules adds it; ModuleUtils.addModuleToApp matches the functions' return
	// type against a hidden name (none match), so the functions are added here as it would add them
	public static Object addModule(IApplicationInstance appInstance, String name, Class<?> moduleClass) throws Exception
	{
		Object module = ModuleUtils.addModuleToApp(appInstance, name, moduleClass.getName());
		if (module == null)
			module = moduleClass.getDeclaredConstructor().newInstance();
		for (Method m : moduleClass.getMethods())
			if (m.getReturnType() == void.class && Arrays.equals(m.getParameterTypes(), new Class<?>[] {IClient.class, RequestFunction.class, AMFDataList.class}))
				appInstance.getModFunctions().add(m.getName(), new ModuleFunction(moduleClass, m, m.getName(), module));
		ModuleItem item = new ModuleItem(name, moduleClass.getName());
		item.setInstance(module);
		appInstance.getModuleList().put(name, item);
		return module;
	}

	// what ModuleConnect.connect does once the client's application is known: it stops before, at the request URI's
	// hidden separator and then at the licence information. The modules' onConnect run as ModuleFunctions.onConnect
	// would run them (the names of these module events are hidden, so no module gets them).
	public static Client connect(IApplicationInstance appInstance, AMFDataList params, Object... modules) throws Exception
	{
		Client client = opened.poll(15, TimeUnit.SECONDS);
		waitFor(() -> client.getHandshake() == 3);
		synchronized (client.getRequestLock())
		{
			client.init(appInstance);
			for (Object module : modules)
				module.getClass().getMethod("onConnect", IClient.class, RequestFunction.class, AMFDataList.class).invoke(module, client, new RequestFunction(), params);
			if (client.isAcceptConnection())
			{
				client.setIsConnected(true);
				appInstance.getModFunctions().onConnectAccept(client);
				((ApplicationInstance)appInstance).notifyClientAccept(client);
			}
			else
			{
				appInstance.getModFunctions().onConnectReject(client);
				((ApplicationInstance)appInstance).notifyClientReject(client);
			}
		}
		return client;
	}

	public static Client acceptConnect(IApplicationInstance appInstance) throws Exception
	{
		return connect(appInstance, null);
	}

	// a live stream's receiver checks a licence at its first packet (and drops every packet, none being licensed):
	// the packets go in behind that check
	public static void startBehindLicenceCheck(IMediaStream stream) throws Exception
	{
		Field receiverField = MediaStreamLive.class.getDeclaredField("liveReceiver");
		receiverField.setAccessible(true);
		Field check = LiveReceiver.class.getDeclaredField("firstPacketCheck");
		check.setAccessible(true);
		check.set(receiverField.get(stream), false);
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long start = System.currentTimeMillis();
		while (!condition.getAsBoolean() && System.currentTimeMillis() - start < 15000)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	public static class Message
	{
		public int type;
		public int streamId;
		public long timestamp;
		public byte[] body;

		public AMFDataList command()
		{
			return new AMFDataList(body, type == 17 ? 1 : 0, body.length - (type == 17 ? 1 : 0));
		}

		public String name()
		{
			return (type == 20 || type == 17 || type == 18) ? command().getString(0) : null;
		}
	}

	// an RTMP client on a socket: plain handshake, messages in chunks of 128 bytes, AMF0 commands
	public static class RtmpClient implements AutoCloseable
	{
		private final Socket socket;
		private final DataInputStream in;
		private final OutputStream out;
		// the server's chunk size: the connect response bytes that would announce it are empty in the first commit
		private int inChunkSize = Client.SMALLCHUNKSIZE;
		private double transactionId = 1;
		public final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

		public RtmpClient(int port) throws IOException
		{
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(20000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			byte[] c1 = new byte[1537];
			c1[0] = 3;
			for (int i = 9; i < c1.length; i++)
				c1[i] = (byte)(i * 31);
			out.write(c1);
			byte[] s = new byte[1 + 1536 + 1536];
			in.readFully(s);
			assertEquals(3, s[0]);
			out.write(s, 1, 1536);
			Thread reader = new Thread(this::read, "rtmp-test-client");
			reader.setDaemon(true);
			reader.start();
		}

		private void read()
		{
			Map<Integer, long[]> headers = new HashMap<Integer, long[]>(); // timestamp, length, type, stream id
			Map<Integer, ByteArrayOutputStream> partial = new HashMap<Integer, ByteArrayOutputStream>();
			try
			{
				while (true)
				{
					int b = in.readUnsignedByte();
					int fmt = b >> 6;
					int csid = b & 0x3f;
					if (csid == 0)
						csid = 64 + in.readUnsignedByte();
					else if (csid == 1)
						csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
					long[] h = headers.computeIfAbsent(csid, k -> new long[4]);
					if (fmt <= 2)
					{
						long ts = read(3);
						if (fmt <= 1)
						{
							h[1] = read(3);
							h[2] = in.readUnsignedByte();
						}
						if (fmt == 0)
							h[3] = Integer.reverseBytes(in.readInt());
						if (ts == 0xFFFFFF)
							ts = in.readInt() & 0xFFFFFFFFL;
						h[0] = fmt == 0 ? ts : h[0] + ts;
					}
					ByteArrayOutputStream body = partial.computeIfAbsent(csid, k -> new ByteArrayOutputStream());
					byte[] chunk = new byte[(int)Math.min(inChunkSize, h[1] - body.size())];
					in.readFully(chunk);
					body.write(chunk);
					if (body.size() < h[1])
						continue;
					partial.remove(csid);
					Message message = new Message();
					message.timestamp = h[0];
					message.type = (int)h[2];
					message.streamId = (int)h[3];
					message.body = body.toByteArray();
					if (message.type == 1)
						inChunkSize = ((message.body[0] & 0x7f) << 24) | ((message.body[1] & 0xff) << 16) | ((message.body[2] & 0xff) << 8) | (message.body[3] & 0xff);
					received.add(message);
				}
			}
			catch (IOException e)
			{
			}
		}

		private long read(int bytes) throws IOException
		{
			long value = 0;
			for (int i = 0; i < bytes; i++)
				value = (value << 8) | in.readUnsignedByte();
			return value;
		}

		public synchronized void send(int csid, int type, int streamId, long timestamp, byte[] body) throws IOException
		{
			ByteArrayOutputStream chunks = new ByteArrayOutputStream();
			chunks.write(csid);
			chunks.write(new byte[] {(byte)(timestamp >> 16), (byte)(timestamp >> 8), (byte)timestamp, (byte)(body.length >> 16), (byte)(body.length >> 8), (byte)body.length, (byte)type,
					(byte)streamId, (byte)(streamId >> 8), (byte)(streamId >> 16), (byte)(streamId >> 24)});
			for (int pos = 0; pos < body.length; pos += 128)
			{
				if (pos > 0)
					chunks.write(0xC0 | csid);
				chunks.write(body, pos, Math.min(128, body.length - pos));
			}
			out.write(chunks.toByteArray());
			out.flush();
		}

		// a command with the next transaction id; string, number, boolean, null and AMFData values
		public double call(int streamId, String name, Object... values) throws IOException
		{
			double id = streamId == 0 ? ++transactionId : 0;
			AMFDataList list = new AMFDataList();
			list.add(name);
			list.add(id);
			list.add(new AMFDataItem());
			for (Object value : values)
			{
				if (value instanceof AMFData)
					list.add((AMFData)value);
				else if (value instanceof String)
					list.add((String)value);
				else if (value instanceof Number)
					list.add(((Number)value).doubleValue());
				else if (value instanceof Boolean)
					list.add(((Boolean)value).booleanValue());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			list.serialize(new DataOutputStream(body));
			send(streamId == 0 ? 3 : 8, 20, streamId, 0, body.toByteArray());
			return id;
		}

		// the connect command, with the given parameters after the command object; returns the command
		public AMFDataList connect(String app, String... parameters) throws IOException
		{
			AMFDataList list = new AMFDataList();
			list.add("connect");
			list.add(1.0);
			AMFDataObj params = new AMFDataObj();
			params.put("app", app);
			params.put("tcUrl", "rtmp://127.0.0.1/" + app);
			list.add(params);
			for (String parameter : parameters)
				list.add(parameter);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			list.serialize(new DataOutputStream(body));
			send(3, 20, 0, 0, body.toByteArray());
			return list;
		}

		public Message await(Predicate<Message> match) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 15000;
			while (true)
			{
				Message message = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				assertNotNull(message, "no matching message from the server");
				if (match.test(message))
					return message;
			}
		}

		// createStream's result: the new stream id
		public int createStream() throws Exception
		{
			double id = call(0, "createStream");
			Message result = await(m -> "_result".equals(m.name()) && m.command().getDouble(1) == id);
			return (int)result.command().getDouble(3);
		}

		public void close() throws IOException
		{
			socket.close();
		}
	}
}
