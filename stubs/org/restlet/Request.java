package org.restlet;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;

// Small replacement for the Restlet library, which no registry serves: an HTTP call as it arrives or leaves.
public class Request
{
	private final String method;
	private final Reference resourceRef;
	private final ClientInfo clientInfo = new ClientInfo();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private Representation entity;
	private ChallengeResponse challengeResponse;
	private String remainingPart;

	public Request(String method, String uri)
	{
		this.method = method;
		this.resourceRef = new Reference(uri);
		this.remainingPart = resourceRef.getPath();
	}

	public String getMethod()
	{
		return method;
	}

	public Reference getResourceRef()
	{
		return resourceRef;
	}

	/**
	 * This stub returns the same Reference object as getResourceRef. In Restlet the original
	 * reference is a separate field, so it stays as received even when the resource reference is
	 * changed.
	 */
	public Reference getOriginalRef()
	{
		return resourceRef;
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	public Representation getEntity()
	{
		return entity;
	}

	public void setEntity(Representation entity)
	{
		this.entity = entity;
	}

	public ChallengeResponse getChallengeResponse()
	{
		return challengeResponse;
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		this.challengeResponse = challengeResponse;
	}

	// the part of the path that the routers have not matched yet
	public String getRemainingPart()
	{
		return remainingPart;
	}

	public void setRemainingPart(String remainingPart)
	{
		this.remainingPart = remainingPart;
	}
}
