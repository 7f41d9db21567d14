package com.lanteza.wms.security;

import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The secure tokens of a virtual host: their definitions by name, the tokens handed out by
 * session id, and new unique ids for them.
 */
public class SecureTokenManager
{
	private static Map<IVHost, SecureTokenManager> instances = new HashMap<IVHost, SecureTokenManager>();
	private static SecureRandom random = new SecureRandom();

	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();
	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();

	public static synchronized SecureTokenManager getInstance(IVHost vhost)
	{
		SecureTokenManager manager = instances.get(vhost);
		if (manager == null)
		{
			manager = new SecureTokenManager();
			instances.put(vhost, manager);
		}
		return manager;
	}

	public String newGUID()
	{
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder guid = new StringBuilder();
		for (byte b : bytes)
			guid.append(String.format("%02x", b & 0xFF));
		return guid.toString();
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}
}
