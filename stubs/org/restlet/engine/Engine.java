package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.simple.HttpServerHelper;

// Small replacement for the Restlet library, which no registry serves: the connectors and converters that
// the program registers.
public class Engine
{
	private static final Engine instance = new Engine();

	/**
	 * These lists start empty here, while Restlet's Engine fills them with the helpers it finds on
	 * the classpath.
	 */
	private final List<HttpServerHelper> registeredServers = new CopyOnWriteArrayList<HttpServerHelper>();
	private final List<HttpClientHelper> registeredClients = new CopyOnWriteArrayList<HttpClientHelper>();
	private final List<ConverterHelper> registeredConverters = new CopyOnWriteArrayList<ConverterHelper>();

	public static Engine getInstance()
	{
		return instance;
	}

	public List<HttpServerHelper> getRegisteredServers()
	{
		return registeredServers;
	}

	public List<HttpClientHelper> getRegisteredClients()
	{
		return registeredClients;
	}

	public List<ConverterHelper> getRegisteredConverters()
	{
		return registeredConverters;
	}
}
