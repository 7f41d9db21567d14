package org.restlet.security;

import java.util.Arrays;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;

// Small replacement for the Restlet library, which no registry serves: checks a secret sent in clear (HTTP
// Basic) against the secret held locally for the identifier, and makes the caller the request's user.
public abstract class LocalVerifier implements Verifier
{
	public abstract char[] getLocalSecret(String identifier);

	public int verify(Request request, Response response)
	{
		ChallengeResponse credentials = request.getChallengeResponse();
		if (credentials == null || credentials.getSecret() == null)
			return RESULT_MISSING;
		char[] localSecret = getLocalSecret(credentials.getIdentifier());
		if (localSecret == null || !Arrays.equals(localSecret, credentials.getSecret()))
			return RESULT_INVALID;
		request.getClientInfo().setUser(new User(credentials.getIdentifier()));
		return RESULT_VALID;
	}
}
