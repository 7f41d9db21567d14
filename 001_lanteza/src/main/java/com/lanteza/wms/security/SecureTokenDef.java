package com.lanteza.wms.security;

/**
 * A named secure token definition of a virtual host: the shared secret its tokens are
 * encrypted with.
 */
public class SecureTokenDef
{
	private String name = null;
	private String sharedSecret = null;

	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getName()
	{
		return name;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}
}
