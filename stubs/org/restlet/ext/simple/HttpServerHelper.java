package org.restlet.ext.simple;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// Small replacement for the Restlet library, which no registry serves: the HTTP server connector, on the
// JDK's HTTP server (com.sun.net.httpserver); it turns each exchange into a call to its Server. The address
// * stands for all interfaces.
public class HttpServerHelper
{
	private final Server server;
	private HttpServer httpServer;
	private ExecutorService executor;

	public HttpServerHelper(Server server)
	{
		this.server = server;
	}

	public Server getHelped()
	{
		return server;
	}

	public Protocol getProtocol()
	{
		return Protocol.HTTP;
	}

	protected HttpServer createServer(InetSocketAddress address) throws Exception
	{
		return HttpServer.create(address, 0);
	}

	public void start() throws Exception
	{
		String host = server.getAddress();
		InetSocketAddress address = (host == null || host.equals("*")) ? new InetSocketAddress(server.getPort()) : new InetSocketAddress(host, server.getPort());
		httpServer = createServer(address);
		httpServer.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool(runnable ->
		{
			Thread thread = new Thread(runnable, "rest-" + server.getPort());
			thread.setDaemon(true);
			return thread;
		});
		httpServer.setExecutor(executor);
		httpServer.start();
	}

	public void stop()
	{
		if (httpServer != null)
		{
			httpServer.stop(0);
			executor.shutdown();
		}
		httpServer = null;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
			Request request = new Request(exchange.getRequestMethod(), getProtocol().getSchemeName() + "://" + host + exchange.getRequestURI().toString());
			request.getClientInfo().setAddress(exchange.getRemoteAddress().getAddress().getHostAddress());
			request.getClientInfo().setAccept(exchange.getRequestHeaders().getFirst("Accept"));
			request.setChallengeResponse(ChallengeResponse.parse(exchange.getRequestHeaders().getFirst("Authorization")));
			// The whole request body is read into memory and decoded as UTF-8 whatever charset its
			// Content-Type names, while Restlet's connectors pass the body on as a stream.
			byte[] body = readAll(exchange.getRequestBody());
			if (body.length > 0)
				request.setEntity(new StringRepresentation(new String(body, StandardCharsets.UTF_8), MediaType.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"))));

			Response response = new Response(request);
			try
			{
				server.handle(request, response);
			}
			catch (Throwable t)
			{
				Logger.getLogger(HttpServerHelper.class.getName()).log(Level.WARNING, "Call failed: " + request.getResourceRef(), t);
				response.setStatus(Status.SERVER_ERROR_INTERNAL);
			}

			byte[] out = new byte[0];
			Representation entity = response.getEntity();
			if (entity != null)
			{
				// The response body is also built whole in memory before the headers are sent, and
				// it is always labelled UTF-8, while Restlet can stream it and uses the
				// representation's own character set.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				entity.write(bytes);
				out = bytes.toByteArray();
				if (entity.getMediaType() != null)
					exchange.getResponseHeaders().set("Content-Type", entity.getMediaType().getName() + "; charset=UTF-8");
			}
			for (Map.Entry<String, String> header : response.getHeaders().entrySet())
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			exchange.sendResponseHeaders(response.getStatus().getCode(), out.length == 0 ? -1 : out.length);
			if (out.length > 0)
			{
				OutputStream os = exchange.getResponseBody();
				os.write(out);
				os.close();
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return bytes.toByteArray();
	}
}
