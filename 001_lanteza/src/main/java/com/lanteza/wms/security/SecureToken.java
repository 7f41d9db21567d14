package com.lanteza.wms.security;

/**
 * A secure token handed out for a session: its id and the definition it was made from.
 */
public class SecureToken
{
	private String id = null;
	private SecureTokenDef tokenDef = null;

	public SecureToken(String id, SecureTokenDef tokenDef)
	{
		this.id = id;
		this.tokenDef = tokenDef;
	}

	public String getId()
	{
		return id;
	}

	public SecureTokenDef getTokenDef()
	{
		return tokenDef;
	}
}
