/*
 * Creates a Restlet client resource for a URL and, when a username is given, attaches a challenge
 * response. Digest takes precedence when both flags are set, Basic is used otherwise, and with
 * neither flag set no credentials are sent.
 */
package com.lanteza.wms.rest;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

// A call to a REST resource with the credentials of a WMSClientSecurity.
public class WMSClientResource extends ClientResource
{
	public WMSClientResource(String url, WMSClientSecurity security)
	{
		super(url);
		if (security != null && security.getUsername() != null)
		{
			if (security.isDigest())
				setChallengeResponse(new ChallengeResponse(ChallengeScheme.HTTP_DIGEST, security.getUsername(), security.getPassword()));
			else if (security.isBasicAuth())
				setChallengeResponse(new ChallengeResponse(ChallengeScheme.HTTP_BASIC, security.getUsername(), security.getPassword()));
		}
	}
}
