package org.restlet;

import java.util.ArrayList;

import org.restlet.data.Protocol;
import org.restlet.routing.Router;
import org.restlet.routing.Template;

// Small replacement for the Restlet library, which no registry serves: server connectors in front of a
// default host, a router whose routes match the start of the path.
public class Component extends Restlet
{
	private final ServerList servers = new ServerList();
	private final Router defaultHost;

	public Component()
	{
		super(new Context());
		defaultHost = new Router(getContext());
		defaultHost.setDefaultMatchingMode(Template.MODE_STARTS_WITH);
	}

	public ServerList getServers()
	{
		return servers;
	}

	public Router getDefaultHost()
	{
		return defaultHost;
	}

	@Override
	public void handle(Request request, Response response)
	{
		defaultHost.handle(request, response);
	}

	@Override
	public synchronized void start() throws Exception
	{
		defaultHost.start();
		for (Server server : servers)
			server.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		for (Server server : servers)
			server.stop();
	}

	public class ServerList extends ArrayList<Server>
	{
		private static final long serialVersionUID = 1L;

		public Server add(Protocol protocol, int port)
		{
			Server server = new Server(protocol, port, Component.this);
			add(server);
			return server;
		}
	}
}
