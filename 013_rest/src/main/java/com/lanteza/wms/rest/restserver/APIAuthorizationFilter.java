package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

// Lets a call reach the API only when its authenticated user, if the call has one, is a user of this server.
public class APIAuthorizationFilter extends Filter
{
	public APIAuthorizationFilter(Context context)
	{
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		if (request.getClientInfo().getUser() == null || UsersConfig.getUser(request.getClientInfo().getUser().getName()) != null)
			return CONTINUE;
		response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
		return STOP;
	}
}
