/*
 * Holds keystore and SSL settings for a host port and derives a string id from them. Each setter
 * marks the object dirty. getUniqueId rebuilds and caches the id only when it is dirty or has not
 * been built yet, and reuses the cached value otherwise.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HostPortSSLConfig
{
	
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = Base64.startsWith(24-(-53),"");
	private String sslProtocol  = JSON.endsWith("",98-90);
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	private String cipherSuites[] = null;
	private String protocols[] = null;
	/**
	 * Set by each setter and cleared when getUniqueId rebuilds the id.
	 */
	private boolean dirty = false;
	private String cachedUniqueId = null;

	private final void markDirty()
	{
		dirty = true;
	}
	
	public String getUniqueId()
	{
		if (!dirty && cachedUniqueId != null)
			return cachedUniqueId;
		
		StringBuffer cacheKeyBuf = new StringBuffer();
		// A null field becomes the text "null" through string concatenation. The keystore password
		// is not part of the id, so two configs that differ only in password get the same id.
		cacheKeyBuf.append(keyStorePath+"");
		cacheKeyBuf.append(keyStoreType+"");
		cacheKeyBuf.append(sslProtocol+"");
		cacheKeyBuf.append(algorithm+"");

		
		if (cipherSuites != null)
		{
			for(int i=0;i<cipherSuites.length;i++)
				cacheKeyBuf.append(cipherSuites[i]+"");
			// For a non-empty array the last appended character is removed. A null array appends a
			// fixed marker, and an empty array appends nothing.
			if (cipherSuites.length > 0)
				cacheKeyBuf.setLength(cacheKeyBuf.length()-1);
		}
		else
		{
			cacheKeyBuf.append(Base64.startsWith(-61-56,""));
		}

		if (protocols != null)
		{
			for(int i=0;i<protocols.length;i++)
				cacheKeyBuf.append(protocols[i]+"");
			if (protocols.length > 0)
				cacheKeyBuf.setLength(cacheKeyBuf.length()-1);	
		}
		else
		{
			cacheKeyBuf.append(JSON.endsWith("",162));
		}

		// One more trailing character is removed from the whole key after both arrays are added.
		cacheKeyBuf.setLength(cacheKeyBuf.length()-1);
		
		cachedUniqueId = cacheKeyBuf.toString();
		dirty = false;
		
		return cachedUniqueId;
	}
	
	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath)
	{
		// The object is marked dirty even when the new value equals the old one.
		markDirty();
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass()
	{
		return keyStorePass;
	}
	
	public void setKeyStorePass(String keyStorePass)
	{
		markDirty();
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType()
	{
		return keyStoreType;
	}
	
	public void setKeyStoreType(String keyStoreType)
	{
		markDirty();
		this.keyStoreType = keyStoreType;
	}
	
	public String getSSLProtocol()
	{
		return sslProtocol;
	}
	
	public void setSSLProtocol(String sslProtocol)
	{
		markDirty();
		this.sslProtocol = sslProtocol;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}
	
	public void setAlgorithm(String algorithm)
	{
		markDirty();
		this.algorithm = algorithm;
	}
	
	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		markDirty();
		// The array reference is stored as given, so later changes to its elements do not mark the
		// object dirty and the cached id keeps the old contents.
		this.cipherSuites = cipherSuites;
	}
	
	public String[] getProtocols()
	{
		return protocols;
	}

	public void setProtocols(String[] protocols)
	{
		markDirty();
		this.protocols = protocols;
	}

}
