package org.restlet.resource;

import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.representation.Representation;

// Small replacement for the Restlet library, which no registry serves: calls a remote resource through the
// client connector registered with the engine; objects are sent through the registered converters; a Digest
// challenge is answered once; an error status is thrown as a ResourceException.
public class ClientResource
{
	private final String uri;
	private ChallengeResponse challengeResponse;
	private Response response;

	public ClientResource(String uri)
	{
		this.uri = uri;
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		this.challengeResponse = challengeResponse;
	}

	public Representation get()
	{
		return handle("GET", null);
	}

	public Representation delete()
	{
		return handle("DELETE", null);
	}

	public Representation put(Object entity)
	{
		return handle("PUT", toRepresentation(entity));
	}

	public Representation post(Object entity)
	{
		return handle("POST", toRepresentation(entity));
	}

	public Status getStatus()
	{
		return response == null ? null : response.getStatus();
	}

	public Representation getResponseEntity()
	{
		return response == null ? null : response.getEntity();
	}

	private Representation toRepresentation(Object entity)
	{
		if (entity == null || entity instanceof Representation)
			return (Representation)entity;
		// The first registered converter that returns a representation is taken, whereas Restlet's
		// converter service picks the best-scoring one.
		for (ConverterHelper converter : Engine.getInstance().getRegisteredConverters())
		{
			Representation representation = converter.toRepresentation(entity, null);
			if (representation != null)
				return representation;
		}
		throw new IllegalArgumentException("No converter for " + entity.getClass().getName());
	}

	private Representation handle(String method, Representation entity)
	{
		List<HttpClientHelper> clients = Engine.getInstance().getRegisteredClients();
		if (clients.isEmpty())
			throw new IllegalStateException("No client connector registered");
		// The first registered connector is always used, whatever the URI's protocol, unlike
		// Restlet, which picks a client connector that supports that protocol.
		call(clients.get(0), method, entity);
		String challenge = response.getHeaders().get("WWW-Authenticate");
		if (response.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED) && challengeResponse != null && challengeResponse.getScheme() == ChallengeScheme.HTTP_DIGEST
				&& challenge != null && challenge.startsWith("Digest "))
		{
			challengeResponse.getParameters().putAll(ChallengeResponse.parseParameters(challenge.substring(7)));
			call(clients.get(0), method, entity);
		}
		if (response.getStatus().isError())
			throw new ResourceException(response.getStatus());
		return response.getEntity();
	}

	private void call(HttpClientHelper client, String method, Representation entity)
	{
		Request request = new Request(method, uri);
		request.setEntity(entity);
		if (challengeResponse != null && (challengeResponse.getScheme() == ChallengeScheme.HTTP_BASIC || challengeResponse.getParameters().containsKey("nonce")))
			request.setChallengeResponse(challengeResponse);
		response = new Response(request);
		client.handle(request, response);
	}
}
