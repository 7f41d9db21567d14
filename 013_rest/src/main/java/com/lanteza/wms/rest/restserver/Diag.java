/*
 * Answers any call with a plain-text report: the request method and address, the client address
 * and user name, then the Java version, processor count, heap use and process uptime.
 */
package com.lanteza.wms.rest.restserver;

import java.lang.management.ManagementFactory;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.representation.StringRepresentation;

// The diagnostic page of the REST interface: the call as the server saw it and the state of the Java process.
public class Diag extends Restlet
{
	public Diag(Context context)
	{
		super(context);
	}

	@Override
	public void handle(Request request, Response response)
	{
		Runtime runtime = Runtime.getRuntime();
		StringBuilder text = new StringBuilder();
		text.append("request: ").append(request.getMethod()).append(' ').append(request.getResourceRef()).append('\n');
		text.append("client: ").append(request.getClientInfo().getAddress()).append('\n');
		// A call with no authenticated user shows an empty name instead of failing.
		text.append("user: ").append(request.getClientInfo().getUser() == null ? "" : request.getClientInfo().getUser().getName()).append('\n');
		text.append("java: ").append(System.getProperty("java.version")).append('\n');
		text.append("processors: ").append(runtime.availableProcessors()).append('\n');
		// Used heap is the allocated heap minus its free part, so 256 MB allocated with 100 MB
		// free prints 156 MB in bytes, beside the most the heap may grow to.
		text.append("memory: ").append(runtime.totalMemory() - runtime.freeMemory()).append(" used of ").append(runtime.maxMemory()).append('\n');
		text.append("uptime: ").append(ManagementFactory.getRuntimeMXBean().getUptime()).append(" ms\n");
		response.setEntity(new StringRepresentation(text, MediaType.TEXT_PLAIN));
	}
}
