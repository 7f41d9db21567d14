/*
 * Passes on only calls whose client address string is exactly one of the list; every other call
 * gets 403 Forbidden.
 */
package com.lanteza.wms.rest.restserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

// Lets on only the calls from the listed client addresses.
public class IPWhiteListFilter extends Filter
{
	/**
	 * While this list is empty the filter stops every call; callers fill it through the getter,
	 * which hands out the list itself.
	 */
	private final List<String> allowedAddresses = new CopyOnWriteArrayList<String>();

	public IPWhiteListFilter(Context context)
	{
		super(context);
	}

	public List<String> getAllowedAddresses()
	{
		return allowedAddresses;
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		if (allowedAddresses.contains(request.getClientInfo().getAddress()))
			return CONTINUE;
		response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
		return STOP;
	}
}
