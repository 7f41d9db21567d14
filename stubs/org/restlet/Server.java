package org.restlet;

import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.simple.HttpServerHelper;

// Small replacement for the Restlet library, which no registry serves: a server connector; on start it takes
// the connector registered with the engine for its protocol and listens on its address and port.
public class Server extends Restlet
{
	private final Protocol protocol;
	private final int port;
	private final Restlet next;
	private String address;
	private HttpServerHelper helper;

	public Server(Protocol protocol, int port, Restlet next)
	{
		super(new Context());
		this.protocol = protocol;
		this.port = port;
		this.next = next;
	}

	public Protocol getProtocol()
	{
		return protocol;
	}

	public int getPort()
	{
		return port;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	@Override
	public void handle(Request request, Response response)
	{
		next.handle(request, response);
	}

	@Override
	public synchronized void start() throws Exception
	{
		if (helper != null)
			return;
		HttpServerHelper newHelper = null;
		for (HttpServerHelper registered : Engine.getInstance().getRegisteredServers())
		{
			if (registered.getProtocol() == protocol)
			{
				newHelper = registered.getClass().getConstructor(Server.class).newInstance(this);
				break;
			}
		}
		if (newHelper == null)
			throw new IllegalStateException("No server connector registered for " + protocol);
		newHelper.start();
		helper = newHelper;
	}

	@Override
	public synchronized void stop() throws Exception
	{
		if (helper != null)
			helper.stop();
		helper = null;
	}
}
