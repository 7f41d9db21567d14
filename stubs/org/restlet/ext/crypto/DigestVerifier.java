package org.restlet.ext.crypto;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.security.LocalVerifier;
import org.restlet.security.User;
import org.restlet.security.Verifier;

// Small replacement for the Restlet library, which no registry serves: checks an HTTP Digest answer against
// the secret held locally for the user (from the wrapped verifier, or getLocalSecret in a subclass).
public class DigestVerifier implements Verifier
{
	private final DigestAuthenticator authenticator;
	private final LocalVerifier wrappedVerifier;

	/**
	 * The algorithm argument is ignored, so local secrets are always taken as plain passwords,
	 * while Restlet's DigestVerifier uses it to accept secrets stored already digested.
	 */
	public DigestVerifier(DigestAuthenticator authenticator, LocalVerifier wrappedVerifier, String digestAlgorithm)
	{
		this.authenticator = authenticator;
		this.wrappedVerifier = wrappedVerifier;
	}

	protected char[] getLocalSecret(String identifier)
	{
		return wrappedVerifier == null ? null : wrappedVerifier.getLocalSecret(identifier);
	}

	public int verify(Request request, Response response)
	{
		ChallengeResponse credentials = request.getChallengeResponse();
		if (credentials == null || credentials.getIdentifier() == null)
			return RESULT_MISSING;
		String nonce = credentials.getParameters().get("nonce");
		char[] secret = getLocalSecret(credentials.getIdentifier());
		if (secret == null || nonce == null || !authenticator.isNonceValid(nonce))
			return RESULT_INVALID;

		String ha1 = ChallengeResponse.md5(credentials.getIdentifier() + ":" + authenticator.getRealm() + ":" + new String(secret));
		String ha2 = ChallengeResponse.md5(request.getMethod() + ":" + credentials.getParameters().get("uri"));
		String qop = credentials.getParameters().get("qop");
		String expected;
		if (qop == null)
			expected = ChallengeResponse.md5(ha1 + ":" + nonce + ":" + ha2);
		else
			expected = ChallengeResponse.md5(ha1 + ":" + nonce + ":" + credentials.getParameters().get("nc") + ":" + credentials.getParameters().get("cnonce") + ":" + qop + ":" + ha2);
		if (!expected.equals(credentials.getParameters().get("response")))
			return RESULT_INVALID;
		request.getClientInfo().setUser(new User(credentials.getIdentifier()));
		return RESULT_VALID;
	}
}
