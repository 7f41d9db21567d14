package org.restlet.ext.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.restlet.Context;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.security.ChallengeAuthenticator;

// Small replacement for the Restlet library, which no registry serves: HTTP Digest authentication (RFC 2617,
// MD5, qop=auth) with nonces signed by the server key and valid for a few minutes.
public class DigestAuthenticator extends ChallengeAuthenticator
{
	private static final long NONCE_LIFETIME_MS = 5 * 60 * 1000L;

	private final String serverKey;

	public DigestAuthenticator(Context context, String realm, String serverKey)
	{
		super(context, ChallengeScheme.HTTP_DIGEST, realm);
		this.serverKey = serverKey;
	}

	@Override
	protected String challenge()
	{
		String time = Long.toHexString(System.currentTimeMillis());
		String nonce = Base64.getEncoder().encodeToString((time + ":" + ChallengeResponse.md5(time + ":" + serverKey)).getBytes(StandardCharsets.UTF_8));
		return "Digest realm=\"" + getRealm() + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + nonce + "\"";
	}

	public boolean isNonceValid(String nonce)
	{
		try
		{
			String[] parts = new String(Base64.getDecoder().decode(nonce), StandardCharsets.UTF_8).split(":");
			if (parts.length != 2 || !parts[1].equals(ChallengeResponse.md5(parts[0] + ":" + serverKey)))
				return false;
			long age = System.currentTimeMillis() - Long.parseLong(parts[0], 16);
			return age >= 0 && age <= NONCE_LIFETIME_MS;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}
}
