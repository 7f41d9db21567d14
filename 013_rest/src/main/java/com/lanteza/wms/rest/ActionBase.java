/*
 * Serves REST GET requests by calling a handler method chosen from the request's action attribute,
 * and offers a static client call that fetches and decodes a remote WMSResponse. doInit records
 * the action and gives the thread a fresh per-request map, which doRelease removes, so per-request
 * state lives only between those two calls. get invokes the handler with the raw query string,
 * then writes the result as XML or JSON according to the client's preferred media type.
 */
package com.lanteza.wms.rest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

public class ActionBase extends ServerResource
{
	protected User user;
	protected String uri;
	String 			action;
	/**
	 * Object on which get looks up the handler method; a subclass may set it to delegate, and get
	 * falls back to this when it is still null.
	 */
	protected Object actionRedirectObject = null;
	/**
	 * Global switch: while true, get answers every action with a successful response and invokes
	 * no handler.
	 */
	public static boolean inTradeShowMode = false;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

	public static WMSResponse execAction(String url, WMSClientSecurity wmsclientsecurity)
	{
		WMSResponse wmsresponse;
		wmsresponse = new WMSResponse();
		// A URL that does not start with the checked prefix (compared in lower case) gets the
		// server URL prepended; with no security object or no server URL, it is used unchanged.
		if(!url.toLowerCase().startsWith(Severity.subSequence(1, "")))
			if(wmsclientsecurity != null && wmsclientsecurity.getServerURL() != null)
				url = wmsclientsecurity.getServerURL() + url;
		try
		{
			Representation representation = (new WMSClientResource(url, wmsclientsecurity)).get();
			// If there is no representation, or it is neither XML nor JSON, the empty WMSResponse
			// created above is returned.
			if(representation != null)
			{
				if(representation.getMediaType().equals(MediaType.APPLICATION_XML))
					wmsresponse = (WMSResponse)(new XstreamRepresentation(representation, com.lanteza.wms.rest.WMSResponse.class)).getObject();
				else if(representation.getMediaType().equals(MediaType.APPLICATION_JSON))
					wmsresponse = (WMSResponse)(new JacksonRepresentation(representation, com.lanteza.wms.rest.WMSResponse.class)).getObject();
			}
		}
		catch(IOException ioexception)
		{
			// On I/O failure the caller still gets a response object, which carries only the
			// exception message.
			wmsresponse.setMessage(ioexception.getMessage());
			ConfigBase.logWarn(Utils.substring("", -70) + url, ioexception);
		}
		return wmsresponse;
	}

	protected void doInit()
		throws ResourceException
	{
		action = (String)getRequestAttributes().get(Utils.substring("", 5));
		// Server threads are reused, so the thread-local map is replaced on each request;
		// doRelease removes it afterwards.
		ConfigBase.getUserthreadlocal().set(new HashMap<>());
	}

	protected void doRelease()
		throws ResourceException
	{
		ConfigBase.getUserthreadlocal().remove();
	}

	public Representation get()
	{
		ConfigBase.logDebug(Severity.subSequence(6, "") + getRequest().getResourceRef().toString());
		Object obj;
		Request request;
		String query;
		Map map;
		obj = null;
		request = getRequest();
		user = request.getClientInfo().getUser();
		uri = request.getResourceRef().toString();
		query = getRequest().getResourceRef().getQuery();
		map = new HashMap();
		if(query != null)
		{
			String queryString = query;
			String pairs[];
			int pairCount = (pairs = queryString.split("")).length;
			for(int i = 0; i < pairCount; i++)
			{
				String pair = pairs[i];
				String keyValue[];
				if((keyValue = pair.split("")).length == 2)
					map.put(keyValue[0], keyValue[1]);
			}

		}
		// Starts as 404, so a handler that returns null skips serialisation below and the request
		// ends as 404 with no body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		WMSResponse wmsresponse = new WMSResponse();
		if(	inTradeShowMode ) {
			wmsresponse.success = true;
			wmsresponse.message = Utils.substring("", 3);
			ConfigBase.logWarn(Severity.subSequence(11, "") + getClass().getSimpleName() + "" + action + Severity.subSequence(-79, ""));
		}else {
			try
			{
				// The handler must be public, named after the action plus a fixed suffix, take one
				// String and return a WMSResponse; a missing method, a thrown exception or a wrong
				// return type all end in the catch below.
				if (actionRedirectObject == null)
					actionRedirectObject = this;
				
				// invoke the handler method named after the requested action
				wmsresponse=(WMSResponse)actionRedirectObject.getClass().getMethod(action + Severity.subSequence(94, ""), 
				new Class[]{java.lang.String.class
				}).invoke(actionRedirectObject, new Object[]{
					query
				});
			}catch(Exception exception)
			{
				ConfigBase.logError(Utils.substring("", 6) + action);
				// The caller still receives a serialised response, with a message naming the
				// action that failed.
				wmsresponse.setMessage(Severity.subSequence(3, "") + action);
			}

		}
		if(wmsresponse != null)
			try
			{
				// Negotiated against ConfigBase.supportedMediaTypes; the checks below compare by
				// identity, so only those constant instances match.
				MediaType mediatype = getRequest().getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
				if(mediatype == MediaType.APPLICATION_XML)
				{
					obj = new XstreamRepresentation(wmsresponse);
					ConfigBase.fixXStream(((XstreamRepresentation)obj).getXstream());
					setStatus(Status.SUCCESS_OK);
				}
				else if(mediatype == MediaType.APPLICATION_JSON)
				{
					obj = new JacksonRepresentation(wmsresponse);
					setStatus(Status.SUCCESS_OK);
				} else
				{
					// For any other media type obj stays null, so no body is returned.
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn(Utils.substring("", 649) + String.valueOf(mediatype) + Utils.substring("", 54) + getRequest().getResourceRef().toString());
				}
			}
			catch(IOException ioexception1)
			{
				wmsresponse.setMessage(ioexception1.getMessage());
				wmsresponse.setSuccess(false);
				ConfigBase.logWarn(Severity.subSequence(163, "") + uri, ioexception1);
			}
		return (Representation) obj;
	}
}
