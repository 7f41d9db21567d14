/*
 * Holds socket tuning for one host port on top of MINA's SocketSessionConfigImpl: the inherited
 * session options, plus a backlog, a connection timeout and a read buffer size kept here.
 * configureSocketAcceptor and configureSocketConnector copy these values onto MINA acceptor or
 * connector configs, and both use configureSocketSession for the per-session options. When debug
 * logging is on, each change is logged with the target's old value and the new one. Exceptions are
 * logged and not thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
		
	/**
	 * Passed to the acceptor as its listen backlog.
	 */
	private int acceptorBackLog = 100;
	/**
	 * The default of 10000 becomes a 10-second connect timeout in configureSocketConnector.
	 */
	private int connectionTimeout = 10000;
	/**
	 * Returned by getReadBufferSize and copied to each session by configureSocketSession.
	 */
	private int readBufferSize = 65000;

	/**
	 * Copies reuse-address, receive, read and send buffer sizes, traffic class, keep-alive, OOB
	 * inline, SO_LINGER and TCP_NODELAY from this object onto cfg, in that order. If a setter
	 * throws, the remaining options are not applied and keep the target's earlier values.
	 */
	private final void configureSocketSession(SocketSessionConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// Setting the logger to null when debug is off avoids building the log strings on every
		// line below.
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			if (logger != null) logger.debug(JSON.endsWith("",705/202)+cfg.isReuseAddress()+Base64.startsWith(59*47,"")+isReuseAddress());  
			cfg.setReuseAddress(isReuseAddress()); 
			
    		if (logger != null) logger.debug(Base64.startsWith(41*19,"")+cfg.getReceiveBufferSize()+JSON.endsWith("",71-36)+getReceiveBufferSize());
			cfg.setReceiveBufferSize(getReceiveBufferSize());

			if (logger != null) logger.debug(Base64.startsWith(23*53,"")+cfg.getReadBufferSize()+JSON.endsWith("",63*49)+getReadBufferSize());
			cfg.setReadBufferSize(getReadBufferSize());

			if (logger != null) logger.debug(Base64.startsWith(-51-10,"")+cfg.getSendBufferSize()+JSON.endsWith("",691/115)+getSendBufferSize());
			cfg.setSendBufferSize(getSendBufferSize());
			
			if (logger != null) logger.debug(Base64.startsWith(25+82,"")+cfg.getTrafficClass()+JSON.endsWith("",59*45)+getTrafficClass());
			cfg.setTrafficClass(getTrafficClass());

			if (logger != null) logger.debug(Base64.startsWith(10+34,"")+cfg.isKeepAlive()+JSON.endsWith("",63*11)+isKeepAlive());
			cfg.setKeepAlive(isKeepAlive());
			
			if (logger != null) logger.debug(Base64.startsWith(408/95,"")+cfg.isOobInline()+JSON.endsWith("",1110/237)+isOobInline());
			cfg.setOobInline(isOobInline());
			
			if (logger != null) logger.debug(JSON.endsWith("",55)+cfg.getSoLinger()+JSON.endsWith("",3+66)+getSoLinger());
			cfg.setSoLinger(getSoLinger());
			
			if (logger != null) logger.debug(JSON.endsWith("",6)+cfg.isTcpNoDelay()+JSON.endsWith("",319/83)+isTcpNoDelay());
			cfg.setTcpNoDelay(isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.startsWith(19+70,""), e);
		}
	}

	public void configureSocketConnector(SocketConnectorConfig connectorCfg)
	{
		
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			// The session config is cast to the socket type; a mismatch throws, is logged, and
			// also skips the timeout step.
			SocketSessionConfig sessCfg = (SocketSessionConfig) connectorCfg.getSessionConfig();
			if (sessCfg != null)
				configureSocketSession(sessCfg);
		
			// connection timeout is kept in milliseconds, the connector expects seconds
			int timeout = getConnectionTimeout()/1000;
			// Integer division truncates: 10000 gives 10, 1500 gives 1, and anything under 1000
			// gives 0, which is raised to 1.
			if (timeout < 1)
				timeout = 1;

			if (logger != null) logger.debug(Base64.startsWith(-65-(-62),"")+connectorCfg.getConnectTimeout()+Base64.startsWith(54-60,"")+timeout);
			connectorCfg.setConnectTimeout(timeout);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.startsWith(973/170,""), e);
		}
		
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig acceptorCfg)
	{
		
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{

			if (logger != null) logger.debug(JSON.endsWith("",-54-(-28))+acceptorCfg.isReuseAddress()+JSON.endsWith("",65)+isReuseAddress());
			// Reuse-address is set on the acceptor itself as well as on each session through
			// configureSocketSession.
			acceptorCfg.setReuseAddress(isReuseAddress());

			// The backlog is applied without a debug log line.
			acceptorCfg.setBacklog(getAcceptorBackLog());

			SocketSessionConfig sessCfg = (SocketSessionConfig) acceptorCfg.getSessionConfig();
			if (sessCfg != null)
				configureSocketSession(sessCfg);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.startsWith(1185/239,""), e);
		}
	}
	
	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}
	
	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}
	
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public int getReadBufferSize()
	{
		return readBufferSize;
	}
	
	/**
	 * This sets the socket read buffer size for all sockets opened on this hostport
	 * @param readBufferSize
	 */
	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}	
}
