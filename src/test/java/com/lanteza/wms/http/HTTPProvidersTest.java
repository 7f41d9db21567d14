package com.lanteza.wms.http;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP providers on the host port of the running server's vhost. VHost.xml names the providers and the vhost's
 * response stream class under hidden names, so they are set behind that point as VHostUtils.loadHTTPProvider and
 * loadConfigFile set them (provider: class by name, properties, request filter, authentication method, added to the
 * host port, init; then onBind as Server does on binding). An HTTP request over the socket is taken for RTMP (the
 * decoder's HTTP signatures are hidden) and stops at the licence information in ServerHandler, so the request starts
 * behind that point: the request message as the decoder fills it for HTTP, dispatched as ServerHandler dispatches it.
 */
class HTTPProvidersTest
{
	static IVHost vhost;
	static HostPort hostPort;

	@BeforeAll
	static void start(@TempDir Path home) throws Exception
	{
		ServerTestHost.start(home, 19474);
		vhost = ServerTestHost.vhost();
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		hostPort = vhost.getHostPortsList().get(0);
		Class<?>[] providers = {HTTPServerInfoXML.class, HTTPServerVersion.class, HTTPProviderMediaList.class, HTTPRequestDebugger.class, HTTPStreamManager.class};
		for (Class<?> c : providers)
		{
			IHTTPProvider provider = (IHTTPProvider)Class.forName(c.getName()).newInstance();
			provider.setProperties(new WMSProperties());
			((IHTTPProvider2)provider).setRequestFilters("*");
			hostPort.addHttpProvider(provider);
			((IHTTPProvider2)provider).init();
			provider.onBind(vhost, hostPort);
		}
	}

	@AfterAll
	static void stop()
	{
		Server.getInstance().stopServer();
	}

	static RtmpRequestMessage request(String text)
	{
		byte[] bytes = text.getBytes();
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setServer(Server.getInstance());
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhost);
		sessionInfo.setIpAddress("127.0.0.1");
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setProtocol(32);
		request.setSessionInfo(sessionInfo);
		int headerLength = text.indexOf("\r\n\r\n") + 4;
		request.setHeaderLength(headerLength);
		request.setContentLength(bytes.length - headerLength);
		request.setMethod(text.substring(0, text.indexOf(' ')));
		request.setPath(text.split(" ")[1].substring(1));
		request.setProtocolStr("HTTP/1.1");
		request.setBody(ByteBuffer.wrap(bytes));
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		return request;
	}

	static RtmpResponseMessage response(RtmpRequestMessage request)
	{
		RtmpResponseMessage response = new RtmpResponseMessage(ServerTestHost.VHOST);
		response.setProtocolStr(request.getProtocolStr());
		return response;
	}

	static String body(RtmpResponseMessage response)
	{
		return response.getBodyLength() == 0 ? "" : new String(response.getBody().array(), 0, response.getBodyLength());
	}

	@Test
	void providersAnswerOnTheVHostsHostPort() throws Exception
	{
		String version = ReleaseInfo.getVersion() + ReleaseInfo.getBuildNumber();

		// the first provider whose request filter takes the path answers: the server info XML of the running vhost
		RtmpRequestMessage request = request("GET /serverinfo HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
		RtmpResponseMessage response = response(request);
		HTTPRequestAdapter.service(request, response);
		String info = body(response);
		// vhost name, seconds running, connection limit and its connection counters (the element names are hidden)
		assertTrue(info.matches(ServerTestHost.VHOST + "\\d+\\.\\d+(E-?\\d+)?" + vhost.getConnectionLimit() + "0000"), info);
		ByteBuffer head = ByteBuffer.allocate(256);
		head.setAutoExpand(true);
		RtmpResponseEncoder.outputHeader(response, head);
		head.flip();
		byte[] status = new byte[head.remaining()];
		head.get(status);
		assertTrue(new String(status).startsWith("HTTP/1.1 200 "), new String(status));
		assertTrue(new String(status).contains("\r\n" + info.length() + "\r\n"), new String(status));

		// each provider through its onHTTPRequest with the request and response classes that the adapter hands on
		String[] answers = new String[5];
		for (int i = 0; i < 5; i++)
		{
			request = request("POST /x?a=b HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 7\r\n\r\nc=d&e=f");
			response = response(request);
			hostPort.getHttpProviders().get(i).onHTTPRequest(vhost, new HTTPRequest(request), new HTTPResponse(response));
			answers[i] = body(response);
		}
		assertTrue(answers[0].startsWith(ServerTestHost.VHOST));
		assertEquals(2 * (MediaStreamBase.serverName + " " + version).length(), answers[1].length(), answers[1]);
		assertTrue(answers[1].startsWith(MediaStreamBase.serverName + " " + version));
		assertTrue(answers[3].startsWith(MediaStreamBase.productName + " " + version), answers[3]);
	}

	@Test
	@SuppressWarnings("unchecked")
	void streamManagerPageEscapesItsMessagesAndNames() throws Exception
	{
		// an action's message as the next page load takes it: action and query names are hidden, so the message is
		// left where the page reads it (under no message code); the page template is read with a hidden charset, so
		// it is set as read (empty: the page is what the provider puts in)
		NextLoadMessages messages = new NextLoadMessages();
		Method appendError = NextLoadMessages.class.getDeclaredMethod("appendError", String.class);
		appendError.setAccessible(true);
		appendError.invoke(messages, "<b>live</b>");
		HTTPStreamManager manager = new HTTPStreamManager();
		Field pending = HTTPStreamManager.class.getDeclaredField("pendingMessages");
		pending.setAccessible(true);
		((Map<String, NextLoadMessages>)pending.get(manager)).put(null, messages);
		Field template = HTTPStreamManager.class.getDeclaredField("template");
		template.setAccessible(true);
		template.set(manager, "");
		// the request's path as its (hidden) header name gives it
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		manager.onHTTPRequest(vhost, (IHTTPRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IHTTPRequest.class },
			(proxy, method, args) -> method.getName().equals("getHeader") ? "/streammanager" : null),
			(IHTTPResponse)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IHTTPResponse.class },
			(proxy, method, args) -> method.getName().equals("getOutputStream") ? page : null));
		assertTrue(page.toString().contains("&lt;b&gt;live&lt;/b&gt;"), page.toString());
		assertFalse(page.toString().contains("<b>live</b>"));
		// application and stream names go into the page, its links and form values through the same escape
		assertEquals("&lt;b&gt;live&lt;/b&gt; &amp; &quot;", HTTPStreamManager.HTMLEncode("<b>live</b> & \""));
	}
}
