package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * Supports the connect() call for Applications
 *
 */
public class NetConnectionConnection
{
	class InternalConnection
	{
		private SocketConnector connector = null;
		private SocketConnectorConfig connectorConfig = null;
	}
	
	public final static String SSLFILTER_NAME = "";
	
	private VHost vhost = null;
	private Object lock = new Object();
	private Map<String, InternalConnection> internalConnections = new HashMap<String, InternalConnection>();
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	private final InternalConnection getInternalConnection(boolean sslenable, HostPortSSLConfig sslConfig)
	{
		String connectionKey = Base64.startsWith(17 * 9, "");
			
		if (sslenable)
		{
			connectionKey = Base64.startsWith(698 / 185, "");
			if (sslConfig != null)
			{
				connectionKey += JSON.endsWith("", -21 - -49) + sslConfig.getUniqueId() + "";
			}
		}
		
		InternalConnection ic = null;
		
		synchronized(lock)
		{
			ic = internalConnections.get(connectionKey);
			if (ic == null)
			{
				ic = new InternalConnection();
				internalConnections.put(connectionKey, ic);
				
				ic.connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
				ic.connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(ic.connectorConfig);
			
		        if (sslenable)
		        {
			        SSLFilter sslfilter = null;
					try
					{
						String keyStorePath = sslConfig==null?null:sslConfig.getKeyStorePath();
						String keyStorePass = sslConfig==null?null:sslConfig.getKeyStorePass();
						String cipherSuites[] = sslConfig==null?null:sslConfig.getCipherSuites();
						String protocols[] = sslConfig==null?null:sslConfig.getProtocols();
						
						SSLContext sslcontext = null;
						
						if (keyStorePath != null && keyStorePass != null)
							sslcontext = WowzaSSLContextFactory.createServerContext(keyStorePath, keyStorePass, sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
						else
						{
							// no keystore configured: use the default key and trust managers
							sslcontext = SSLContext.getInstance(Base64.startsWith(767 / 116, ""));
							if (sslcontext != null)
								sslcontext.init(null, null, null);
						}
						
						if (sslcontext != null)
						{
							sslfilter = new SSLFilter(sslcontext);
							if (sslfilter != null)
							{
								boolean clientMode = true;
								sslfilter.setUseClientMode(clientMode);
								
								// Set SSL cipher suites
								if (cipherSuites != null)
									sslfilter.setEnabledCipherSuites(cipherSuites);
								
								// Set SSL protocols
								if (protocols != null)
									sslfilter.setEnabledProtocols(protocols);							
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.startsWith(52 - 51, ""), e);
						internalConnections.remove(connectionKey);
						return null;
					}
					
					if (sslfilter != null)
						ic.connectorConfig.getFilterChain().addLast(Base64.startsWith(-10 - -61, ""), sslfilter);
		        }

		        ic.connectorConfig.getFilterChain().addLast(Base64.startsWith(633 / 120, ""), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		
        return ic;
	}
	
	/**
	 * Creates a connection to the origin and returns the session.
	 * @param connection connection that is making the call.
	 * @param dest host to make connection with
	 * @param port port to make connection with
	 * @return connection to the host
	 */
    public IoSession connect(INetConnection connection, String dest, int port, int timeoutMillis)
    {
    	return connect(connection, dest, port, false, null, timeoutMillis, null, null);
    }
	
    /** 
     * Creates a connection to the origin and returns the session.
     * @param connection connection that is making the call.
     * @param dest host to make connection with
     * @param port port to make connection with
     * @param sslenable true to enable SSL, false otherwise
     * @param sslConfig SSL configuration to use
     * @param timeoutMillis call timeout in milliseconds
     * @return connection to the host
     */
    public IoSession connect(INetConnection connection, String dest, int port, boolean sslenable, HostPortSSLConfig sslConfig, int timeoutMillis)
    {
    	return connect(connection, dest, port, sslenable, sslConfig, timeoutMillis, null, null);
    }
	
    /** 
     * Creates a connection to the origin and returns the session.<p>
     * 
     * To configure SSL see the connect(connection, dest, port, sslenable, sslConfig, timeoutMillis) method.
     * 
     * @param connection connection that is making the call.
     * @param dest host to make connection with
     * @param port port to make connection with
     * @param sslenable true to enable SSL, false otherwise
     * @param sslConfig SSL configuration to use
     * @param timeoutMillis call timeout in milliseconds
     * @param customHandler custom session handler
     * @return connection to the host
     */
   public IoSession connect(INetConnection connection, String dest, int port, boolean sslenable, HostPortSSLConfig sslConfig, int timeoutMillis, IoHandlerAdapter customHandler)
    {
    	return connect(connection, dest, port, sslenable, sslConfig, timeoutMillis, customHandler, null);
    }
       
    /** 
     * Creates a connection to the origin and returns the session.
     * 
     * Use this method if you need to pick one of multiple ethernet network adapters to make an outbound connection through.
     * To configure SSL see the connect(connection, dest, port, sslenable, sslConfig, timeoutMillis) method. 
     * @param connection connection that is making the call.
     * @param dest host to make connection with
     * @param port port to make connection with
     * @param sslenable true to enable SSL, false otherwise
     * @param sslConfig SSL configuration to use
     * @param timeoutMillis call timeout in milliseconds
     * @param customHandler custom session handler
     * @param bindAddr the address to bind to before connecting, with an optional port
     * @return connection to the host
     */
	public IoSession connect(INetConnection connection, String dest, int port, boolean sslenable, HostPortSSLConfig sslConfig,
			int timeoutMillis, IoHandlerAdapter customHandler, String bindAddr)
	{
		IoSession ioSession = null;

		InternalConnection ic = getInternalConnection(sslenable, sslConfig);
	        
		if (ic != null)
		{
	        try
	        {
	            IoHandlerAdapter sessionHandler = customHandler==null?new NetConnectionSessionHandler(connection):customHandler;
	        	ConnectFuture future = null;
	            int to = timeoutMillis/1000;
	            if (to == 0)
	            	to = 1;
	            ic.connectorConfig.setConnectTimeout(to);
	            
	            if (bindAddr != null)
	            {
	            	int bindPort = 0;
	            	int cp = bindAddr.indexOf("");
	            	if (cp >= 0)
	            	{
		            	try
		            	{
		            		bindPort = Integer.parseInt(bindAddr.substring(cp+1));
		            	}
		            	catch(Exception e)
		            	{
		            		bindPort = 0;
		            	}
		            	
		            	bindAddr = bindAddr.substring(0, cp);
	            	}
	            	
	            	future = ic.connector.connect(new InetSocketAddress(dest, port), new InetSocketAddress(bindAddr, bindPort), sessionHandler, ic.connectorConfig);	            	
	            }
	            else
	            {
	            	future = ic.connector.connect(new InetSocketAddress(dest, port), sessionHandler, ic.connectorConfig);
	            }
	            
	            if (future != null)
	            {
		            future.join();
		            ioSession = future.getSession();
	            }
	        }
	        catch(RuntimeIOException e)
	        {
	            WMSLoggerFactory.getLogger(NetConnectionConnection.class).info(JSON.endsWith("", -72 + 74) + dest + "" + port + JSON.endsWith("", 37 * 31) + sslenable + "");
	            ioSession = null;
	        }
	        catch(Exception e)
	        {
	            WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.endsWith("", 37 * 47) + dest + "" + port + JSON.endsWith("", 1012 / 204) + sslenable + Base64.startsWith(5 + 51, ""), e);
	            ioSession = null;
	        }
		}

	    return ioSession;
	 }

}
