/*
 * Two tests of the RTMP server's entry path, both built on a map-backed IoSession proxy carrying
 * an RtmpSessionInfo under ServerHandler.WMSSESSIONINFO. The first builds C0, C1 and a chunked
 * AMF0 "connect" command. It feeds them to the codec's decoder in two reads that split the chunk
 * header, then checks the emitted request messages and the commands parsed from their bytes. The
 * second calls ServerHandler.messageReceived twice on an HTTP streamer session whose adapter
 * throws on its first service call. It checks that the second message still reaches the adapter.
 */
package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.TransportType;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.junit.jupiter.api.Test;

/**
 * The first bytes of an RTMP connection (C0, C1, then a chunked AMF0 "connect" command) go through the server's
 * codec as MINA hands them on, two reads, with the session info that the server handler puts on each session.
 * The server handler itself stops before this point at its licence check, so the session is built here.
 */
class RtmpRequestDecoderTest
{
	/**
	 * The given map is the session's only state. setAttribute with one argument stores
	 * Boolean.TRUE, and put returns the previous value as IoSession expects. Every method other
	 * than the attribute calls and getTransportType returns null.
	 */
	static IoSession session(final Map<String, Object> attributes)
	{
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[] {IoSession.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getAttribute": return attributes.get(args[0]);
				case "setAttribute": return attributes.put((String)args[0], args.length > 1 ? args[1] : Boolean.TRUE);
				case "removeAttribute": return attributes.remove(args[0]);
				case "containsAttribute": return attributes.containsKey(args[0]);
				case "getTransportType": return TransportType.SOCKET;
				default: return null;
			}
		});
	}

	/**
	 * Returns C0 (version 3), a 1536 byte C1, a 12 byte type 0 chunk header, then the AMF payload.
	 * The total is 1549 plus the payload length. The length field takes the payload length
	 * big-endian over three bytes, so a 300 byte payload gives 0, 1, 0x2C; the payload must fit 24
	 * bits.
	 */
	static byte[] connectRequest() throws Exception
	{
		AMFDataList command = new AMFDataList();
		command.add("connect");
		command.add(1.0);
		AMFDataObj params = new AMFDataObj();
		params.put("app", "live");
		command.add(params);
		ByteArrayOutputStream amf = new ByteArrayOutputStream();
		command.serialize(new DataOutputStream(amf));
		byte[] payload = amf.toByteArray();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(3);
		byte[] c1 = new byte[1536];
		// C1's first eight bytes stay zero, which the version read from offset 1 in the test below
		// expects.
		for (int i = 8; i < c1.length; i++)
			c1[i] = (byte)(i * 7);
		out.write(c1);
		// chunk stream 3, type 0 header: timestamp 0, length, command message (20), stream 0
		out.write(new byte[] {3, 0, 0, 0, (byte)(payload.length >> 16), (byte)(payload.length >> 8), (byte)payload.length, 20, 0, 0, 0, 0});
		out.write(payload);
		return out.toByteArray();
	}

	@Test
	void handshakeAndConnectAreDecodedAsRtmpRequests() throws Exception
	{
		Map<String, Object> attributes = new HashMap<String, Object>();
		IoSession session = session(attributes);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		session.setAttribute(ServerHandler.WMSSESSIONINFO, sessionInfo);

		final List<Object> messages = new ArrayList<Object>();
		ProtocolDecoderOutput out = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				messages.add(message);
			}

			public void flush()
			{
			}
		};
		ProtocolDecoder decoder = new RtmpServerProtocolCodecFactory().getDecoder();

		byte[] bytes = connectRequest();
		// The first read ends 5 bytes into the 12 byte chunk header, so the decoder has to carry a
		// partial header from one decode call to the next.
		int split = 1537 + 5;
		decoder.decode(session, ByteBuffer.wrap(Arrays.copyOfRange(bytes, 0, split)), out);
		decoder.decode(session, ByteBuffer.wrap(Arrays.copyOfRange(bytes, split, bytes.length)), out);

		// One request per read, and their bodies joined give back every input byte in order.
		assertEquals(2, messages.size());
		assertEquals(RtmpSessionInfo.PROTOCOL_RTMP, sessionInfo.getProtocol());
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		for (Object message : messages)
		{
			RtmpRequestMessage request = (RtmpRequestMessage)message;
			assertEquals(RtmpSessionInfo.PROTOCOL_RTMP, request.getProtocol());
			assertSame(sessionInfo, request.getSessionInfo());
			ByteBuffer body = request.getBody();
			byte[] part = new byte[request.getContentLength()];
			// The body is read from its start for getContentLength bytes, whatever position
			// decoding left it at.
			body.rewind();
			body.get(part);
			received.write(part);
		}
		byte[] data = received.toByteArray();
		assertArrayEquals(bytes, data);

		// what the request adapter reads next: the handshake version, then the command message
		assertEquals(3, data[0]);
		assertEquals(0, WOWZUtils.getWOWZClientVersion(data, 1));
		// Offset of the chunk header after C0 and C1: its byte 7 is the message type, bytes 4 to 6
		// the payload length, and the payload starts 12 bytes in.
		int chunk = 1537;
		assertEquals(20, data[chunk + 7]);
		int length = ((data[chunk + 4] & 0xFF) << 16) | ((data[chunk + 5] & 0xFF) << 8) | (data[chunk + 6] & 0xFF);
		AMFDataList command = new AMFDataList(data, chunk + 12, length);
		assertEquals("connect", command.getString(0));
		assertEquals(1.0, command.getDouble(1));
		assertEquals("live", command.getObject(2).getString("app"));
	}

	// a request adapter that throws on a session's first message: the session's next message is handled, not
	// only queued
	@Test
	void messageAfterOneWhoseAdapterThrowsIsHandled() throws Exception
	{
		IoSession session = session(new HashMap<String, Object>());
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		session.setAttribute(ServerHandler.WMSSESSIONINFO, sessionInfo);
		sessionInfo.setProtocol(RtmpSessionInfo.PROTOCOL_HTTPSTREAMER);
		sessionInfo.setOpen(true);
		final List<Object> served = new ArrayList<Object>();
		sessionInfo.setHTTPStreamerAdapter((IHTTPStreamerAdapter)Proxy.newProxyInstance(IHTTPStreamerAdapter.class.getClassLoader(), new Class<?>[] {IHTTPStreamerAdapter.class}, (proxy, method, args) -> {
			// ArrayList.add always returns true, so each request is recorded and only the first
			// one throws.
			if (method.getName().equals("service") && served.add(args[1]) && served.size() == 1)
				throw new IllegalStateException("first request");
			return null;
		}));
		ServerHandler handler = new ServerHandler("", false, null, null);

		// The adapter's exception comes out of messageReceived to the caller.
		assertThrows(IllegalStateException.class, () -> handler.messageReceived(session, new RtmpRequestMessage(sessionInfo, "", 37, false)));
		RtmpRequestMessage second = new RtmpRequestMessage(sessionInfo, "", 37, false);
		// The second message must reach the adapter itself, shown by it being the recorded second
		// argument.
		handler.messageReceived(session, second);
		assertEquals(2, served.size());
		assertSame(second, served.get(1));
	}
}
