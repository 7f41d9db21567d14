package drmkeyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the BuyDRM key server, answers the module's own requests on this machine (127.0.0.1, the port of the
 * module's service URL setting); that server can't be had here. The module (com.lanteza.wms.drm.module.buydrm) posts
 * a key request whose last line names the asset (key id, content id, media id). The key of that asset is the first 16
 * bytes of SHA-256 of the line, its key id the next 16, its checksum the first 8 bytes of the key id AES-encrypted
 * with the key. The answer is an XML document of the elements below; the element names the module's parser
 * (BuyDRMUtils.fastGetXMLValue) looks for are hidden there and read as "", so these are this stand-in's own.
 * Run: java drmkeyserver.BuyDRMKeyServer PORT
 */
public class BuyDRMKeyServer
{
	public static final String[] ELEMENTS = { "KeyId", "ContentKey", "Checksum", "LicenseURL" };

	private HttpServer server = null;
	private List<String> requests = new CopyOnWriteArrayList<String>();

	public BuyDRMKeyServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static byte[] digestOf(String asset) throws Exception
	{
		return MessageDigest.getInstance("SHA-256").digest(asset.getBytes("UTF-8"));
	}

	public static byte[] checksumOf(byte[] key, byte[] keyId) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Arrays.copyOf(cipher.doFinal(keyId), 8);
	}

	protected String assetOf(String request)
	{
		String[] lines = request.trim().split("\n");
		return lines[lines.length - 1].trim();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		requests.add(request);
		try
		{
			String asset = assetOf(request);
			if (asset.isEmpty())
				throw new IllegalArgumentException("no asset");
			byte[] digest = digestOf(asset);
			byte[] key = Arrays.copyOf(digest, 16);
			byte[] keyId = Arrays.copyOfRange(digest, 16, 32);
			StringBuilder keyIdHex = new StringBuilder();
			for (byte b : keyId)
				keyIdHex.append(String.format("%02X", b));
			String[] values = { keyIdHex.toString(), Base64.getEncoder().encodeToString(key),
					Base64.getEncoder().encodeToString(checksumOf(key, keyId)),
					"http://127.0.0.1:" + server.getAddress().getPort() + "/license/" + keyIdHex };
			StringBuilder xml = new StringBuilder("<KeyResponse>");
			for (int i = 0; i < ELEMENTS.length; i++)
				xml.append("<" + ELEMENTS[i] + ">" + values[i] + "</" + ELEMENTS[i] + ">");
			byte[] body = xml.append("</KeyResponse>").toString().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		catch (Exception e)
		{
			exchange.sendResponseHeaders(400, -1);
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
		new BuyDRMKeyServer(Integer.parseInt(args[0])).start();
	}
}
