/*
 * Refuses with 403 Forbidden each call whose client address string is in the list, and passes all
 * other calls on.
 */
package com.lanteza.wms.rest.restserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

// Stops the calls from the listed client addresses.
public class IPBlackListFilter extends Filter
{
	/**
	 * The list is copy-on-write because the getter hands it out live, so it can be changed while
	 * other threads are checking calls against it.
	 */
	private final List<String> blockedAddresses = new CopyOnWriteArrayList<String>();

	public IPBlackListFilter(Context context)
	{
		super(context);
	}

	public List<String> getBlockedAddresses()
	{
		return blockedAddresses;
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		if (!blockedAddresses.contains(request.getClientInfo().getAddress()))
			return CONTINUE;
		response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
		return STOP;
	}
}
