package org.restlet.service;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

// Small replacement for the Restlet library, which no registry serves: the body of an error answer.
public class StatusService
{
	public Representation getRepresentation(Status status, Request request, Response response)
	{
		return new StringRepresentation(status.getCode() + " " + status.getDescription(), MediaType.TEXT_PLAIN);
	}
}
