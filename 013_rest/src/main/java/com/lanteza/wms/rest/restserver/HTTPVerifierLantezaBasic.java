/*
 * Gives the Restlet verifier a user's stored password as the secret to compare with; the digest
 * verifier reuses the same lookup.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.security.LocalVerifier;

// Checks HTTP Basic credentials against the users of the server's password file.
public class HTTPVerifierLantezaBasic extends LocalVerifier
{
	@Override
	public char[] getLocalSecret(String identifier)
	{
		return getUserPassword(identifier);
	}

	static char[] getUserPassword(String name)
	{
		try
		{
			UserConfig user = UsersConfig.getUser(name);
			if (user != null && user.getPrivatePassword() != null)
				return user.getPrivatePassword().toCharArray();
		}
		catch (RuntimeException e)
		{
			WMSRestLogger.getLogger().warn("Cannot read the users of " + UsersConfig.getUserPasswordFile(), e);
		}
		// An unknown user, a user without a password and a failed read of the users all give null,
		// meaning no known secret.
		return null;
	}
}
