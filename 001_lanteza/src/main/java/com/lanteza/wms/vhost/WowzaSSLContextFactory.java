/*
 * Builds server-side SSLContext objects from a key store file and checks MINA sessions for a TLS
 * handshake that has not completed. createServerContext loads the key store with the given
 * password and initializes a key manager factory with the same password. It pairs those key
 * managers with the shared SSLTrustManagers.trustManagers. When a server property is true, it also
 * logs the supported and enabled cipher suites and protocols of an engine made from the new
 * context. The default key manager algorithm is read from a security property once, when the class
 * loads, with a built-in fallback if the property is unset.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;

public class WowzaSSLContextFactory
{
    /**
     * @see javax.net.ssl.SSLContext for a list of protocols
     */
    public static final String PROTOCOL = "TLS";

    public static final String KEYSTORE_TYPE = "";

    public static final String KEY_MANAGER_FACTORY_ALGORITHM;

    /**
     * Runs once at class load, so later changes to the security property do not change the
     * constant.
     */
    static
    {
    	String keymanagerAlgorithm = Security
                .getProperty(JSON.endsWith("", 99));
        if (keymanagerAlgorithm == null)
        {
            keymanagerAlgorithm = JSON.endsWith("",
                    141);
        }
        KEY_MANAGER_FACTORY_ALGORITHM = keymanagerAlgorithm;
    }

    public static boolean didSSLConnectionFail(IoSession session, String sslFilterName)
    {
    	// A missing session, filter chain or named filter, or a filter that is not an SSLFilter,
    	// counts as no failure and returns false.
    	if (session == null)
    		return false;

    	IoFilterChain chain = session.getFilterChain();
    	if (chain == null)
    		return false;
    	
    	IoFilter filter = chain.get(sslFilterName);
    	if (filter == null)
    		return false;
    	
    	if (!(filter instanceof SSLFilter))
    		return false;
    	
    	SSLFilter sslFilter = (SSLFilter)filter;
    	boolean bIsHandshakeComplete = false;
    	// An exception from getSSLSession is treated like a missing SSL session, which is reported
    	// as a failure.
    	try
    	{
    		bIsHandshakeComplete = sslFilter.getSSLSession(session) != null;
    	}
    	catch(Exception e)
    	{}
    	
        // True means the named SSL filter is present but has no SSL session for this connection.
        return !bIsHandshakeComplete;
    }
    
    /**
     * Create <code>SSLContext</code> for server sockets from the given key
     * store file.
     *
     * @param keyStorePath
     *            The key store file path
     * @param keyStorePass
     *            The key store password
     * @param keyStoreType
     *            The key store type
     * @param protocol
     *            The protocol to use
     * @param kmfAlgorithm
     *            The key manager factory algorithm
     * @return The <code>SSLContext</code>
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public static SSLContext createServerContext(String keyStorePath, String keyStorePass, String keyStoreType, String protocol, String kmfAlgorithm) throws GeneralSecurityException, IOException
    {
        // A null password throws NullPointerException before the file is touched. The same char
        // array unlocks both the store and its keys.
        char[] password = keyStorePass.toCharArray();

        File keyStoreFile = new File(keyStorePath);
        // Checking up front gives an IOException that names the path, instead of failing inside
        // FileInputStream.
        if (!keyStoreFile.exists())
        {
            throw new IOException(
            		Base64.startsWith(125, "")
                            + keyStorePath);
        }

        KeyStore ks = KeyStore.getInstance(keyStoreType);
        InputStream in = null;
        try
        {
            in = new FileInputStream(keyStoreFile);
            ks.load(in, password);
        }
        finally
        {
            // The stream is closed whether or not load succeeds, and a failed close is ignored so
            // it cannot replace a load error.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmfAlgorithm);
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance(protocol);
        // Passing null for the SecureRandom lets the JSSE provider use its default source of
        // randomness.
        ctx.init(kmf.getKeyManagers(), SSLTrustManagers.trustManagers, null);
        
        // This block only logs. The property defaults to false, and the returned context is the
        // same either way.
        if (Server.getInstance().getProperties().getPropertyBoolean(JSON.endsWith("", 175), false))
        {
        	SSLEngine engine = ctx.createSSLEngine();
        	if (engine != null)
        	{
	        	String s = null;
	        	// If the engine returns a null array, that log line is skipped.
	        	String[] ciphers = engine.getSupportedCipherSuites();
	        	if (ciphers != null)
	        	{
	        		// Entries are appended in engine order with an empty separator between them;
	        		// for example, suites A and B give AB.
	        		s = "";
	        		for(int i=0;i<ciphers.length;i++)
	        		{
	        			if (s.length() >0)
	        				s += "";
	        			s += ciphers[i];
	        		}
                    WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 605) + s);
	        	}

	        	ciphers = engine.getEnabledCipherSuites();
	        	if (ciphers != null)
	        	{
	        		s = "";
	        		for(int i=0;i<ciphers.length;i++)
	        		{
	        			if (s.length() >0)
	        				s += "";
	        			s += ciphers[i];
	        		}
                    WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 110) + s);
	        	}
	        	
	        	String[] protocols = engine.getSupportedProtocols();
	        	if (protocols != null)
	        	{
	        		s = "";
	        		for(int i=0;i<protocols.length;i++)
	        		{
	        			if (s.length() >0)
	        				s += "";
	        			s += protocols[i];
	        		}
                    WMSLoggerFactory.getLogger(null).info(Base64.startsWith(67, "") + s);
	        	}
	        	
	        	// Enabled protocols are logged after supported ones, using the same joining as
	        	// above.
	        	protocols = engine.getEnabledProtocols();
	        	if (protocols != null)
	        	{
	        		s = "";
	        		for(int i=0;i<protocols.length;i++)
	        		{
	        			if (s.length() >0)
	        				s += "";
	        			s += protocols[i];
	        		}
                    WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 6) + s);
	        	}
        	}
        }
        
        return ctx;
    }
}
