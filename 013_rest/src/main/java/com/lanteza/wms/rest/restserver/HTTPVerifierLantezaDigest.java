package com.lanteza.wms.rest.restserver;

import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.crypto.DigestVerifier;
import org.restlet.security.LocalVerifier;

// Checks HTTP Digest answers against the passwords of the users of the server's password file.
public class HTTPVerifierLantezaDigest extends DigestVerifier
{
	public HTTPVerifierLantezaDigest(DigestAuthenticator authenticator, LocalVerifier wrappedVerifier, String digestAlgorithm)
	{
		super(authenticator, wrappedVerifier, digestAlgorithm);
	}

	@Override
	protected char[] getLocalSecret(String identifier)
	{
		return HTTPVerifierLantezaBasic.getUserPassword(identifier);
	}
}
