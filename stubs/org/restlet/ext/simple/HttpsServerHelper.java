package org.restlet.ext.simple;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.util.Series;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

// Small replacement for the Restlet library, which no registry serves: the HTTPS server connector; its key
// store comes from the server's parameters keyStorePath, keyStorePassword, keyStoreType, keyPassword,
// certAlgorithm and sslProtocol.
public class HttpsServerHelper extends HttpServerHelper
{
	public HttpsServerHelper(Server server)
	{
		super(server);
	}

	@Override
	public Protocol getProtocol()
	{
		return Protocol.HTTPS;
	}

	@Override
	protected HttpServer createServer(InetSocketAddress address) throws Exception
	{
		Series parameters = getHelped().getContext().getParameters();
		String storePassword = parameters.getFirstValue("keyStorePassword");
		String keyPassword = parameters.getFirstValue("keyPassword");
		String type = parameters.getFirstValue("keyStoreType");
		String algorithm = parameters.getFirstValue("certAlgorithm");
		String protocol = parameters.getFirstValue("sslProtocol");

		KeyStore keyStore = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
		try (InputStream in = new FileInputStream(parameters.getFirstValue("keyStorePath")))
		{
			keyStore.load(in, storePassword == null ? null : storePassword.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(algorithm == null ? KeyManagerFactory.getDefaultAlgorithm() : algorithm);
		keyManagers.init(keyStore, (keyPassword != null ? keyPassword : storePassword == null ? "" : storePassword).toCharArray());
		SSLContext sslContext = SSLContext.getInstance(protocol == null ? "TLS" : protocol);
		// No trust store is set up and client certificates are never requested, so Restlet
		// parameters for these, such as needClientAuthentication, have no effect here.
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(address, 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		return server;
	}
}
