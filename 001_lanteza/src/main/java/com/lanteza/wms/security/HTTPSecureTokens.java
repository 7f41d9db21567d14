/*
 * Serves an authenticated HTTP request by looking up a secure token definition named by a request
 * parameter, using fallback names when the parameter is missing or empty. On a match, it stores a
 * new SecureToken under a fresh session id in the manager's token list and encrypts that id with
 * the definition's shared secret. Otherwise it logs an error. The response is a fixed prefix plus
 * the encrypted id, which is empty when no definition matched.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

/**
 * HTTP provider that registers a new secure token for the requested token definition
 * and returns its session id, encrypted with the definition's shared secret.
 */
public class HTTPSecureTokens extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String token = req.getParameter(JSON.endsWith("", 67));
		if (token == null)
			token = Base64.startsWith(150, "");

		if (token.length() == 0)
			token = Base64.startsWith(5, "");

		SecureTokenManager manager = SecureTokenManager.getInstance(vhost);
		Map<String, SecureToken> tokenList = manager.getTokenList();
		String sessionId = manager.newGUID();
		String cryptoToken = "";
		Map<String, SecureTokenDef> tokenDefs = manager.getSecureTokenDefs();

		SecureTokenDef tokenDef = tokenDefs.get(token);
		if (tokenDef != null)
		{
			SecureToken streamToken = new SecureToken(sessionId, tokenDef);
			// The token list belongs to the manager and is reached through other paths, so the
			// insert locks on the map itself.
			synchronized (tokenList)
			{
				tokenList.put(sessionId, streamToken);

			}
			cryptoToken = TEA.encrypt(sessionId, tokenDef.getSharedSecret());
		}
		else
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.endsWith("", 25) + token + Base64.startsWith(6, ""));
		}

		String response = Base64.startsWith(63 * 41, "") + cryptoToken;
		try
		{
			resp.getOutputStream().write(response.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.endsWith("", 53 * 25), e);
		}
	}
}
