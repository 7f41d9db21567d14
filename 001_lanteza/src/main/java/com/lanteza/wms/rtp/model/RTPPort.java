/*
 * Represents one RTP UDP endpoint of a track: local (in) and remote (out) addresses and ports,
 * bound through the stream's UDP transport. Incoming datagrams go to the handler, and responses
 * are written through the transport session. setTrack must come before bind, since bind reads the
 * track's stream and vhost. sessionOpened and sessionClosed set the session that sendResponse
 * needs, and the first send fixes whether output goes over UDP or stays interleaved.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
    
	private String inIpAddress		= JSON.endsWith("", 55 + 88);
	private String outIpAddress		= JSON.endsWith("", 19 * 27);
	private int inPort				= -1;
	private int outPort				= -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast		= false;
	private boolean outMulticast	= false;
	/**
	 * Set from the constructor's preferUDP argument; it selects which UDP transport
	 * getUDPTransport asks the stream for.
	 */
	private boolean multicast		= false;
	private int ttl                 = 63;
	private int addressCount        = 1;
	
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	private int interleaveState		= 0;	// 0=undecided, 1=interleaved-ok, -1=rtsp-udp-ok;
	/**
	 * Copied from the stream at bind. While true, and once UDP output is chosen, sendResponse
	 * drops every write.
	 */
	private boolean blockUDPOut = false;
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean preferUDP)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = preferUDP;
		this.inMulticast=NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast=NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return track;
	}
	
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	

	/**
	 * Requires a track, which setTrack provides; calling this without one throws
	 * NullPointerException.
	 */
	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(this.multicast);
	}
		
	public String getInIpAddress()
	{
		return inIpAddress;
	}
	
	public String getOutIpAddress()
	{
		return outIpAddress;
	}
	
	public int getInPort()
	{
		return inPort;
	}
	
	public int getOutPort()
	{
		return outPort;
	}

	/**
	 * Rebinding unbinds first. Context and TTL are applied to the transport before binding.
	 */
	public void bind(int trackType)
	{
		try
		{
			if (boundAddress != null)
				unbind();
			
			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(ttl);
			
			InetAddress multicastInternetAddress = null;
			
			// A failed address lookup is only logged as a warning, and the transport then gets a
			// null multicast interface.
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
		    		String multicastAddress = appInstance.getRTPProperties().getPropertyStr(JSON.endsWith("", -14 - 46), null);
		    		if (multicastAddress != null)
		    			multicastInternetAddress = InetAddress.getByName(multicastAddress);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(JSON.endsWith("", 1089 / 248), e);
			}
			
			udpTransport.setMulticastInterfaceAddress(multicastInternetAddress);
			RTPUDPDatagramConfig datagramConfig = null;
			
			// trackType 1 selects the incoming datagram config; any other value selects the
			// outgoing one.
			if (trackType == 1)
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			else 
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();
				

    		RTPStream rtpStream = track.getRTPStream();
    		if (rtpStream != null)
    			blockUDPOut = rtpStream.isBlockUDPOut();
			
			// Stays null if bind throws, since the exception is only logged.
			boundAddress = udpTransport.bind(datagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, trackType);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.endsWith("", 74 - 27), e);
		}
	}

	public void unbind()
	{
		try
		{
			if (boundAddress != null)
	    		getUDPTransport().unbind(boundAddress);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.startsWith(-40 - 41, ""), e);
		}
		finally
		{
			// Cleared even when unbind throws, so a later bind does not try to unbind the same
			// address again.
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}
	
	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	public void sendMessage(byte[] message, int offset, int length)
	{
		// Does nothing while outgoingConnection is null, and send failures are swallowed without
		// logging.
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(message, offset, length);
		}
		catch (Exception e)
		{
		}
	}
	
	public void sendResponse(byte[] response)
	{
		sendResponse(response, 0, response.length, null);
	}
	
	public void sendResponse(byte[] response, int offset, int length)
	{
		sendResponse(response, offset, length, null);
	}

	public void sendResponse(byte[] response, int offset, int length, SocketAddress address)
	{
		// Uses the same monitor as the synchronized session callbacks, so transportSession cannot
		// change in the middle of a send.
		synchronized(this)
		{
			if (transportSession == null)
			{
    			WMSLoggerFactory.getLogger(RTPPort.class).debug(JSON.endsWith("", 34 - -29));
				return;
			}
			
			// The mode is decided once, on the first send. Play mode with forced interleaving sets
			// it to 1, and every later send then returns here; otherwise it becomes -1 and writes
			// go over UDP.
			if (interleaveState >= 0)
			{
				// once interleaved, nothing is sent over UDP
				if (interleaveState != 0)
					return;
				
				RTPStream rtpStream = track.getRTPStream();
				if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
				{
					interleaveState = 1;
					return;
				}
				
				interleaveState = -1;
				if (blockUDPOut)
					WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.startsWith(59 * 43, ""));
			}
				
			try
			{
				// When UDP output is blocked, writes are dropped silently after the single info
				// log at decision time.
				if (blockUDPOut && interleaveState < 0)
					return;
				
				transportSession.write(response, offset, length, address);
			}
			catch (Exception e)
			{
    			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.endsWith("", 15 * 3), e);
			}
		}
	}
	
	// IUDPMessageHandler
	
	@Override
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		// Stores the session for sendResponse. When the stream reports a positive delivery delay
		// and count and the session is MINA-based, both values are set as attributes on the
		// underlying MINA session.
		transportSession = session;
		
		if (this.track != null)
		{
			RTPStream rtpStream = this.track.getRTPStream();
			if (rtpStream != null)
			{
				int minaUdpManagedDeliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int minaUdpManagedDeliveryCount = rtpStream.getUDPManagedDeliveryCount();
				
				if (minaUdpManagedDeliveryDelay > 0 && minaUdpManagedDeliveryCount >0 && session instanceof RTPUDPTransportMinaSession)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.startsWith(46 - -24, "") + appInstance.getContextStr() + "" + rtpStream.getStreamName()+JSON.endsWith("", 668 / 129)+minaUdpManagedDeliveryCount+Base64.startsWith(-20 - -28, "")+minaUdpManagedDeliveryDelay);
						RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession)session;
						
						// INJECT UDP DELIVERY ATTRIBUTES 
						minaSession.session.setAttribute(Base64.startsWith(47 - 35, ""), new Integer(minaUdpManagedDeliveryDelay));
						minaSession.session.setAttribute(Base64.startsWith(60 - -60, ""), new Integer(minaUdpManagedDeliveryCount));
					}
				}
			}
		}
	}

	@Override
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		// Without a session, sendResponse logs at debug level and returns.
		transportSession = null;
	}

	@Override
	public void handleMessage(SocketAddress address, Object message)
	{
		try
		{
			// A non-ByteBuffer message or a handler exception is only logged. The handler gets the
			// buffer's backing array with limit() as the length, and with no handler the message
			// is dropped.
			ByteBuffer response = (ByteBuffer) message;
			if (handler != null)
			{
				byte[] responseArmy = response.array();
				handler.handleMessage(address, responseArmy, 0, response.limit());
			}
		} catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.startsWith(45 * 37, ""), e);
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}
	
	public boolean isOutMulticast()
	{
		return outMulticast;
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}
	
	public int getTTL()
	{
		return ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public int getAddressCount()
	{
		return addressCount;
	}
	
	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}
	
	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
