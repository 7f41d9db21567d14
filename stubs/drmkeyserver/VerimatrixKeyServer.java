package drmkeyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the key server that the Verimatrix DRM module (com.lanteza.wms.drm.module.verimatrix) asks for the
 * key of a stream position; that server can't be had here. It answers the module's own requests on this machine
 * (127.0.0.1, the port of the module's key server port setting): the body is the 16 byte key of the resource the
 * request path names (first 16 bytes of SHA-256 of that path), and the key's licence URL goes in the Location header.
 * The module's parser (VerimatrixUtils) reads that URL under hidden header names (""), which the JDK's HTTP client
 * never yields (it files a nameless header line under null), so no header name of this server can reach it.
 * Run: java drmkeyserver.VerimatrixKeyServer PORT
 */
public class VerimatrixKeyServer
{
	private HttpServer server = null;
	private List<String> requests = new CopyOnWriteArrayList<String>();

	public VerimatrixKeyServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	private static byte[] keyOf(String resource) throws Exception
	{
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(resource.getBytes("UTF-8")), 16);
	}

	public String licenseUrlOf(String resource)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/license" + resource;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String resource = exchange.getRequestURI().getPath();
		requests.add(resource);
		try
		{
			byte[] key = keyOf(resource);
			exchange.getResponseHeaders().add("Location", licenseUrlOf(resource));
			exchange.sendResponseHeaders(200, key.length);
			OutputStream out = exchange.getResponseBody();
			out.write(key);
			out.close();
		}
		catch (Exception e)
		{
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		}
	}

	public List<String> getRequests()
	{
		return requests;
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws Exception
	{
		new VerimatrixKeyServer(Integer.parseInt(args[0])).start();
	}
}
