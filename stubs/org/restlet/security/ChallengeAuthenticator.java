package org.restlet.security;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

// Small replacement for the Restlet library, which no registry serves: lets a call on only when its verifier
// accepts the credentials; otherwise answers 401 with a challenge for the scheme.
public class ChallengeAuthenticator extends Filter
{
	private final ChallengeScheme scheme;
	private final String realm;
	private Verifier verifier;

	public ChallengeAuthenticator(Context context, ChallengeScheme scheme, String realm)
	{
		super(context);
		this.scheme = scheme;
		this.realm = realm;
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getRealm()
	{
		return realm;
	}

	public Verifier getVerifier()
	{
		return verifier;
	}

	public void setVerifier(Verifier verifier)
	{
		this.verifier = verifier;
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		if (request.getChallengeResponse() != null && request.getChallengeResponse().getScheme() == scheme && verifier != null
				&& verifier.verify(request, response) == Verifier.RESULT_VALID)
			return CONTINUE;
		response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		response.getHeaders().put("WWW-Authenticate", challenge());
		return STOP;
	}

	protected String challenge()
	{
		return scheme.getTechnicalName() + " realm=\"" + realm + "\"";
	}
}
